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
	 * Only codes -3 and -1 keep the returned HTML on the owner. Other codes are ignored.
	 */
	@Override
	public final void onHtmlStatus(String resultHtml, int statusCode)
	{
		switch (statusCode)
		{
			case -3:
			case -1:
				owner.lastBadHtml = resultHtml;
				break;
			default:
				break;
		}
	}
}
