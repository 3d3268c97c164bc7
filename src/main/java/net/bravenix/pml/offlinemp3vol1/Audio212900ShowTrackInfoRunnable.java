package net.bravenix.pml.offlinemp3vol1;

/**
 * Shows the track info dialog with only the item's title and description. The other fields are cleared so
 * earlier values do not remain.
 */
final class Audio212900ShowTrackInfoRunnable implements Runnable {
    final Audio212900 owner;
    final AudioItem item;

    Audio212900ShowTrackInfoRunnable(Audio212900 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio212900.TRACK_INFO_PROGRESS_ID);
        this.owner.clearPendingTrackInfo();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio212900.TRACK_INFO_DIALOG_ID);
    }
}
