package net.bravenix.pml.offlinemp3vol1;

import android.widget.Toast;

final class Audio212903ToastRunnable implements Runnable {
    final Audio212903 owner;

    Audio212903ToastRunnable(Audio212903 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dismisses the progress dialog and reports the failure with a long toast.
        this.owner.removeDialog(Audio212903.DIALOG_GET_TRACK_INFO);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
