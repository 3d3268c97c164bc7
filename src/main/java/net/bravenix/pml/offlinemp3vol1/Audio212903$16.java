package net.bravenix.pml.offlinemp3vol1;

/**
 * Resolver callback for one item; a result opens that item's track info dialog.
 */
final class Audio212903$16 implements MetadataTask.ResultListener {
    final Audio212903 owner;
    final AudioItem val$item;

    Audio212903$16(Audio212903 this$0, AudioItem audioItem) {
        this.owner = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the HTML in lastBadHtml; other errors are dropped.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onResult(PlaybackResult result) {
        this.owner.showTrackInfoDialog(this.val$item, result);
    }
}
