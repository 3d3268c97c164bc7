/*
 * Receives the outcome of a MetadataTask for one AudioItem for an Audio212900 screen: a result
 * goes, together with the stored item, to showTrackInfo, and errors are filtered by code.
 */
package net.bravenix.pml.offlinemp3vol1;

final class Audio212900ResultListener implements MetadataTask.ResultListener {
    final Audio212900 owner;
    final AudioItem item;

    Audio212900ResultListener(Audio212900 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only these two codes keep the HTML in lastBadHtml; other errors are dropped.
        switch (errorCode) {
            case MetadataTask.ERROR_NO_STATUS_PAGE:
            case MetadataTask.ERROR_UNREADABLE:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onResult(PlaybackResult result) {
        this.owner.showTrackInfo(this.item, result);
    }
}
