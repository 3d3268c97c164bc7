/*
 * Keeps an in-memory map of audio cache items and runs the work around it: downloading files, and
 * saving or loading the map to and from a file. It implements CacheLoader by forwarding each call
 * to the current map in `cache`. The real work is done by helper services started with intents
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader), and three receivers registered in onCreate
 * turn their result broadcasts into item states and app-wide broadcasts. Switching cache files is
 * a two-step chain: save the loaded map, then load the file in `pendingFilename` once the save
 * reports back. onDestroy unregisters the receivers, starts a final save and drops the map, after
 * which every forwarded call returns a default.
 */
package net.bravenix.pml.offlinemp3vol1;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheLoader method forwards to `cache`, which is null after onDestroy and is replaced by a
 * freshly unparcelled map whenever a load completes, so callers must not hold on to the map object
 * itself.
 */
public class AudioCacheService extends Service implements CacheLoader {
    /**
     * Name of the file the current map came from; it stays empty until a LOADED broadcast arrives.
     * switchCache uses it to decide between loading directly and saving first, and onDestroy saves
     * back to it.
     */
    private String loadedFilename = "";
    /**
     * Set when a save starts and cleared when the saver reports SAVED, CANCELLED or ERROR, or when
     * the saver receiver is registered or unregistered.
     */
    private boolean isSaving;
    private boolean isLoading;
    /**
     * File name of the save in progress. It stops a second save of the same name from starting and
     * is used to match saver broadcasts, so results for other names are ignored. Starts as null
     * and becomes "" once onCreate registers the saver receiver.
     */
    private String savingFilename;
    /**
     * File name of the load in progress; it works for loads the way savingFilename works for
     * saves.
     */
    private String loadingFilename;
    /**
     * Cache file to load once the current save finishes; "" means nothing is waiting.
     */
    private String pendingFilename = "";
    /**
     * A map exists from construction on, so forwarded calls work before any load completes;
     * onCreate replaces it only if it is null or the EMPTY instance.
     */
    private CacheLoader cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Outside listener; the wrappers installed on the map call it after broadcasting each status
     * change.
     */
    private CacheLoader.Listener listener;

