package net.bravenix.pml.offlinemp3vol1;

/**
 * Shows the track info dialog with only the item's title and description. The other fields are cleared so
 * earlier values do not remain.
 */
final class Audio212903ShowTrackInfoRunnable implements Runnable {
    final Audio212903 owner;
    final AudioItem item;

    Audio212903ShowTrackInfoRunnable(Audio212903 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audio212903.DIALOG_GET_TRACK_INFO);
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
        this.owner.showDialog(Audio212903.DIALOG_TRACK_INFO);
    }
}
