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
        this.audio.showTrackInfo(this.item, trackResult);
    }

    /**
     * Only reasons -3 and -1 keep the returned html in lastHtml. Reason -2 and any other
     * value are dropped.
     */
    @Override
    public final void onHtmlStatus(String html, int reason) {
        switch (reason) {
            case HtmlInfoTask.STATUS_NO_PAGE:
            case HtmlInfoTask.STATUS_BAD_PAGE:
                this.audio.lastHtml = html;
                return;
            case HtmlInfoTask.STATUS_UNREACHABLE:
            default:
                return;
        }
    }
}