    /**
     * On Tiramisu and later the receiver is registered as not exported, so broadcasts from other
     * apps are not delivered to it; earlier versions use the two-argument overload.
     */
    private void registerLocalReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Starts AudioCacheSaver with the whole map as a parcelable extra plus the target name. It
     * does nothing for a null or empty name, a null map, or a name that is already being saved.
     * The result comes back to AudioCacheSaverReceiver.
     */
    private void saveCache(final String filename) {
        if(filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            final Intent saveCacheIntent = new Intent(this, AudioCacheSaver.class);
            // The cast throws if `cache` holds a CacheLoader that is not an AudioCacheMap.
            saveCacheIntent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.AUDIO_CACHE",
                    (AudioCacheMap) cache);
            saveCacheIntent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.FILENAME", filename);
            // The state is set before the service starts, so a repeat call with the same name in
            // the meantime fails the guard above.
            isSaving = true;
            savingFilename = filename;
            startService(saveCacheIntent);
        }
    }

    @Override
    public final String getCacheFolder() {
        // After onDestroy there is no map, so the forwarding getters return fixed defaults: ""
        // here, an empty item, NONE, or false.
        return cache != null ? cache.getCacheFolder() : "";
    }

    @Override
    public final CacheItem getItem(final String uri) {
        // When the map is gone, CacheItem.empty() is returned instead of null, so callers can use
        // the result without a null check.
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final void setProgress(final String uri, final int progress) {
        // The setters below silently ignore calls made after onDestroy has nulled the map.
        if(cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setProgressAndStatus(final String uri, final int progress, final CacheItem.CacheState cacheState) {
        if(cache != null) {
            cache.setProgressAndStatus(uri, progress, cacheState);
        }
    }

    @Override
    public final void setPath(final String uri, final String filename) {
        if(cache != null) {
            cache.setPath(uri, filename);
        }
    }

    @Override
    public final void setStatus(final String uri, final CacheItem.CacheState state) {
        if(cache != null) {
            cache.setStatus(uri, state);
        }
    }

    @Override
    public final void setDownloaded(final String uri, final boolean downloaded) {
        if(cache != null) {
            cache.setDownloaded(uri, downloaded);
        }
    }

    @Override
    public final void setListener(final CacheLoader.Listener listener) {
        // Stored, not passed on to the map; the wrapper listeners on the map read this field at
        // call time, so a new value takes effect without reinstalling them.
        this.listener = listener;
    }

    /**
     * Returns true when the file is already on disk (ALREADY_IN_CACHE is broadcast) or when a
     * download was started. It returns false for a null map, a null or empty url, or when
     * CachePolicy refuses. Example: overwrite=false with a url that is cached and whose file
     * exists gives READY, a broadcast and true. If that file is missing, the code falls through
     * and downloads again.
     */
    public final boolean download(final String url, final boolean overwrite, final boolean autoplay) {
        if(cache != null && url != null && url.length() > 0) {
            // With overwrite set, the existing file is not checked and a new download starts
            // whenever policy allows.
            if(!overwrite) {
                if(cache.isCached(url)) {
                    final String filename = cache.getPath(url);
                    // The map can say an item is cached after its file was removed from disk, so
                    // the file is checked before the item is reported as ready.
                    if(new File(filename).exists()) {
                        cache.setStatus(url, CacheItem.CacheState.READY);
                        final Intent intent = new Intent();
                        intent.setAction("net.bravenix.pml.offlinemp3vol1.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.FROM_URI", url);
                        intent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.TO_PATH", filename);
                        intent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.AUTOPLAY", autoplay);
                        intent.setPackage(getPackageName());
                        sendBroadcast(intent);
                        return true;
                    }
                }
            }
            // Without the policy's permission nothing is queued and the method returns false, even
            // for a url that is tracked.
            if(CachePolicy.canDownload()) {
                // start file download
                cache.setStatus(url, CacheItem.CacheState.QUEUED);
                // The folder is created before the path is generated, so the downloader can write
                // straight into it; a false from mkdirs also covers a folder that already exists,
                // which is why the result is ignored.
                final File cacheDir = new File(cache.getCacheFolder());
                //noinspection ResultOfMethodCallIgnored
                cacheDir.mkdirs();
                // A new file name is generated on every download, including re-downloads, and
                // stored before the intent is built; TO_PATH is then read back from the map.
                final String filename = cache.generateFileName(url);
                cache.setPath(url, filename);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.FROM_URI", url);
                intent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.TO_PATH", cache.getPath(url));
                intent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.ACCEPT_HEADER", "audio/*");
                // The autoplay flag goes along with the request, and the receiver forwards the
                // AUTOPLAY value from the downloader's DOWNLOADED broadcast.
                intent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.AUTOPLAY", autoplay);
                // Always false here; the overwrite argument only decides whether the existing-file
                // check above runs.
                intent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.OVERWRITE", false);
                final ArrayList<String> mimetypes = new ArrayList<>();
                mimetypes.add("text/html");
                // Passed to the downloader as its list of unacceptable MIME types, with text/html
                // as the only entry.
                intent.putStringArrayListExtra("net.bravenix.pml.offlinemp3vol1.extra.UNACCEPTABLE_MIME_TYPES", mimetypes);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Generic ERROR with an empty FILE and no ERROR_MESSAGE; used for saver and loader failures
     * and for download errors that arrive without a message.
     */
    final void broadcastError() {
        // broadcast ERROR
        final Intent intent = new Intent();
        intent.setAction("net.bravenix.pml.offlinemp3vol1.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.FILE", "");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Sends the state as its enum name, so a receiver can turn it back with CacheState.valueOf. It
     * is called by the listener wrappers on every status change the map reports.
     */
    final void broadcastStatus(final String url, final CacheItem.CacheState cacheState) {
        // broadcast STATUS CHANGE
        final Intent intent = new Intent();
        intent.setAction("net.bravenix.pml.offlinemp3vol1.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.STATUS", cacheState.name());
        intent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.FILE", url);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public final boolean isTracked(final String uri) {
        // Both are false when the map is gone, so callers treat an unknown uri and a destroyed
        // service the same way.
        return cache != null && cache.isTracked(uri);
    }

    @Override
    public final boolean isCached(final String uri) {
        return cache != null && cache.isCached(uri);
    }

    @Override
    public final CacheItem.CacheState getStatus(final String uri) {
        return cache != null ? cache.getStatus(uri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getPath(final String uri) {
        return cache != null ? cache.getPath(uri) : "";
    }

    @Override
    public final String getFileName(final String uri) {
        return cache != null ? cache.getFileName(uri) : "";
    }

    @Override
    public final String generateFileName(final String uri) {
        return cache != null ? cache.generateFileName(uri) : "";
    }

    /**
     * Starts AudioCacheLoader for the file. The loaded map arrives later in
     * AudioCacheLoaderReceiver, which replaces `cache`. A null or empty name, a null map, or a
     * name already being loaded is skipped.
     */
    final void loadCache(final String filename) {
        if(filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFilename)) {
            final Intent loadCacheIntent = new Intent(this, AudioCacheLoader.class);
            loadCacheIntent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.FILENAME", filename);
            isLoading = true;
            loadingFilename = filename;
            startService(loadCacheIntent);
            // Starting a load of the waiting file satisfies it, so it is no longer pending.
            if(filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * The file name must not be null. If nothing is loaded yet, the file is loaded at once; if it
     * is the loaded file, any wait is dropped. Otherwise the file is remembered and the current
     * map is saved first. Example: with "a.dat" loaded, switchCache("b.dat") sets pending to
     * "b.dat" and saves "a.dat"; SAVED, CANCELLED or ERROR for "a.dat" then loads "b.dat".
     */
    public final void switchCache(final String filename) {
        if(filename.length() > 0) {
            if(loadedFilename == null || loadedFilename.length() == 0) {
                loadCache(filename);
            } else {
                if(filename.equals(loadedFilename)) {
                    pendingFilename = "";
                } else {
                    pendingFilename = filename;
                    // If "a.dat" is already being saved, this call is skipped by saveCache's
                    // guard, and the pending load then waits for the result of that earlier save.
                    saveCache(loadedFilename);
                }
            }
        }
    }

    /**
     * Only a DOWNLOADING item gets a CANCEL intent for FileDownloader. The item's state changes
     * later, when FileDownloaderReceiver gets CANCELLED. Every other state is left as it is.
     */
    public final void cancelDownload(final String uri) {
        if(cache != null && uri != null && uri.length() > 0) {
            final CacheItem.CacheState cacheState = cache.getStatus(uri);
            if(cacheState == CacheItem.CacheState.QUEUED) {
                // queued downloads are not cancelled here
            } else if(cacheState == CacheItem.CacheState.DOWNLOADING) {
                // ask the downloader to cancel
                final Intent cancelIntent = new Intent("net.bravenix.pml.offlinemp3vol1.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.FROM_URI", uri);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true once the uri is cached and policy allows, even when the path is empty or the
     * deletion has not finished yet. The real outcome comes later as a DELETED or ERROR broadcast
     * from the DeleteFileTask callback.
     */
    public final boolean deleteFile(final String uri) {
        if(cache != null && uri != null && uri.length() > 0 && CachePolicy.canDownload() && cache.isCached(uri)) {
            final String filename = cache.getPath(uri);
            if(filename != null && filename.length() > 0) {
                if(new File(filename).exists()) {
                    final DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                        @Override
                        public final void onResult(final boolean success) {
                            // The callback may run after the service was destroyed; it then finds
                            // no map to update but still sends the broadcast.
                            if(success) {
                                // The item stays tracked. It is only marked not downloaded and
                                // READY, so it can be fetched again. After onDestroy there is no
                                // cache to mark, and the deletion is still broadcast.
                                if(cache != null) {
                                    cache.setDownloaded(uri, false);
                                    cache.setStatus(uri, CacheItem.CacheState.READY);
                                }
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("net.bravenix.pml.offlinemp3vol1.AudioCache.broadcast.DELETED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.FROM_URI", uri);
                                broadcastIntent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.TO_PATH", filename);
                                broadcastIntent.setPackage(AudioCacheService.this.getPackageName());
                                AudioCacheService.this.sendBroadcast(broadcastIntent);
                            } else {
                                // The error text is built from the file path, while the FILE extra
                                // holds the uri.
                                final String msg = AudioCacheService.this.getString(R.string.unable_to_delete_file, filename);
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("net.bravenix.pml.offlinemp3vol1.AudioCache.broadcast.ERROR");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.ERROR_MESSAGE", msg);
                                broadcastIntent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.FILE", uri);
                                broadcastIntent.setPackage(AudioCacheService.this.getPackageName());
                                AudioCacheService.this.sendBroadcast(broadcastIntent);
                            }
                        }
                    });

                    // The deletion runs in DeleteFileTask, and onResult above reports the outcome.
                    task.execute(filename);
                } else {
                    // A file already missing from disk is treated as deleted: the same state
                    // change happens at once, but no DELETED broadcast is sent.
                    cache.setDownloaded(uri, false);
                    cache.setStatus(uri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Used for cancelled saves and loads. The FILENAME extra holds the cache file name, not a
     * download uri.
     */
    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("net.bravenix.pml.offlinemp3vol1.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.FILENAME", filename);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // A map that was built in the field initializer is kept; only a missing map or the EMPTY
        // instance is replaced.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Every status change in the map becomes a STATUS_CHANGE broadcast and then a call to the
        // outside listener. The same wrapper is installed again whenever a loaded map replaces
        // this one.
        cache.setListener(new CacheLoader.Listener() {
            @Override
            public final void onStatusChanged(final String uri, final CacheItem.CacheState state) {
                AudioCacheService.this.broadcastStatus(uri, state);
                if(listener != null) {
                    listener.onStatusChanged(uri, state);
                }
            }
        });

        //#######################################################
        // FileDownloader progress receiver
        //#######################################################
        if(downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.bravenix.pml.offlinemp3vol1.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.bravenix.pml.offlinemp3vol1.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.bravenix.pml.offlinemp3vol1.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.bravenix.pml.offlinemp3vol1.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, filter);
            }
        }

        //#######################################################
        // AudioCacheSaver receiver
        //#######################################################
        if(saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.bravenix.pml.offlinemp3vol1.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.bravenix.pml.offlinemp3vol1.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.bravenix.pml.offlinemp3vol1.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                registerLocalReceiver(saverReceiver, filter);
                // Save and load state is reset only together with a new registration, because
                // results for saves started before it can no longer arrive.
                isSaving = false;
                savingFilename = "";
            }
        }

        //#######################################################
        // AudioCacheLoader receiver
        //#######################################################
        if(loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.bravenix.pml.offlinemp3vol1.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.bravenix.pml.offlinemp3vol1.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.bravenix.pml.offlinemp3vol1.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, filter);
                isLoading = false;
                loadingFilename = "";
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Each start intent must carry an action, or the equals call throws.
        final String action = intent.getAction();
        if(action.equals("net.bravenix.pml.offlinemp3vol1.AudioCache.action.START")) {
            // service start
        } else if(action.equals("net.bravenix.pml.offlinemp3vol1.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                // A SAVE_CACHE or LOAD_CACHE request without a file name uses this default name.
                filename = "net.bravenix.pml.offlinemp3vol1_cache.dat";
            }
            saveCache(filename);
        } else if(action.equals("net.bravenix.pml.offlinemp3vol1.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                filename = "net.bravenix.pml.offlinemp3vol1_cache.dat";
            }
            loadCache(filename);
        } else if(action.equals("net.bravenix.pml.offlinemp3vol1.AudioCache.action.SET_ITEM")) {
        } else if(action.equals("net.bravenix.pml.offlinemp3vol1.AudioCache.action.DOWNLOAD")) {
            final String uri = intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("net.bravenix.pml.offlinemp3vol1.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("net.bravenix.pml.offlinemp3vol1.extra.AUTOPLAY", false);
            // The result of download is not reported back to whoever sent the intent; the outcome
            // goes out through the broadcasts that download and the receivers send.
            download(uri, overwrite, autoplay);
        } else if(action.equals("net.bravenix.pml.offlinemp3vol1.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.extra.FROM_URI");
            deleteFile(uri);
        }
        // START_NOT_STICKY tells the system not to recreate the service after it kills the process
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the map is dropped, because their handlers use `cache`
        // without a null check.
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            // savingFilename is reset just before the final save, so the guard in saveCache cannot
            // skip it.
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFilename = "";
        }
        // save modified data
        saveCache(loadedFilename);
        if(cache != null) {
            // Detaching the listener stops the map from calling back into this service after it is
            // destroyed.
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Turns FileDownloader broadcasts into item states and AudioCache broadcasts. Only uris the
     * map tracks are handled, so events for items it no longer knows are dropped.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if("net.bravenix.pml.offlinemp3vol1.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.extra.FROM_URI");
                if(uri != null && uri.length() > 0) {
                    if(cache.isTracked(uri)) {
                        final String filename = intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.extra.TO_PATH");
                        {
                            // setStatus also fires the map listener, which sends STATUS_CHANGE;
                            // the separate DOWNLOADING broadcast adds the target path.
                            cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.bravenix.pml.offlinemp3vol1.AudioCache.broadcast.DOWNLOADING");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.FROM_URI", uri);
                            broadcastIntent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.TO_PATH", filename);
                            broadcastIntent.setPackage(AudioCacheService.this.getPackageName());
                            AudioCacheService.this.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            if("net.bravenix.pml.offlinemp3vol1.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // downloaded
                final String uri = intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.extra.FROM_URI");
                if(uri != null && uri.length() > 0) {
                    if(cache.isTracked(uri)) {
                        final String filename = intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.extra.TO_PATH");
                        {
                            // The downloaded flag is set before the status, so it is already true
                            // when the DOWNLOADED change is reported to listeners.
                            cache.setDownloaded(uri, true);
                            cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                            final boolean autoplay = intent.getBooleanExtra("net.bravenix.pml.offlinemp3vol1.extra.AUTOPLAY", false);
                            // broadcast downloaded
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.bravenix.pml.offlinemp3vol1.AudioCache.broadcast.DOWNLOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.FROM_URI", uri);
                            broadcastIntent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.TO_PATH", filename);
                            broadcastIntent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.AUTOPLAY", autoplay);
                            broadcastIntent.setPackage(AudioCacheService.this.getPackageName());
                            AudioCacheService.this.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if("net.bravenix.pml.offlinemp3vol1.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // cancelled
                final String uri = intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.extra.FROM_URI");
                if(uri != null && uri.length() > 0) {
                    if(cache.isTracked(uri)) {
                        // Only the state changes. The AudioCache CANCELLED broadcast is reserved
                        // for saves and loads, so receivers see this through STATUS_CHANGE.
                        cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                    }
                }
            } else if("net.bravenix.pml.offlinemp3vol1.FileDownloader.broadcast.ERROR".equals(action)) {
                // error
                final String uri = intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.extra.FROM_URI");
                if(uri != null && uri.length() > 0) {
                    if(cache.isTracked(uri)) {
                        cache.setStatus(uri, CacheItem.CacheState.ERROR);
                        final String errorMessage = intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.extra.ERROR_MESSAGE");
                        // Without a message the generic error is sent, which does not name the
                        // uri; with a message, both the text and the uri go out.
                        if(errorMessage == null || errorMessage.length() == 0) {
                            broadcastError();
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.bravenix.pml.offlinemp3vol1.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.ERROR_MESSAGE", errorMessage);
                            broadcastIntent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.FILE", uri);
                            broadcastIntent.setPackage(AudioCacheService.this.getPackageName());
                            AudioCacheService.this.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles only results whose FILENAME matches savingFilename. SAVED, CANCELLED and ERROR each
     * clear the saving state and then start any pending load, so a cache switch goes on even when
     * the save of the old map failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if("net.bravenix.pml.offlinemp3vol1.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // broadcast event
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("net.bravenix.pml.offlinemp3vol1.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.FILENAME", filename);
                    broadcastIntent.setPackage(AudioCacheService.this.getPackageName());
                    AudioCacheService.this.sendBroadcast(broadcastIntent);
                    isSaving = false;
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        // loadCache clears the pending name only when it actually starts a load;
                        // clearing it here as well drops the wait when the load was skipped
                        // because that name was already loading.
                        pendingFilename = "";
                    }
                }
            } else if("net.bravenix.pml.offlinemp3vol1.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    isSaving = false;
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if("net.bravenix.pml.offlinemp3vol1.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    isSaving = false;
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles only results whose FILENAME matches loadingFilename. On LOADED, the map from the
     * intent replaces `cache` and loadedFilename is updated; the old map is discarded without
     * another save.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if("net.bravenix.pml.offlinemp3vol1.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    loadedFilename = filename;
                    // The cast requires the extra to be an AudioCacheMap. From here on every
                    // forwarded CacheLoader call goes to this new object.
                    cache = (AudioCacheMap) intent.getParcelableExtra("net.bravenix.pml.offlinemp3vol1.extra.AUDIO_CACHE");
                    if(filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                    // The unparcelled map is a new object with no listener, so the status wrapper
                    // from onCreate is installed again.
                    cache.setListener(new CacheLoader.Listener() {
                        @Override
                        public final void onStatusChanged(final String uri, final CacheItem.CacheState state) {
                            AudioCacheService.this.broadcastStatus(uri, state);
                            if(listener != null) {
                                listener.onStatusChanged(uri, state);
                            }
                        }
                    });
                    // broadcast event
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("net.bravenix.pml.offlinemp3vol1.AudioCache.broadcast.LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.FILENAME", filename);
                    broadcastIntent.setPackage(AudioCacheService.this.getPackageName());
                    AudioCacheService.this.sendBroadcast(broadcastIntent);
                    isLoading = false;
                    loadingFilename = "";
                }
            } else if("net.bravenix.pml.offlinemp3vol1.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // On CANCELLED or ERROR, neither the map nor loadedFilename changes, so the
                // previous map stays in use.
                final String filename = intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    isLoading = false;
                    loadingFilename = "";
                }
            } else if("net.bravenix.pml.offlinemp3vol1.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    isLoading = false;
                    loadingFilename = "";
                }
            }
        }
    }
}
