package com.dradario.teloletbuskekinian;

final class TrackResultListener implements HtmlInfoTask.ResultListener {

    final Audio156602 owner;
    final AudioItem item;

    TrackResultListener(Audio156602 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata result) {
        owner.showTrackInfo(item, result);
    }

    /**
     * Only statuses -3 and -1 record the page. Every other status leaves lastBadHtml unchanged.
     */
    @Override
    public final void onHtmlStatus(String html, int status) {
        switch (status) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            default:
        }
    }
}
