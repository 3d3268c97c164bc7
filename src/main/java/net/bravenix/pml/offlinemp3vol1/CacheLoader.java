package net.bravenix.pml.offlinemp3vol1;

/**
 * Per-URL cache bookkeeping: state, playback progress, downloaded flag and file path of each
 * tracked item, with the listener told of every state change.
 */
public interface CacheLoader {
    /**
     * Folder the cached files are written to.
     */
    String getCacheFolder();

    /**
     * The tracked item, or CacheItem.empty() for an untracked url.
     */
    CacheItem getItem(String uri);

    void setProgress(String uri, int progress);

    void setProgressAndStatus(String uri, int progress, CacheItem.CacheState cacheState);

    void setPath(String uri, String filename);

    void setStatus(String uri, CacheItem.CacheState state);

    void setDownloaded(String uri, boolean downloaded);

    void setListener(Listener listener);

    boolean isTracked(String uri);

    /**
     * True for a tracked item whose download completed.
     */
    boolean isCached(String uri);

    CacheItem.CacheState getStatus(String uri);

    String getPath(String uri);

    String getFileName(String uri);

    /**
     * Full path in the cache folder that the file for this url is downloaded to.
     */
    String generateFileName(String uri);

    interface Listener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}
