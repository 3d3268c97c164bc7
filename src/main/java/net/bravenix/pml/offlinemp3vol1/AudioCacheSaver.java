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
     * Saves started and not yet handled, per file name.
     */
    private final Map<String, Integer> queued = new HashMap<>();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if(intent != null) {
            final String filename = intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.extra.FILENAME");
            synchronized(queued) {
                final Integer count = queued.get(filename);
                queued.put(filename, count == null ? 1 : count + 1);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.extra.FILENAME");
        final int later;
        synchronized(queued) {
            final Integer count = queued.remove(filename);
            later = count != null ? count - 1 : 0;
            if(later > 0) {
                queued.put(filename, later);
            }
        }
        if(later > 0) {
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
