package net.bravenix.pml.offlinemp3vol1;

final class Audio212904ShowTrackInfoRunnable implements Runnable {

	final Audio212904 owner;

	final AudioItem item;

	Audio212904ShowTrackInfoRunnable(Audio212904 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Unlike the track info callback, this prepares the dialog before filling the fields and
		// always clears artist, album and year.
		this.owner.removeDialog(Audio212904.DIALOG_GETTING_TRACKINFO);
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
		this.owner.showDialog(Audio212904.DIALOG_TRACKINFO);
	}
}
