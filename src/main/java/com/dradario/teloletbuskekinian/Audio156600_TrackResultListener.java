/*
 * Routes an HtmlInfoTask result for one item back to Audio156600: metadata, null included, goes to
 * showTrackInfo, while a page status may record the stream's uri in lastHtml.
 */
package com.dradario.teloletbuskekinian;

final class Audio156600_TrackResultListener implements HtmlInfoTask.ResultListener {

    final Audio156600 audio;
    final AudioItem item;

    Audio156600_TrackResultListener(Audio156600 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata trackResult) {
        // The item captured at construction supplies the title and description that go with the
        // metadata.
        this.audio.showTrackInfo(this.item, trackResult);
    }

    /**
     * Only STATUS_NO_PAGE and STATUS_BAD_PAGE keep the stream's uri in lastHtml.
     * STATUS_UNREACHABLE and any other value are dropped.
     */
    @Override
    public final void onHtmlStatus(String uri, int reason) {
        switch (reason) {
            case HtmlInfoTask.STATUS_NO_PAGE:
            case HtmlInfoTask.STATUS_BAD_PAGE:
                this.audio.lastHtml = uri;
                return;
            case HtmlInfoTask.STATUS_UNREACHABLE:
            default:
                return;
        }
    }
}
