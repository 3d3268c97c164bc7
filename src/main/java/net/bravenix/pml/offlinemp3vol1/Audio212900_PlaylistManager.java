/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a stored
 * playlist file if it is young enough, EXPAND builds a full playlist from the current playlist's
 * templates and string-array resources, and SAVE writes the current playlist to a file. The loaded
 * or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE then act on.
 * Each step writes its PlaylistStatus to a field and to private SharedPreferences, so the static
 * helpers can report progress from any context. Outcomes go out as broadcasts with the file name,
 * playlist id or status. CANCEL is handled on the main thread so it can reach work already
 * running.
 */
package net.bravenix.pml.offlinemp3vol1;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio212900_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; it is set by a successful LOAD or EXPAND and
     * by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelRequested;
    /**
     * The expander and file store in use are kept in fields so that cancel handling and onDestroy
     * can reach them from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile fileStore;
    /**
     * In-memory copy of the last status, used for broadcast extras and for the SAVING checks.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio212900_PlaylistManager() {
        super("Audio212900_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work without a service
     * instance.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        if (readStatus(ctx) == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        if (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = readStatus(ctx);
        if (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. Cancel leaves
     * status at LOADING; the other cases set it.
     */
    private Playlist loadPlaylist(String sourcePlaylistFile, long loadThreshold) {
        Playlist sourcePlaylist = null;
        // Replacing the field right away lets a CANCEL that arrives during this read set the stop
        // mode on this file store.
        this.fileStore = new Playlist.PlaylistFile();
        if (this.fileStore != null) {
            try {
                long now = System.currentTimeMillis();
                // The time is taken before the blocking load, so the age is measured from the
                // start of the read.
                this.fileStore.load(this, sourcePlaylistFile);
                if (this.fileStore.isCancelled() || this.fileStore.hasFailed()) {
                    if (!this.fileStore.isCancelled()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // A non-positive threshold accepts a stored playlist of any age
                boolean load = false;
                // With the one-day default, a file stamped two hours ago has an age of 7,200,000
                // ms and is FRESH; a timestamp in the future gives a negative age and is STALE.
                long ageOfSrcMillis = now - this.fileStore.timestamp;
                if (loadThreshold <= 0) {
                    load = true;
                } else if (ageOfSrcMillis >= 0 && ageOfSrcMillis <= loadThreshold) {
                    load = true;
                }
                if (load) {
                    sourcePlaylist = this.fileStore.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                } else {
                    updateStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return sourcePlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        // The preference file name and the STATUS key must match the ones updateStatus writes.
        SharedPreferences prefs = ctx.getSharedPreferences("net.bravenix.pml.offlinemp3vol1.Audio212900.PlaylistManager", MODE_PRIVATE);
        if (prefs == null || !prefs.contains("STATUS")) {
            return s;
        }
        // valueOf throws IllegalArgumentException for a string that names no PlaylistStatus
        // constant.
        return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    private void savePlaylist(Playlist sourcePlaylist, String outputFilename) {
        // A null playlist or a missing file name ends the save at once with ERROR_SAVING and an
        // error broadcast.
        if (sourcePlaylist == null || outputFilename == null || "".equals(outputFilename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFilename, null);
            return;
        }
        // SAVING is recorded before the write, so CANCEL and onDestroy leave this write to finish.
        updateStatus(PlaylistStatus.SAVING);
        this.fileStore = new Playlist.PlaylistFile(sourcePlaylist);
        if (this.fileStore == null) {
            return;
        }
        try {
            this.fileStore.write(this, outputFilename);
            updateStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction("net.bravenix.pml.offlinemp3vol1.Audio212900.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.FILENAME", outputFilename);
            sendBroadcast(savedIntent);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFilename, null);
        }
    }

    private void updateStatus(PlaylistStatus newStatus) {
        // The field is set first so a broadcastError that follows reports the new status; commit
        // writes synchronously, so readStatus sees it at once.
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences("net.bravenix.pml.offlinemp3vol1.Audio212900.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String playlistFileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("net.bravenix.pml.offlinemp3vol1.Audio212900.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was recorded just before the call, for example ERROR_SAVING or
        // CANCELLED_LOADING.
        errorIntent.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.STATUS", this.status.name());
        if (playlistFileName != null) {
            errorIntent.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.FILENAME", playlistFileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled at once here rather than waiting in the onHandleIntent queue
        if (intent != null) {
            String action = intent.getAction();
            if ("net.bravenix.pml.offlinemp3vol1.Audio212900.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelRequested = true;
                // A save in progress is left to finish, as in onDestroy.
                if (this.fileStore != null && this.status != PlaylistStatus.SAVING) {
                    // loadPlaylist checks isCancelled after load, so a read in progress ends as
                    // CANCELLED_LOADING.
                    this.fileStore.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // The CANCEL intent is still handed to super below, and onHandleIntent has no
                // branch for that action.
                stopSelf();
            }
        }
        // super queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A write in progress is allowed to complete; pending or running loads and expansions are
        // cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.fileStore != null && (this.fileStore.isPending() || this.fileStore.isRunning())) {
                this.fileStore.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist;
            String playlistFileName;
            String action = intent.getAction();
            Playlist resultPlaylist;
            if ("net.bravenix.pml.offlinemp3vol1.Audio212900.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the extras are read, so isLoadingOrExpanding reports it
                // throughout the read.
                updateStatus(PlaylistStatus.LOADING);
                playlistFileName = intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.FILENAME");
                // Default maximum age is one day.
                long freshnessTtlMillis = intent.getLongExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }
                resultPlaylist = loadPlaylist(playlistFileName, freshnessTtlMillis);
                // Cancellation is checked before the null result, because a cancelled load also
                // returns null; that case gets an ERROR broadcast, not PLAYLIST_NOT_LOADED.
                if (this.cancelRequested || ((this.fileStore != null && this.fileStore.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                } else if (resultPlaylist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("net.bravenix.pml.offlinemp3vol1.Audio212900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.FILENAME", playlistFileName);
                    sendBroadcast(notLoadedIntent);
                } else if (resultPlaylist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("net.bravenix.pml.offlinemp3vol1.Audio212900.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only on success and before the broadcast, so
                    // receivers can read it through getCurrentPlaylist.
                    currentPlaylist = resultPlaylist;
                    loadedIntent.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.FILENAME", playlistFileName);
                    sendBroadcast(loadedIntent);
                }
            } else if ("net.bravenix.pml.offlinemp3vol1.Audio212900.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on currentPlaylist, so LOAD or setCurrentPlaylist must have run
                // first; otherwise it reports ERROR_EXPANDING with no id.
                playlist = currentPlaylist;
                if (playlist != null) {
                    // The id is captured before expansion so that error broadcasts can name the
                    // playlist.
                    String expandPlId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesArrayResId = intent.getIntExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayResId = intent.getIntExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descrArrayResId = intent.getIntExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String outputFileName = intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.FILENAME");
                    // A null file name passes this test; savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpand = !"".equals(outputFileName) && intent.getBooleanExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (this.cancelRequested) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        resultPlaylist = null;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesArrayResId);
                                String[] titles = res.getStringArray(titlesArrayResId);
                                String[] descriptions = res.getStringArray(descrArrayResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The templates and source of the current playlist are copied onto
                                // the expander before expand runs.
                                this.expander.fileTemplate = playlist.fileTemplate;
                                this.expander.titleTemplate = playlist.titleTemplate;
                                this.expander.descriptionTemplate = playlist.descriptionTemplate;
                                this.expander.source = playlist.source;
                                resultPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                resultPlaylist = null;
                            }
                        } else {
                            resultPlaylist = null;
                        }
                    } else {
                        resultPlaylist = null;
                    }
                    // The expander's own cancel wins first; a null result after an early cancel
                    // needs nothing more here, because the CANCELLED_EXPANDING broadcast has
                    // already been sent.
                    if (this.expander != null && this.expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandPlId);
                    } else if (resultPlaylist == null && !this.cancelRequested) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandPlId);
                    } else if (resultPlaylist != null) {
                        // The expanded playlist replaces currentPlaylist before the broadcast, and
                        // a chained save runs on this same worker thread before the next queued
                        // intent.
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (resultPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("net.bravenix.pml.offlinemp3vol1.Audio212900.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = resultPlaylist;
                            expandedIntent.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.PLAYLIST_ID", resultPlaylist.id);
                            sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpand) {
                            savePlaylist(resultPlaylist, outputFileName);
                        }
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("net.bravenix.pml.offlinemp3vol1.Audio212900.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes currentPlaylist; a null playlist or file name ends as ERROR_SAVING
                // inside savePlaylist.
                updateStatus(PlaylistStatus.SAVING);
                resultPlaylist = currentPlaylist;
                playlistFileName = intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.FILENAME");
                savePlaylist(resultPlaylist, playlistFileName);
            }
        }
    }
}
