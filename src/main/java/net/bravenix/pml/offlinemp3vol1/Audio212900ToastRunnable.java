package net.bravenix.pml.offlinemp3vol1;

import android.widget.Toast;

final class Audio212900ToastRunnable implements Runnable {
    final Audio212900 owner;

    Audio212900ToastRunnable(Audio212900 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dismisses the progress dialog and reports the failure with a long toast.
        this.owner.removeDialog(Audio212900.TRACK_INFO_PROGRESS_ID);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
