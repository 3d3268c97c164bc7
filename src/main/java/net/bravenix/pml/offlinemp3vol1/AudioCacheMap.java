/*
 * Tracks each url's download state in one map. Setters create an entry the first time they see a
 * url, through track(). Getters never add one and fall back to CacheItem.empty() for a url they
 * don't know. setStatus tells the listener only about real state changes. File paths come from
 * generateFileName as an MD5-based name inside getCacheFolder(). AudioCacheSaver stores the map
 * through writeToParcel, and AudioCacheLoader rebuilds it through CREATOR, so both must keep the
 * same field order.
 */
package net.bravenix.pml.offlinemp3vol1;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache map: a CacheItem per url, kept in memory and carried between the cache services as a
 * parcelable. Screens read and change it from background tasks, so every access is synchronized.
 * The listener is not parcelled.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keys are the url strings exactly as passed, so urls that differ only in case or a trailing
     * slash get separate entries.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    private CacheLoader.Listener listener;

    /**
     * The app's own folder on external storage, which needs no permission from Android 4.4 on.
     */
    @Override
    public final String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/net.bravenix.pml.offlinemp3vol1/cache").getPath();
    }

    @Override
    public final synchronized CacheItem getItem(final String uri) {
        final CacheItem item = items.get(uri);
        // An unknown url is not added here, so isTracked(uri) stays false after any read.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Setters start tracking a url they do not know yet.
     */
    private CacheItem track(final String uri) {
        CacheItem item = items.get(uri);
        if(item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public final synchronized void setProgress(final String uri, final int progress) {
        track(uri).progress = progress;
    }

    @Override
    public final void setProgressAndStatus(final String uri, final int progress, final CacheItem.CacheState cacheState) {
        synchronized(this) {
            track(uri).progress = progress;
        }
        // setStatus takes the lock again on its own, so another thread can see the new progress
        // before the new state.
        setStatus(uri, cacheState);
    }

    @Override
    public final synchronized void setPath(final String uri, final String filename) {
        track(uri).path = filename;
    }

    /**
     * The listener hears only actual changes, outside the lock.
     */
    @Override
    public final void setStatus(final String uri, final CacheItem.CacheState state) {
        final CacheLoader.Listener changeListener;
        synchronized(this) {
            final CacheItem item = track(uri);
            // A repeated state causes no listener call, so two setStatus(u, s) calls notify once.
            // A new url is still added by track() even when this returns.
            if(item.state == state) {
                return;
            }
            item.state = state;
            changeListener = listener;
        }
        // The listener runs outside the lock, so other threads are not blocked while it works. It
        // is the one captured under the lock, even if setListener changes it meanwhile.
        if(changeListener != null) {
            changeListener.onStatusChanged(uri, state);
        }
    }

    @Override
    public final synchronized void setDownloaded(final String uri, final boolean downloaded) {
        track(uri).downloaded = downloaded;
    }

    @Override
    public final synchronized void setListener(final CacheLoader.Listener listener) {
        this.listener = listener;
    }

    @Override
    public final synchronized boolean isTracked(final String uri) {
        return items.containsKey(uri);
    }

    @Override
    public final synchronized boolean isCached(final String uri) {
        final CacheItem item = items.get(uri);
        // False both for an untracked url and for a tracked one not yet downloaded.
        return item != null && item.downloaded;
    }

    @Override
    public final CacheItem.CacheState getStatus(final String uri) {
        return getItem(uri).state;
    }

    @Override
    public final String getPath(final String uri) {
        return getItem(uri).path;
    }

    @Override
    public final String getFileName(final String uri) {
        return new File(getPath(uri)).getName();
    }

    /**
     * The name is the MD5 of the url, so different urls never share a file, followed by the
     * extension of the url's last path segment when it has a plain one.
     */
    @Override
    public final String generateFileName(final String uri) {
        final String segment = Uri.parse(uri).getLastPathSegment();
        String extension = "";
        // The whole segment must match, so "song.mp3" gives ".mp3" and "a.tar.gz" gives ".gz". A
        // six-character suffix such as "x.backup" gives no extension. The query is not part of the
        // segment.
        if(segment != null && segment.matches(".*\\.[A-Za-z0-9]{1,5}")) {
            extension = segment.substring(segment.lastIndexOf('.'));
        }
        final StringBuilder name = new StringBuilder();
        try {
            // Each byte becomes two lowercase hex digits, with negative bytes as ff down to 80, so
            // the 16-byte digest gives a 32-character name.
            for(final byte b : MessageDigest.getInstance("MD5").digest(uri.getBytes())) {
                name.append(String.format("%02x", b));
            }
        } catch(final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return new File(getCacheFolder(), name + extension).getPath();
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final synchronized void writeToParcel(final Parcel dest, final int flags) {
        // The count goes first, so createFromParcel knows how many entries follow. Fields are read
        // back in this exact order.
        dest.writeInt(items.size());
        for(final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            // The state is stored by name. valueOf throws on a name the enum lacks, and
            // AudioCacheLoader reports that as ERROR.
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.path);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel source) {
            final AudioCacheMap map = new AudioCacheMap();
            // A count of zero or less gives an empty map. A rebuilt map has no listener.
            for(int count = source.readInt(); count > 0; count--) {
                final CacheItem item = new CacheItem();
                final String uri = source.readString();
                item.state = CacheItem.CacheState.valueOf(source.readString());
                item.progress = source.readInt();
                // Any nonzero value reads as downloaded.
                item.downloaded = source.readInt() != 0;
                item.path = source.readString();
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
