/*
 * Listener for an HtmlInfoTask that passes each metadata result, together with the AudioItem given
 * at construction, to the owner's showTrackInfo. It also stores the uri of a missing or unusable
 * page in the owner's lastBadHtml, so the owner can tell which stream's page failed.
 */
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
     * Only STATUS_NO_PAGE and STATUS_BAD_PAGE record the stream's uri. Every other status leaves
     * lastBadHtml unchanged.
     */
    @Override
    public final void onHtmlStatus(String uri, int status) {
        switch (status) {
            case HtmlInfoTask.STATUS_NO_PAGE:
            case HtmlInfoTask.STATUS_BAD_PAGE:
                owner.lastBadHtml = uri;
                break;
            default:
        }
    }
}
