package net.bravenix.pml.offlinemp3vol1;

import android.widget.Toast;

final class Audio212900$19 implements Runnable {
    final Audio212900 owner;

    Audio212900$19(Audio212900 this$0) {
        this.owner = this$0;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and reports the failure with a long toast (duration 1).
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
