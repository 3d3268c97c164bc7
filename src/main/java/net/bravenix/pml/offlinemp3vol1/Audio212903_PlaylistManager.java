package net.bravenix.pml.offlinemp3vol1;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time. onStartCommand
 * runs on the main thread as each intent arrives, which is how CANCEL reaches a job that is
 * already running.
 */
public class Audio212903_PlaylistManager extends IntentService {

	// Constants
	static final String BASE_PREFS_NAME = "net.bravenix.pml.offlinemp3vol1.Audio212903.";
	/**
	 * The status is stored under this key so other components can read progress through readStatus
	 * without binding to the service.
	 */
	private static final String SP_KEY_STATUS = "STATUS";

	// Playlist Manager Intent Action Strings
	private static final String ACTION_PREFIX = BASE_PREFS_NAME + "PlaylistManager.action.";
	static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

	// Playlist Manager Broadcast Action Strings
	private static final String BROADCAST_PREFIX = BASE_PREFS_NAME + "PlaylistManager.broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	// Playlist Manager Extra Strings
	private static final String EXTRA_PREFIX = "net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; // String
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	// Variables
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives this service instance and is shared between the LOAD/EXPAND
	 * results and later SAVE requests.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistFile playlistStorage;

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio212903_PlaylistManager() {
		super("Audio212903_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Loads a playlist from file, unless it is older than maxAgeMillis
	// The outcome is recorded in the status

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.playlistStorage = new Playlist.PlaylistFile();
		if (playlistStorage != null) {
			try {
				long currentTimeMillis = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				// If the storage was stopped during open, no status is set here and it stays at
				// LOADING.
				if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
					long ageMillis = currentTimeMillis - playlistStorage.timestamp;
					// A maxAgeMillis of zero or less turns the age check off. A negative age,
					// meaning a file dated in the future, counts as stale. With a limit of
					// 86,400,000 and a file written 25 hours ago, the status is STALE and the
					// result is null.
					if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStorage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!playlistStorage.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e1) {
				// This must come before the IOException catch because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e1) {
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Reads the last status stored in the shared preferences

	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The file name must match the one setStatus writes to.
		SharedPreferences prefs = cw.getSharedPreferences(BASE_PREFS_NAME + "PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(SP_KEY_STATUS)) {
				// valueOf throws IllegalArgumentException if the stored name no longer matches a
				// constant, for example after an enum constant is renamed.
				result = PlaylistStatus.valueOf(prefs.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	// We send a broadcast with the error as well

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports the status that is current at the time of the call, so callers set the
		// error status first.
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename or a null playlist writes nothing and ends in ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new Playlist.PlaylistFile(playlist);
			if (playlistStorage != null) {
				try {
					playlistStorage.write(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Notify the user that we've finished saving

					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				} catch (IOException e1) {
					e1.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(BASE_PREFS_NAME + "PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(SP_KEY_STATUS, status.name());
				// commit writes synchronously, so the stored status is on disk before the next
				// step runs.
				ed.commit();
			}
		}
	}

	/**
	 * EXPANDING counts as both loading and saving in the checks below, because an expand can
	 * finish with a save.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Stop any Expander and PlaylistFile IO going on in case of service shut-down
		// N.B. PlaylistFile IO is not stopped when in the process of saving

		if (this.status != PlaylistStatus.SAVING) {
			if (playlistStorage != null) {
				if (playlistStorage.isRunning() || playlistStorage.isPending()) {
					playlistStorage.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Gets data from the incoming Intent

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default age limit is one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of these conditions outranks a loaded playlist. The result is discarded
					// and CANCELLED_LOADING is reported.
					if (cancelled || (playlistStorage != null && playlistStorage.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Notify the user that we've finished loading and have a playlist ready for them
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast so that receivers
							// calling getCurrentPlaylist get the new one.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Send back a status code
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						// Send back the filename as it's the basis for making a new Playlist if the playlist file is not found
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever static playlist is current. If there is none, the result is
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist templatePlaylist = getCurrentPlaylist();
				if (templatePlaylist != null) {
					// The id is taken from the template so error broadcasts can name it even when
					// expansion yields nothing.
					String playlistId = templatePlaylist.id;
					// Each id defaults to 0, which is never a valid resource id. getStringArray
					// then throws Resources.NotFoundException.
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist playlist = null;
					// cancelled is only ever set, never cleared, so once it is set every later
					// expand on this instance is refused.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
					}
					// Check that we have a template playlist
					else if (templatePlaylist != null) {
						// Get the Resources
						Resources res = getResources();
						if (res != null) {
							//// Replace the previous, or failed, Expander with a fresh one

							playlistExpander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);

							//// Use the Expander to construct the expanded Playlist

							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Set up the new Expander based on the template Playlist
								playlistExpander.fileTemplate = templatePlaylist.fileTemplate;
								playlistExpander.titleTemplate = templatePlaylist.titleTemplate;
								playlistExpander.descriptionTemplate = templatePlaylist.descriptionTemplate;
								playlistExpander.source = templatePlaylist.source;
								//// Expand the Playlist using the Expander
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// This is checked before the playlist result, so a stopped expander discards
					// any playlist it built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Notify the caller that we've finished expanding and have an expanded playlist ready to use

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast so receivers can read
							// the expanded playlist at once.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}

						//// Save the Playlist if requested

						if (saveAfterExpanding) {
							// This runs after the EXPANDED broadcast. The status then moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Set on the main thread while onHandleIntent may be in the middle of a job. The
				// worker checks it after a load and before an expand.
				cancelled = true;
				// Stop the current IO task in case of service shut-down, unless it is saving
				if (playlistStorage != null && status != PlaylistStatus.SAVING) {
					playlistStorage.stopMode = Playlist.PlaylistFile.StopMode.CANCEL;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Once the service stops, onDestroy stops any IO that is still pending.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued to onHandleIntent, where it has no effect.
		return super.onStartCommand(intent, flags, startId);
	}

}
