package com.dradario.teloletbuskekinian;

final class Audio156601_TrackResultListener implements HtmlInfoTask.ResultListener
{
	final Audio156601 owner;
	final AudioItem item;

	Audio156601_TrackResultListener(Audio156601 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata result)
	{
		owner.showTrackInfo(item, result);
	}

	/**
	 * Only STATUS_NO_PAGE and STATUS_BAD_PAGE keep the stream's uri on the owner. Other codes are
	 * ignored.
	 */
	@Override
	public final void onHtmlStatus(String uri, int statusCode)
	{
		switch (statusCode)
		{
			case HtmlInfoTask.STATUS_NO_PAGE:
			case HtmlInfoTask.STATUS_BAD_PAGE:
				owner.lastBadHtml = uri;
				break;
			default:
				break;
		}
	}
}
