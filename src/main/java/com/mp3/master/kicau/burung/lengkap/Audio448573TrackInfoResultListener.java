package com.mp3.master.kicau.burung.lengkap;

/** Callback to deal with retrieved track information as appropriate.
 * 
 */
final class Audio448573TrackInfoResultListener implements Downloader.ResultListener {

	final Audio448573 this$0;
	final AudioItem xVal$item;

	Audio448573TrackInfoResultListener(final Audio448573 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.xVal$item = item;
	}
	
	/**
	 * @param html			stream URI whose status page could not be read
	 * @param responseCode	response code of the track information request
	 */
	@Override
	public final void onError(final String html, final int responseCode) {
		// Keep the stream URI of responses with code -3 or -1
		if((responseCode == -3) || (responseCode == -1)) {
			// Other response codes leave the previous lastBadHtml in place.
			this$0.lastBadHtml = html;
		}
	}
	

	/** Called with the track information retrieved for the item.
	 * @param trackInfo			Contains track information if found
	 */
	@Override
	public final void onResult(final StreamStatus trackInfo) {
		// The item captured at construction is passed on, so the result is shown for the item that
		// was requested.
		this$0.showTrackInfo(this.xVal$item, trackInfo);
	}
}
