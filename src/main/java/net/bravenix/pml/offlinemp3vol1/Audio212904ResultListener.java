package net.bravenix.pml.offlinemp3vol1;

/**
 * Forwards metadata task results to the owner, tied to the item the task was started for.
 */
final class Audio212904ResultListener implements MetadataTask.ResultListener {

	final Audio212904 owner;

	final AudioItem item;

	Audio212904ResultListener(Audio212904 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only these two error codes keep the html on the owner; all other codes drop it.
		switch (errorCode) {
		case MetadataTask.ERROR_NO_STATUS_PAGE:
		case MetadataTask.ERROR_UNREADABLE:
			this.owner.lastBadHtml = html;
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
