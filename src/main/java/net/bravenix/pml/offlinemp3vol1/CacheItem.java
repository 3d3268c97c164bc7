package net.bravenix.pml.offlinemp3vol1;

/**
 * Cache entry of one url: its state, the playback progress, whether its file was downloaded, and
 * the path of that file.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public int progress;
    public boolean downloaded;
    public String path = "";

    /**
     * A new item each time, so no caller can change a shared one.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
