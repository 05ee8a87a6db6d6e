/*
 * Receives the Downloader's outcome for one item's status-page request. A result is handed,
 * together with the captured item, to the activity's showTrackInfo. An error only records the
 * failing stream URI in the activity's lastBadHtml, and only for the two codes that mean no usable
 * status page.
 */
package com.mp3.master.kicau.burung.lengkap;

/** Callback to deal with retrieved track information as appropriate.
 * 
 */
final class Audio448573TrackInfoResultListener implements Downloader.ResultListener {

	/**
	 * Both fields are fixed at construction, which ties every callback to the request that created
	 * this listener.
	 */
	final Audio448573 activity;
	final AudioItem item;

	Audio448573TrackInfoResultListener(final Audio448573 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * @param streamUri	stream URI whose status page could not be read
	 * @param code			error code of the track information request
	 */
	@Override
	public final void onError(final String streamUri, final int code) {
		// Keep the stream URI of responses with ERROR_NOT_STATUS_PAGE or ERROR_NO_RESPONSE
		if((code == Downloader.ERROR_NOT_STATUS_PAGE) || (code == Downloader.ERROR_NO_RESPONSE)) {
			// Other codes leave the previous lastBadHtml in place.
			activity.lastBadHtml = streamUri;
		}
	}
	

	/** Called with the track information retrieved for the item.
	 * @param status			Contains track information if found
	 */
	@Override
	public final void onResult(final StreamStatus status) {
		// The item captured at construction is passed on, so the result is shown for the item that
		// was requested.
		activity.showTrackInfo(this.item, status);
	}
}
