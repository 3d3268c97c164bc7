package net.bravenix.pml.offlinemp3vol1;

final class Audio212903$17 implements TrackInfoCallback {
    final Audio212903 owner;
    final AudioItem val$item;

    Audio212903$17(Audio212903 this$0, AudioItem audioItem) {
        this.owner = this$0;
        this.val$item = audioItem;
    }

    /**
     * Dismisses dialog 3, fills the track info fields for the item, then shows dialog 2.
     */
    @Override
    public final void onTrackInfo(TrackInfo ti) {
        this.owner.removeDialog(3);
        this.owner.clearPendingTrackInfo();
        this.owner.trackInfoTitle = this.val$item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year blanked so an
        // earlier track's values do not show.
        if (ti != null) {
            this.owner.trackInfoArtist = ti.artist;
            this.owner.trackInfoAlbum = ti.album;
            this.owner.trackInfoYear = ti.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.val$item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
