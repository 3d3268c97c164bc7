package net.bravenix.pml.offlinemp3vol1;

final class Audio212904TrackInfoCallback implements TrackInfoCallback {

	final Audio212904 owner;
	final AudioItem item;

	Audio212904TrackInfoCallback(Audio212904 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is removed before the track info dialog is shown. The pending
		// lookup is cleared first; the dialog is prepared only after the fields are filled.
		this.owner.removeDialog(Audio212904.DIALOG_GETTING_TRACKINFO);
		this.owner.clearPendingTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			// A null trackInfo blanks artist, album and year instead of keeping the previous
			// track's values.
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(Audio212904.DIALOG_TRACKINFO);
	}
}
