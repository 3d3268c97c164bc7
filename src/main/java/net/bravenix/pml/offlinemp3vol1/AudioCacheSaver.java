package net.bravenix.pml.offlinemp3vol1;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes the AUDIO_CACHE map to FILENAME in the app's files folder and broadcasts SAVED, or ERROR
 * when it cannot. A save with a later save of the same file queued behind it is skipped with
 * CANCELLED, since that one carries newer data.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Jobs started and not yet handled, per file name. A job with a later one for the same file
     * behind it is superseded.
     */
    static final class Queue {
        private final Map<String, Integer> started = new HashMap<>();

        synchronized void add(final String filename) {
            final Integer count = started.get(filename);
            started.put(filename, count == null ? 1 : count + 1);
        }

        synchronized boolean isSuperseded(final String filename) {
            final Integer count = started.remove(filename);
            if(count != null && count > 1) {
                started.put(filename, count - 1);
                return true;
            }
            return false;
        }
    }

    private final Queue queued = new Queue();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if(intent != null) {
            queued.add(intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.extra.FILENAME"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.extra.FILENAME");
        if(queued.isSuperseded(filename)) {
            broadcast("CANCELLED", filename);
            return;
        }
        final AudioCacheMap map = intent.getParcelableExtra("net.bravenix.pml.offlinemp3vol1.extra.AUDIO_CACHE");
        final Parcel parcel = Parcel.obtain();
        final byte[] data;
        try {
            map.writeToParcel(parcel, 0);
            data = parcel.marshall();
        } finally {
            parcel.recycle();
        }
        try {
            final FileOutputStream out = new FileOutputStream(new File(getFilesDir(), filename));
            try {
                out.write(data);
            } finally {
                out.close();
            }
            broadcast("SAVED", filename);
        } catch(final IOException e) {
            broadcast("ERROR", filename);
        }
    }

    private void broadcast(final String event, final String filename) {
        final Intent intent = new Intent("net.bravenix.pml.offlinemp3vol1.AudioCacheSaver.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.FILENAME", filename);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
