/*
 * Removes the owner's getting-track-info dialog, then shows the unable-to-get-track-info string as
 * a long toast on the owner.
 */
package net.bravenix.pml.offlinemp3vol1;

import android.widget.Toast;

final class Audio212904ToastRunnable implements Runnable {

	final Audio212904 owner;

	Audio212904ToastRunnable(Audio212904 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(Audio212904.DIALOG_GETTING_TRACKINFO);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
