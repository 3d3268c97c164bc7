package net.bravenix.pml.offlinemp3vol1;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the map saved under FILENAME in the app's files folder and broadcasts it with LOADED. A
 * file never saved loads as an empty map, so a first run starts a new cache. An unreadable file
 * gives ERROR. A load with a later load of the same file queued behind it is skipped with
 * CANCELLED.
 */
public class AudioCacheLoader extends IntentService {
    private final AudioCacheSaver.Queue queued = new AudioCacheSaver.Queue();

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
            broadcast("CANCELLED", filename, null);
            return;
        }
        final File file = new File(getFilesDir(), filename);
        if(!file.exists()) {
            broadcast("LOADED", filename, new AudioCacheMap());
            return;
        }
        final Parcel parcel = Parcel.obtain();
        try {
            final ByteArrayOutputStream data = new ByteArrayOutputStream();
            final FileInputStream in = new FileInputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                while((count = in.read(buffer)) != -1) {
                    data.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            parcel.unmarshall(data.toByteArray(), 0, data.size());
            parcel.setDataPosition(0);
            broadcast("LOADED", filename, AudioCacheMap.CREATOR.createFromParcel(parcel));
        } catch(final IOException | RuntimeException e) {
            broadcast("ERROR", filename, null);
        } finally {
            parcel.recycle();
        }
    }

    private void broadcast(final String event, final String filename, final AudioCacheMap map) {
        final Intent intent = new Intent("net.bravenix.pml.offlinemp3vol1.AudioCacheLoader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.FILENAME", filename);
        intent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.AUDIO_CACHE", map);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
