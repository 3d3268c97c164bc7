package net.bravenix.pml.offlinemp3vol1;

import android.os.Environment;

/**
 * Whether the cache on external storage can be used. Cached files can be read while the storage
 * is mounted, even read-only; downloads and deletes need it mounted writable.
 */
public class CachePolicy {
    public static boolean canDownload() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isCachingEnabled() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Queued downloads are started again whenever a download can run.
     */
    public static boolean isDownloadQueued() {
        return canDownload();
    }
}
