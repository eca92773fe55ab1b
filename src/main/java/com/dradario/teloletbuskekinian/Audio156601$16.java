package com.dradario.teloletbuskekinian;

final class TrackResultListener implements HtmlInfoTask.ResultListener
{
	final Audio156601 owner;
	final AudioItem item;

	TrackResultListener(Audio156601 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result)
	{
		owner.showTrackInfo(item, result);
	}

	/**
	 * Only codes -3 and -1 keep the returned HTML on the owner. Other codes are ignored.
	 */
	@Override
	public final void onFailure(String resultHtml, int statusCode)
	{
		switch (statusCode)
		{
			case -3:
			case -1:
				owner.lastTrackInfoHtml = resultHtml;
				break;
			default:
				break;
		}
	}
}
