/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through broadcasts. The current status is kept both
 * in a volatile field and in a private SharedPreferences entry. Because that entry is written
 * synchronously, other components can poll it through the static readStatus helpers. The most
 * recently loaded or expanded playlist lives in a static field that EXPAND uses as its template
 * and SAVE writes out, so a successful LOAD or a setLastPlaylist call has to come before either of
 * them. CANCEL is handled in onStartCommand on the main thread, which sets a flag and stops the
 * running file or expander task while onHandleIntent is still busy.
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

public class Audio212904_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; it is replaced after a successful load or
	 * expansion and by setLastPlaylist.
	 */
	private static Playlist lastPlaylist = null;	// last playlist loaded or expanded
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand, cancel
	 * and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expandTask;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio212904_PlaylistManager() {
		super("Audio212904_PlaylistManager");
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
		
	/**
	 * Returns the playlist only when the file loaded without failure or cancellation and is fresh
	 * enough; otherwise it returns null with status STALE, ERROR_LOADING or NOT_FOUND. A cancelled
	 * load leaves the status at LOADING for the caller to resolve.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;

        // allocate a new playlist file object
        //
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // The time is taken before the load, so the time spent reading the file does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {

                    long age = now - playlistFile.timestamp;

                    // A maxAge of zero or less turns the check off, and a negative age means a
                    // timestamp in the future, which also counts as stale. Example: maxAge
                    // 86400000 and a timestamp 90000000 ms before now give an age greater than
                    // maxAge, so the result is STALE and null.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) // too old?
                        setStatus(PlaylistStatus.STALE);
                    else {
                        p = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (!playlistFile.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null
	 * or empty filename, or an IOException from write ends in ERROR_SAVING plus an error
	 * broadcast, whose filename may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
	        // allocate a new playlist file object for the playlist
	        //
            playlistFile = new Playlist.PlaylistFile(playlist);

	        if (playlistFile != null) {
	            try {
	                playlistFile.write(this, filename);
	                setStatus(PlaylistStatus.SAVED);
	                saved = true;
	                
	    			Intent i = new Intent();
	    			i.setAction("net.bravenix.pml.offlinemp3vol1.Audio212904.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    			i.addCategory(Intent.CATEGORY_DEFAULT);
	    			i.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.FILENAME", filename);
	    			sendBroadcast(i);

	            } catch (IOException ex) {
	                ex.printStackTrace();
	            }
	        }
		}
		
		if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * Sends the current status name so receivers can tell which failure happened; the filename and
	 * playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("net.bravenix.pml.offlinemp3vol1.Audio212904.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(i);
	}
	
	
    //==========================================================
	// status
	

    private static final String PLAYLISTMANAGER_PREFS_NAME = "net.bravenix.pml.offlinemp3vol1.Audio212904.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    
    /**
     * Reads the persisted entry rather than the instance field, so any context can query it
     * without a running service. It returns UNKNOWN until a status has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, MODE_PRIVATE);
 
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
        	value = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return value;
    }
	
	/**
	 * Together with isExpanding and isSavingOrExpanding below, this lets callers check whether a
	 * job is in progress before they start a conflicting one.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * commit() is used instead of apply() so that a readStatus call made right after sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus value) {
		this.status = value;
		
		SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, MODE_PRIVATE);
 
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
		        editor.putString(PREFS_STATUS, value.name());
		        editor.commit(); // written synchronously
	        }
        }
	}
	
	
	//==========================================================
	// IntentService callbacks
	//
	// Remember, we are running in a worker thread here.
	//

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
    	// stop any task still running while onDestroy() is invoked
		if (status != PlaylistStatus.SAVING) { // cannot cancel during saving
	    	if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
	    		playlistFile.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
		}
    	
    	if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
    		expandTask.cancel();
    	
		super.onDestroy();
	}
	

    /**
     * Dispatches on the intent action; status is set first, so pollers see LOADING, EXPANDING or
     * SAVING before any work begins.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // In this method we do our workload (playlist loading, playlist expanding, saving our playlist) off the UI Thread.
        if (intent != null) {
            final String action = intent.getAction();
            //
        	// ACTION: Load playlist
            //
            if ("net.bravenix.pml.offlinemp3vol1.Audio212904.PlaylistManager.action.LOAD".equals(action)) {
            	
        		setStatus(PlaylistStatus.LOADING);
            	
            	String filename = intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.FILENAME");
            	
            	// When the extra is missing, the maximum age defaults to one day.
            	long maxAgeInMillis = intent.getLongExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS); // default: 24 hours
            	
            	Playlist p = null;
            	
            	// A missing or empty filename fails at once, without creating a file task.
            	if (filename == null || filename.equals("")) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            	else {
            		p = loadPlaylist(filename, maxAgeInMillis);

                	// cancel() may have run on the main thread during the load, so all three
                	// cancellation sources are checked only after loadPlaylist returns.
                	if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expandTask != null && expandTask.isCancelled()) ) { // cancelled meanwhile?
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
                	}
                	else if (p == null) {
                		// Broadcast the notification that playlist has not been loaded.
            			Intent i = new Intent();
            			i.setAction("net.bravenix.pml.offlinemp3vol1.Audio212904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            			i.addCategory(Intent.CATEGORY_DEFAULT);
            			// The status set by loadPlaylist, such as STALE or NOT_FOUND, lets
            			// receivers tell why nothing was loaded.
            			i.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.STATUS", status.name());
            			i.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.FILENAME", filename);
            			sendBroadcast(i);
                	}
                	else if (p != null) {
                		if (p != null) {
                			Intent i = new Intent();
                			i.setAction("net.bravenix.pml.offlinemp3vol1.Audio212904.PlaylistManager.broadcast.PLAYLIST_LOADED");
                			i.addCategory(Intent.CATEGORY_DEFAULT);
                			// lastPlaylist is updated before the broadcast, so a receiver calling
                			// getLastPlaylist gets the new playlist.
                			lastPlaylist = p;
                			i.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.FILENAME", filename);
                			sendBroadcast(i);
                		}
                	}
            	}
            }
            //
        	// ACTION: Expand playlist -> audiolist
            //
            else if ("net.bravenix.pml.offlinemp3vol1.Audio212904.PlaylistManager.action.EXPAND".equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
        		
        		Playlist p = null;
            	
        		// Taking a local copy keeps the template fixed even if setLastPlaylist replaces
        		// the static field during expansion.
        		Playlist templatePlaylist = lastPlaylist;
        		if (templatePlaylist != null) {
        			String playlistId = templatePlaylist.id;
            	
	            	// Read resource ids of the audiolist tables
	            	//
	            	int filesResId = intent.getIntExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.FILES_RES_ID", 0);
	            	int titlesResId = intent.getIntExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	int descriptionsResId = intent.getIntExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	int track_typesResId = intent.getIntExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            	
	            	String filename = intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.FILENAME");
	            	// A null filename still passes the empty-string test; savePlaylist then
	            	// reports ERROR_SAVING.
	            	boolean save = !"".equals(filename) && intent.getBooleanExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

	            	// Do not start expanding if the service has been cancelled meanwhile.
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, templatePlaylist.id);
	            	}
	            	else if (templatePlaylist != null) {
	            		
	            		Resources res = getResources();
	                	if (res != null) {
	                		
		            		// The expander gets its id and title from the template, then its file,
		            		// description and title templates and its source, before expand runs
		            		// over the four string arrays.
		            		expandTask = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
		            		if (expandTask != null) {
				            	// Read the audiolist tables: files, titles, descriptions, track types
				            	//
				            	String[] audiolistfiles = res.getStringArray(filesResId);
								String[] audiolisttitles = res.getStringArray(titlesResId);
								String[] audiolistdescriptions = res.getStringArray(descriptionsResId);
				                String[] audiolisttrack_types = res.getStringArray(track_typesResId);
				                
				                // take the templates and the source over from the playlist
				                expandTask.fileTemplate = templatePlaylist.fileTemplate;
				                expandTask.descriptionTemplate = templatePlaylist.descriptionTemplate;
				                expandTask.titleTemplate = templatePlaylist.titleTemplate;
				                expandTask.source = templatePlaylist.source;
				                
				            	p = expandTask.expand(audiolistfiles, audiolisttitles, audiolistdescriptions, audiolisttrack_types)
				            		.build();
	            			}
	                	}
	            	}
	            	
	            	// p is null if expanding was cancelled or failed
	            	if (expandTask != null && expandTask.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
	            	else if (p == null && !cancelled) {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
	            	else if (p != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
	            		
            			// Broadcast notification that playlist has been expanded.
            			if (p != null) {
            				Intent i = new Intent();
            				i.setAction("net.bravenix.pml.offlinemp3vol1.Audio212904.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            				i.addCategory(Intent.CATEGORY_DEFAULT);
            				// The expanded playlist replaces the template as lastPlaylist, so a
            				// later SAVE writes the expanded version.
            				lastPlaylist = p; // update internal record
            				i.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.PLAYLIST_ID", p.id);
            				sendBroadcast(i);
            			}
	            		
	            		// The save reuses the expanded playlist directly, so the status moves from
	            		// EXPANDED on to SAVED or ERROR_SAVING.
	            		if (save) { // immediate save?
	            			savePlaylist(p, filename);
	            		}
	            	}
        		}
        		else {
        			// With no prior load there is no template, so the error broadcast carries
        			// neither filename nor playlist id.
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
            }
            //
        	// ACTION: Save playlist
            //
            else if ("net.bravenix.pml.offlinemp3vol1.Audio212904.PlaylistManager.action.SAVE".equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
        		
        		String filename = intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.FILENAME");
        		
        		// When no playlist has been loaded or expanded, lastPlaylist is null and the save
        		// ends in ERROR_SAVING.
        		savePlaylist(lastPlaylist, filename);
            }
            //
        	// ACTION: Cancel loading or expanding
            //
            else if ("net.bravenix.pml.offlinemp3vol1.Audio212904.PlaylistManager.action.CANCEL".equals(action)) {
            	// nothing to do here, cancelling is handled in onStartCommand()
            }
        }

    }
    
	/**
	 * Runs on the main thread for every start request before the intent is queued, so CANCEL takes
	 * effect while onHandleIntent is still busy. The CANCEL intent is still queued afterwards,
	 * where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "net.bravenix.pml.offlinemp3vol1.Audio212904.PlaylistManager.action.CANCEL".equals(intent.getAction())) 
			cancel();

		return super.onStartCommand(intent, flags, startId);
	}
	

    //======================================================

	/**
	 * Marks the service as cancelled, stops the running load and expand tasks
	 * and stops the service.
	 */
    private void cancel() {
    	// The worker checks this flag after loading and before expanding.
    	cancelled = true;
    	
    	if (playlistFile != null && status != PlaylistStatus.SAVING) // cannot cancel during saving
    		playlistFile.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
    	
    	if (expandTask != null)
    		expandTask.cancel();
    	
    	// This ends the service, and onDestroy repeats the stop requests for any task that is
    	// still pending or running.
    	stopSelf();
    }
}
