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
	public final void onHtmlStatus(final String uri, final int errorCode) {
		// Only STATUS_NO_PAGE and STATUS_BAD_PAGE keep the uri in lastBadHtml. All other codes
		// are ignored.
		switch (errorCode) {
			case HtmlInfoTask.STATUS_NO_PAGE:
			case HtmlInfoTask.STATUS_BAD_PAGE: {
				owner.lastBadHtml = uri;
			}
		}
	}

}
