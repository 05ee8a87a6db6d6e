package com.mp3.master.kicau.burung.lengkap;

final class Audio448542ResultListener implements Downloader.ResultListener {
	final Audio448542 owner;
	final AudioItem item;
	
	Audio448542ResultListener(Audio448542 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamStatus trackInfo2) {
		owner.showTrackInfo(item, trackInfo2);
	}

	@Override
	public final void onError(String html, int statusCode) {
		// Only codes -3 and -1 keep the returned HTML on the owner. Other codes are ignored.
		switch (statusCode) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
}
