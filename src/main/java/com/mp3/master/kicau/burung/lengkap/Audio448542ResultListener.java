package com.mp3.master.kicau.burung.lengkap;

final class Audio448542ResultListener implements Downloader.ResultListener {
	final Audio448542 owner;
	final AudioItem item;
	
	Audio448542ResultListener(Audio448542 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamStatus status) {
		owner.showTrackInfo(item, status);
	}

	@Override
	public final void onError(String streamUri, int code) {
		// Only ERROR_NOT_STATUS_PAGE and ERROR_NO_RESPONSE keep the stream URI on the owner. Other
		// codes are ignored.
		switch (code) {
		case Downloader.ERROR_NOT_STATUS_PAGE:
		case Downloader.ERROR_NO_RESPONSE:
			owner.lastBadHtml = streamUri;
			break;
		}
	}
}
