package com.dradario.teloletbuskekinian;

/**
 * Receives the stream-metadata result or an error for one item on behalf of owner.
 */
final class Audio156603_TrackResultListener implements HtmlInfoTask.ResultListener {

	final Audio156603 owner;
	final AudioItem item;

	Audio156603_TrackResultListener(final Audio156603 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(final StreamMetadata result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onHtmlStatus(final String html, final int errorCode) {
		// Only error codes -3 and -1 keep the html in lastBadHtml. All other codes are ignored.
		switch (errorCode) {
			case -3:
			case -1: {
				owner.lastBadHtml = html;
			}
		}
	}

}
