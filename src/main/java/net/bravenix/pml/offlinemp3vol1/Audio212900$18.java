package net.bravenix.pml.offlinemp3vol1;

/**
 * Shows dialog 2 with only the item's title and description. The other fields are cleared so
 * earlier values do not remain.
 */
final class Audio212900$18 implements Runnable {
    final Audio212900 owner;
    final AudioItem val$item;

    Audio212900$18(Audio212900 this$0, AudioItem audioItem) {
        this.owner = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearPendingTrackInfo();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.val$item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.val$item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
