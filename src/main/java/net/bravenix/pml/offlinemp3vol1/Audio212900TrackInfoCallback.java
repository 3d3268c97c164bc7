/*
 * Carries a track info lookup for one AudioItem back to an Audio212900 screen, holding the owner
 * and item until onTrackInfo runs and then writing straight into the owner's fields.
 */
package net.bravenix.pml.offlinemp3vol1;

final class Audio212900TrackInfoCallback implements TrackInfoCallback {
    final Audio212900 owner;
    final AudioItem item;

    Audio212900TrackInfoCallback(Audio212900 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Dismisses the progress dialog, fills the track info fields for the item, then shows the track
     * info dialog.
     */
    @Override
    public final void onTrackInfo(TrackInfo ti) {
        this.owner.removeDialog(Audio212900.TRACK_INFO_PROGRESS_ID);
        this.owner.clearPendingTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year left blank.
        if (ti != null) {
            this.owner.trackInfoArtist = ti.artist;
            this.owner.trackInfoAlbum = ti.album;
            this.owner.trackInfoYear = ti.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The Shoutcast field is blanked on every call, and the description comes from the item,
        // not from the TrackInfo.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(Audio212900.TRACK_INFO_DIALOG_ID);
    }
}
