/*
 * An Android activity that shows a playlist of audio tracks with play, pause, stop, previous,
 * next, shuffle and repeat controls, and drives playback by sending action intents to a bound
 * AudioService. The playlist is either built at once from resource arrays or loaded and expanded
 * by the Audio212903_PlaylistManager service, whose results come back as broadcasts to
 * PlaylistManagerReceiver. onStart binds the player service and registers the broadcast receivers,
 * and onStop unbinds and unregisters them, so the service-dependent paths all check audioService
 * for null. Shuffle and repeat modes live in shared preferences and are pushed into both the
 * activity's playlist and the service's playlist. The context menu's ringtone, notification and
 * alarm actions go through a write-settings step and a storage-permission step, keeping their
 * arguments in pendingRequestCode and pendingItemPosition between callbacks, before
 * SetRingtoneService is started.
 */
package net.bravenix.pml.offlinemp3vol1;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The main view of the Audio212903 activity, containing the playlist and playback
 * controls.
 */
public class Audio212903 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener {
	/**
	 * One checker is shared by every instance of this activity; isParentReachable asks it with the
	 * "material" key to decide whether to show parent navigation in the toolbar.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Provides the activity's title.
	 */
	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio212903_activity_title); }

	/**
	 * Provides the activity's type.
	 */
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	/**
	 * This activity does not change the color of the custom window title bar.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	/**
	 * Gets the array containing the assigned parents of this activity.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		// The allowed parent classes are read from a string array resource rather than listed in
		// code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Determines whether this activity is a detail activity (if it is not, then it is 
	 * assumed to be an overview activity).
	 */
	@Override
	protected boolean isDetailActivity() { return false; }

	/**
	 * Determines whether or not to show the parent activity navigation controls in the toolbar.
	 */
	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

	/**
	 * Determines whether or not to create a toolbar for this activity.
	 */
	@Override
	protected boolean isToolbarEnabled() { return true; }

	/**
	 * Resumes a pending ringtone request once the user returns from the system
	 * write settings screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only the return from the system write-settings screen opened by
		// requestWriteSettingsPermission is handled here. The result code is not inspected;
		// canWriteSettings is queried again, and a grant moves on to the storage-permission step
		// with the saved request code and track, while a refusal drops the pending request.
		if (requestCode == MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemPosition != -1)
					requestStoragePermissionFor(pendingRequestCode, pendingItemPosition);
			}
			else {
				pendingRequestCode = -1;
				pendingItemPosition = -1;
			}
		}
		
		// The superclass still receives every result, including this one, after the write-settings
		// case has been dealt with.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	/**
	 * Handles clicks on the playback controls.
	 */
	@Override
	public void onClick(View view) {
		// Each control is told apart by view id; a null view or an unknown id does nothing.
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				// Play hands the activity's playlist to the service before sending the play
				// action, so the service always plays this list from its current index (0 when
				// there is no playlist) and from position 0.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());	
					intent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.PLAYER_TYPE", 0);
					startService(intent);
					
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (viewId == R.id.stop) {
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (viewId == R.id.prev) {
				// When the service is playing this playlist the service moves to the previous
				// track itself; otherwise only the local cursor moves and the rows redraw, without
				// starting playback.
				if (isCurrentPlaylistPlaying())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.next) {
				// Same split as the previous-track button: the service advances when it holds this
				// playlist, otherwise the local playlist advances with a MANUAL reason and only
				// the list is redrawn.
				if (isCurrentPlaylistPlaying())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (viewId == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes, reading the current mode from
				// preferences rather than from the playlist.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, 
							getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == R.id.indicator_repeat) {
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing
				// a toast that names the new mode each time.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, 
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}					
			}
		}
	}
	
	/**
	 * An item in the playlist has been clicked by the user.
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row that no longer has an adapter position, are ignored.
		if (position >= 0) {
			playTrackAt(position);
	
		}
	}
	
	/**
	 * Creates a context menu on a track item.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Every entry added here carries the track position as its item id and the action as its
		// group id; onContextItemSelected reads both back. Nothing is added for an invalid
		// position, so the menu stays empty.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_ID_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

    		// The ringtone entry appears only when hasPhoneService() is true, which holds when
    		// there is no TelephonyManager or the phone type is anything but PHONE_TYPE_NONE.
    		if (ringtoneEnabled && hasPhoneService())
				menu.add(GROUP_ID_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(GROUP_ID_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(GROUP_ID_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(GROUP_ID_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}	


	/**
	 * Handles a context menu item selection.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;

		// The item id is the track position stored when the menu was built; an id of -1 is left to
		// the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			handled = true;
			switch (item.getGroupId()) {
				// The three sound actions share one flow: if system settings are already writable
				// the storage-permission step runs at once, otherwise the user is first asked to
				// grant write-settings access.
				case GROUP_ID_RINGTONE:
					// Ringtone
		    		if (ringtoneEnabled) {
	    				if (canWriteSettings()) 
	    					requestStoragePermissionFor(REQUEST_RINGTONE, trackIndex);
	    				else
	    					requestWriteSettingsPermission(REQUEST_RINGTONE, trackIndex);
		    		}
					break;
				case GROUP_ID_NOTIFICATION_SOUND:
					// Notification
		    		if (notificationEnabled) {
	    				if (canWriteSettings()) 
	    					requestStoragePermissionFor(REQUEST_NOTIFICATION, trackIndex);
	    				else
	    					requestWriteSettingsPermission(REQUEST_NOTIFICATION, trackIndex);
		    		}
					break;
				case GROUP_ID_ALARM_SOUND:
					// Alarm
		    		if (alarmEnabled) {
	    				if (canWriteSettings()) 
	    					requestStoragePermissionFor(REQUEST_ALARM, trackIndex);
	    				else
	    					requestWriteSettingsPermission(REQUEST_ALARM, trackIndex);
		    		}
					break;
				case GROUP_ID_SHARE:
					// Share playlist item
		        	if (shareEnabled) {
						// The share text describes the chosen track, not the one that is playing;
						// a null intent means a toast was shown instead and no chooser is started.
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
					    		String text = buildNowPlayingText(audioItem);

								// buildNowPlayingText can return an empty string only if its
								// format resource is empty. In that case the share text falls back
								// to the app's label.
								if (text.length() == 0)
									text = getString(R.string.listening_to, 
															ThemeResolver.getColorName(this, defaultTextColor));

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
						
						if (intent != null)
							startActivity(intent);
		        	}
					break;
				case GROUP_ID_TRACK_INFO:
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							// The item is kept in pendingItem because the lookup starts later, in
							// onPrepareDialog for the progress dialog, and pendingItem also
							// survives recreation through the saved instance state.
							pendingItem = audioItem;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}
					break;
				// Downloads are offered only for downloadable items that are not live streams.
				// With a cache service reference the call goes straight to it; otherwise a
				// DOWNLOAD intent is sent to AudioCacheService, with AUTOPLAY true here and false
				// in the queue case below.
				case GROUP_ID_DOWNLOAD_START:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && 
							audioItem.isDownloadable() && 
							!audioItem.streamType.isLiveStream()) {
							if (cacheService != null)
								cacheService.download(audioItem.uri, false, true);
							else {					
								Intent intent = new Intent("net.bravenix.pml.offlinemp3vol1.AudioCache.action.DOWNLOAD", 
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.FROM_URI", audioItem.uri);
								intent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.AUTOPLAY", true);
								startService(intent);
							}
							
						}
					}
					break;
				// Queueing differs from starting a download only in the last argument to download
				// and in the AUTOPLAY extra, both false here.
				case GROUP_ID_DOWNLOAD_QUEUE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && 
							audioItem.isDownloadable() && 
							!audioItem.streamType.isLiveStream()) {
							if (cacheService != null)
								cacheService.download(audioItem.uri, false, false);
							else {					
								Intent intent = new Intent("net.bravenix.pml.offlinemp3vol1.AudioCache.action.DOWNLOAD", 
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.FROM_URI", audioItem.uri);
								intent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling needs the cache service reference; unlike download and delete there
				// is no intent fallback, so without it the choice does nothing.
				case GROUP_ID_DOWNLOAD_CANCEL:
					if (playlist != null && 
						cacheService != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
							cacheService.cancelDownload(audioItem.uri);
					}
					break;
				// Play and resume are both handled by starting the track at this position through
				// playTrackAt.
				case GROUP_ID_PLAY_TRACK:
                    playTrackAt(trackIndex);

					break;
				case GROUP_ID_RESUME_TRACK:
                    playTrackAt(trackIndex);

					break;
				// Pause acts only when the service holds this playlist and the chosen row is its
				// current track; any other row is ignored without a message.
				case GROUP_ID_PAUSE_TRACK:
					if (audioService != null && 
						playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist(); 
						boolean isPlaylistPlaying = playlist.isSamePlaylist(servicePlaylist);
						if (isPlaylistPlaying && playlist.isCurrentItem(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				// Stop follows the same rule as pause: it reaches the service only for the current
				// track of the playlist the service is holding.
				case GROUP_ID_STOP_TRACK:
					if (audioService != null && 
						playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist(); 
						boolean isPlaylistPlaying = playlist.isSamePlaylist(servicePlaylist);
						if (isPlaylistPlaying && playlist.isCurrentItem(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				// For the track the service is playing, the position is reset in the player by
				// seeking to 0 and also in the cache record; for any other track only the cache
				// record's progress is set to 0. The list redraws only when one of these reset
				// anything.
				case GROUP_ID_RESET_POSITION:
					if (audioService != null && 
						playlist != null) {
						boolean positionReset = false;
						Playlist servicePlaylist = audioService.getPlaylist(); 
						boolean isPlaylistPlaying = playlist.isSamePlaylist(servicePlaylist);
						if (isPlaylistPlaying && playlist.isCurrentItem(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setProgress(playlist.getUrl(trackIndex), 0);
							positionReset = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress(playlist.getUrl(trackIndex), 0);
							positionReset = true;
						}

						if (positionReset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				// Deleting the cached file goes to the cache service directly when its reference
				// exists, otherwise through a DELETE intent to AudioCacheService.
				case GROUP_ID_DELETE_CACHE_FILE:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							if (cacheService != null)
								cacheService.deleteFile(audioItem.uri);
							else {					
								Intent intent = new Intent("net.bravenix.pml.offlinemp3vol1.AudioCache.action.DELETE", 
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					// Group ids not listed above fall through to the superclass, and its answer
					// becomes the return value.
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else
			handled = super.onContextItemSelected(item);
		
		return handled;
	}
	
	//====================================================
	// Preferences
	//====================================================
	private static final String PREFS_NAME = "net.bravenix.pml.offlinemp3vol1.AudioActivity";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * These codes tag both the runtime-permission request and pendingRequestCode, and the switch
	 * statements map each one to a RingtoneManager type.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;

	/**
	 * Request code for startActivityForResult when opening the system write-settings screen;
	 * onActivityResult matches on it.
	 */
	private static final int MANAGE_WRITE_SETTINGS = 50;
	
	/**
	 * Stores the request before checking, since the permission dialog answers later in
	 * onRequestPermissionsResult. When permission is missing, a rationale confirm dialog or a
	 * direct request is shown; when it is already granted, the matching sound is set at once and
	 * the pending state is cleared.
	 */
	private void requestStoragePermissionFor(int requestCode, int trackIndex) {
		// Save the arguments in case we need them in a callback method later
		pendingRequestCode = requestCode;
		pendingItemPosition = trackIndex;

		int permissionCheck = 
				ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
				            @Override 
				            public void onClick(DialogInterface dialog, int which) {
				                switch (which){
				                    case DialogInterface.BUTTON_POSITIVE:
				                		// The dialog answers later, so the request code is read
				                		// from pendingRequestCode, which was stored before the
				                		// dialog was shown.
				                		ActivityCompat.requestPermissions(Audio212903.this,
				                				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                				pendingRequestCode);
				                        break;

				                    case DialogInterface.BUTTON_NEGATIVE:
				                    default:
				                    	// Bail out of permission request
										pendingRequestCode = -1;
										pendingItemPosition = -1;
				                        break;
				                 }
				             }
				        },
				        
				        new DialogInterface.OnCancelListener() {
				        	@Override
				        	public void onCancel(DialogInterface dialog) {
								// Bail out of permission request
								pendingRequestCode = -1;
								pendingItemPosition = -1;
				        	}
				        }
						);
			}
			else {
				ActivityCompat.requestPermissions(this, 
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// Request code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM;
			// any other code starts nothing.
			switch (requestCode) {
				case REQUEST_RINGTONE:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
                case REQUEST_NOTIFICATION:
    				startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
    			case REQUEST_ALARM:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
    				break;
    			default:
    				break;
    		}

			// Clearing here keeps a later onActivityResult from replaying a request that has
			// already been carried out.
			pendingRequestCode = -1;
			pendingItemPosition = -1;
		}
	}
	
	//====================================================
	// Application
	//====================================================
	int defaultTextColor = -1;

    // Used only when requesting permission to save a file
    private int pendingRequestCode = -1;	// Either REQUEST_RINGTONE, REQUEST_NOTIFICATION or REQUEST_ALARM
    private int pendingItemPosition = -1;		// The track index corresponding to the pending request code
    /**
     * The list shown by the adapter. After the player service connects it can be replaced by the
     * service's own playlist object, so changes to either reach both.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlaybackType playbackType = PlaybackType.STREAM;

    /**
     * One Toast is reused by showToast, so a new mode message replaces the text of the one on
     * screen instead of queuing another.
     */
    private Toast toast = null;

	/**
	 * Group ids identify the context menu action; the item id of the same entry holds the track
	 * position.
	 */
	private static final int GROUP_ID_RINGTONE = 1;
	private static final int GROUP_ID_NOTIFICATION_SOUND = 2;
	private static final int GROUP_ID_ALARM_SOUND = 3;
	private static final int GROUP_ID_SHARE = 4;
	private static final int GROUP_ID_TRACK_INFO = 6;
	
	/**
	 * Download, playback and cache actions handled by onContextItemSelected; their item ids are
	 * also track positions.
	 */
	private static final int GROUP_ID_DOWNLOAD_START = 11;
	private static final int GROUP_ID_DOWNLOAD_QUEUE = 12;
	private static final int GROUP_ID_DOWNLOAD_CANCEL = 13;
	private static final int GROUP_ID_PLAY_TRACK = 14;
	private static final int GROUP_ID_RESUME_TRACK = 15;
	private static final int GROUP_ID_PAUSE_TRACK = 16;
	private static final int GROUP_ID_STOP_TRACK = 17;
	private static final int GROUP_ID_RESET_POSITION = 18;
	private static final int GROUP_ID_DELETE_CACHE_FILE = 19;
	
	/**
	 * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog: the first is the
	 * info dialog, the second the progress dialog shown while info is fetched.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO = 3;
	
	// Colors
	private int toolbarColor;
	/**
	 * Both colors are replaced by applyThemeColors from onCreate and again when the toolbar swatch
	 * is ready; they tint the controls and the shuffle and repeat indicators.
	 */
	private int themeColor = -536870913;
	private int tintColor = -536870913;
	
    /**
     * bindRequested is set as soon as bindService is called and serviceBound only when the
     * connection arrives; onStart binds only when both are false and onStop unbinds when either is
     * true.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Optional user context menu items
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true, onCreateOptionsMenu shows the share item as an always-visible toolbar action;
	 * when false it removes the item.
	 */
	private boolean shareAsAction = true;
	/**
	 * Turns a RingtoneManager type into the localized name used in the error toasts of
	 * startSetRingtone; any other type throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String typeName = null;
    	switch (ringtoneType) {
	    	case RingtoneManager.TYPE_RINGTONE:
	    		typeName = getString(R.string.ringtone);
	    		break;
	    	case RingtoneManager.TYPE_NOTIFICATION:
	    		typeName = getString(R.string.notification_sound);
	    		break;
	    	case RingtoneManager.TYPE_ALARM:
	    		typeName = getString(R.string.alarm_sound);
	    		break;
	    	default:
	    		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
    	return typeName;
	}
	
	/**
	 * These views are looked up lazily and cached; onStop clears seekBar and trackTitleView so
	 * they are found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView timeTotalView;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Last text passed to setTrackTitle; it is saved in the instance state and compared with the
	 * no_track string to decide whether to blank the title when playback stops.
	 */
	private String statusText;
	private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	/**
	 * Inflated once in onCreateDialog and filled from the trackInfo fields in onPrepareDialog each
	 * time the info dialog is shown.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's description; saved only while the dialog is showing and
	 * applied again after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched, set before DIALOG_GET_TRACK_INFO is shown; it is put
	 * in the saved state so a recreated activity restarts the lookup.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup; cancelling the progress dialog or destroying the activity cancels
	 * it.
	 */
	TrackInfoTask infoTask;
	/**
	 * isNewBadHtml compares a stream URI against this value, and a match skips the metadata fetch
	 * and shows the basic info at once. It is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * When true, the first track is played once the service is connected, either from
     * onServiceConnected or from refreshAdapter, and the flag is then cleared.
     */
    private boolean needsInitialTrack;

    /**
     * Set when a configuration-change instance is being retained and reset in onPause.
     */
    private boolean retainingInstance;
	/**
	 * True while the info dialog is meant to be visible; both of its dismiss paths clear it, and
	 * onCreate uses it to ask for a reload with a zero maximum age.
	 */
	boolean showingTrackInfo;

	private AudioService audioService;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop, so the null checks keep each one from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheLoader cacheCallback;
    
	/**
	 * True when the track resource arrays describe a playlist that the playlist manager must
	 * expand; false means the playlist is built directly from resources in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; set whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a showRefreshAction call made before the refresh menu item existed, so
	 * onCreateOptionsMenu can start the progress view once the item is found.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	
	private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * On connection the service is taken from the binder's serviceReference and switched to this
     * activity's own cache file. On disconnection only the flags are cleared; the cacheService
     * field keeps its reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
            cacheService.switchCache("Audio212903_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheCallback = null;
		}
    };

	/**
	 * Runs on the seek bar's thread every 1000 ms while the service reports playing and stops
	 * rescheduling itself as soon as it does not. A position of -1 from the service shows "0:00"
	 * as the current time.
	 */
	private Runnable progressUpdater = 
        new Runnable() { 
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                    	int position = audioService.getCurrentPosition();
                    	if (position != -1) {
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.format(position));
                    	}
                    	else {
							seekBar.setProgress(position);
							setCurrentTimeText("0:00");
						}

                    	if (audioService.isPlaying()) 
                    		seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
    	};
	/**
	 * Created with the activity on the main thread, so runnables posted from lookup callbacks
	 * touch the views on that thread.
	 */
	private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time view between visible and invisible; it is started when
     * playback is paused and stopped, with the view made visible, when playback plays, stops or
     * prepares.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(
    	new Runnable() {
			@Override
			public final void run() {
            	if (timeCurrentView != null) {
			        if (blinkVisible)
            			timeCurrentView.setVisibility(View.VISIBLE);
            		else
            			timeCurrentView.setVisibility(View.INVISIBLE);
            		blinkVisible = !blinkVisible;
            	}		
			}
		}
	);
    /**
     * The visibility that the next blink tick applies.
     */
    private boolean blinkVisible = false;
	/**
	 * Recorded from the default display in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * On connection the seek bar is refreshed and the pause blink is started if needed. If the
	 * service already holds a non-empty playlist that is the same as this one, the activity adopts
	 * the service's object and gives it to the adapter; if the service's playlist is null or empty
	 * it receives this one. A different non-empty service playlist is left untouched.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null)
                    blinkHelper.start();
            }
			
		    if (playlist != null && audioService != null) {
		    	Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null &&
                	servicePlaylist.size() != 0) {
    				if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
    					audioService.startPosition = 0;
    					audioService.setAutoResume(false);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							((AudioListAdapter)adapter).setPlaylist(servicePlaylist);
    				}
                }
			    else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
			    }

		    	if (needsInitialTrack) {
					playTrackAt(0);
					needsInitialTrack = false;
				}
		    }
			
			// The indicators are drawn from the saved preferences after every connection,
			// whichever playlist the service ended up holding.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
    };

	/**
	 * True when the service's playlist is the same playlist as this activity's, whatever the
	 * playback state, so it also holds while paused or stopped; false when either side is missing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean isPlaying = false;
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			isPlaying = (playlist.isSamePlaylist(servicePlaylist));
		}
		return isPlaying;
	}

	/**
	 * Below Android 6.0 there is no separate write-settings grant, so the answer is true; from 6.0
	 * on Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean can = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			can = Settings.System.canWrite(this);
		return can;
	}

	/**
	 * Checks that the cache file for this URI exists on disk; it is called from CacheSyncTask's
	 * background loop and answers false without a cache service or for a null or empty name.
	 */
	private boolean isCacheFilePresent(String fileName) {
		return cacheService != null && 
				fileName != null && 
				fileName.length() > 0 && 
				new File(cacheService.getPath(fileName)).exists();
	}

	/**
	 * Keys for the instance state bundle written in onSaveInstanceState and read in onCreate.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO_FOR = "GettingTrackInfo";
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String STATUS_TEXT = "StatusText";
	
	/**
	 * Keys in the activity's own preferences file, written by savePlaybackState.
	 */
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";

	/**
	 * Every service broadcast is ignored unless the service holds this activity's playlist, so
	 * another list's playback never moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isCurrentPlaylistPlaying()) {
				if ("net.bravenix.pml.offlinemp3vol1.broadcast.STATE_CHANGED".equals(action)) {
					String stateWord = intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.extra.STATE");
					
					// The state extra must be an exact PlaybackState name; an unknown name makes
					// valueOf throw IllegalArgumentException and a missing extra makes it throw
					// NullPointerException.
					AudioService.PlaybackState playbackState = 
						AudioService.PlaybackState.valueOf(stateWord); 
					
		            switch (playbackState) {
			    		case Playing:
							updateSeekBar();
							
							updatePlayPauseButtons(true);
							
					    	if (blinkHelper != null && timeCurrentView != null) {
						    	blinkHelper.stop();
						    	timeCurrentView.setVisibility(View.VISIBLE);
					    	}
							break;
			    		case Paused:
							updateSeekBar();
					    	updatePlayPauseButtons(false);
                            if (blinkHelper != null)
                                blinkHelper.start();
			    			break;
			    		case Stopped:
			    			if (seekBar == null)
				    			seekBar = (SeekBar)findViewById(R.id.seekbar);
							if (seekBar != null) 
								seekBar.setProgress(0);		
							
			            	setCurrentTimeText("0:00");
           			    	updatePlayPauseButtons(false);

					    	if (blinkHelper != null && timeCurrentView != null) {
						    	blinkHelper.stop();
						    	timeCurrentView.setVisibility(View.VISIBLE);
					    	}
					    	
					    	// On stop the title is blanked, unless it already shows the no_track
					    	// text, which is kept.
					    	if (statusText != null && 
					    		!statusText.equals(getString(R.string.no_track)))
					    		setTrackTitle("");
			    			break;
			    			
			    		// While preparing, the title switches to the service's track title and the
			    		// pause button is shown, with the position reset to 0.
			    		case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getTitle());

                            updatePlayPauseButtons(true);
					    	
					    	if (blinkHelper != null && timeCurrentView != null) {
						    	blinkHelper.stop();
						    	timeCurrentView.setVisibility(View.VISIBLE);
					    	}
                            if (seekBar != null) 
								seekBar.setProgress(0);		
                            setCurrentTimeText("0:00");
			    			break;
			    		default:
			    			break;
		            }
		            
					// The rows are redrawn after every state change so that each row can show the
					// current track's new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
		        } 
				else if ("net.bravenix.pml.offlinemp3vol1.broadcast.POSITION_CHANGED".equals(action)) {
					// The seek position comes in milliseconds-style units matching the seek bar
					// maximum set from getDuration; a missing extra reads as 0.
					if (seekBar != null) {
						int position = intent.getIntExtra("net.bravenix.pml.offlinemp3vol1.extra.SEEK_POSITION", 0);

						seekBar.setProgress(position);
	                    setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("net.bravenix.pml.offlinemp3vol1.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if ("net.bravenix.pml.offlinemp3vol1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty or missing text shows no_track. When the service has stopped and
					// the title is not no_track, the new text is replaced by an empty title,
					// matching what the Stopped state shows.
					String nowPlayingText = 
							intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText == null || nowPlayingText.length() == 0) 
						nowPlayingText = getString(R.string.no_track);
					else if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && 
							statusText != null && 
							!statusText.equals(getString(R.string.no_track)))
							nowPlayingText = "";
					}

					setTrackTitle(nowPlayingText);
				}
				else if ("net.bravenix.pml.offlinemp3vol1.broadcast.ERROR".equals(action)) {
					// Error messages replace the track title; a broadcast without a message leaves
					// the title as it is.
					String message = intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.extra.ERROR_MESSAGE");
					if (message != null)
						setTrackTitle(message);
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.bravenix.pml.offlinemp3vol1.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("net.bravenix.pml.offlinemp3vol1.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Playlist manager results for this activity. Both the loaded and expanded paths work out
	 * whether the service was playing the old playlist before the field is replaced, because
	 * afterwards isSamePlaylist would compare against the new list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The match test runs before the playlist field is replaced. Example: with a service
			// whose playlist is null the flag stays true, with no service it becomes false, and
			// otherwise it is the service playlist's isSamePlaylist answer against the old list.
			if ("net.bravenix.pml.offlinemp3vol1.Audio212903.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean currentPlaylistMatchesServicePlaylist = true;
				if (audioService == null)
					currentPlaylistMatchesServicePlaylist = false;
				else {
					Playlist currentServicePlaylist = audioService.getPlaylist();
		    		if (currentServicePlaylist != null) 
		    			currentPlaylistMatchesServicePlaylist = currentServicePlaylist.isSamePlaylist(playlist);
				}
				
	    		// The modes saved in preferences override whatever the loaded playlist carried.
	    		Playlist.RepeatMode repeatMode = getRepeatMode();
	    		Playlist.ShuffleMode shuffleMode = getShuffleMode();
	    		Playlist loadedPlaylist = Audio212903_PlaylistManager.getCurrentPlaylist();
	    		if (loadedPlaylist != null) {
	    			playlist = loadedPlaylist;
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

	    			// The loaded playlist is saved back through the manager, which also makes it
	    			// the manager's current playlist.
	    			savePlaylist();
	    			
		        	// If the service had been holding the old playlist, it now gets the new one
		        	// and restarts from position 0.
		        	if (currentPlaylistMatchesServicePlaylist) {
	        			audioService.setPlaylist(playlist);
    					audioService.startPosition = 0;
		        	}

					updateSeekBar();

			        // When the service holds this list and is paused, the time display starts
			        // blinking to match.
			        if (audioService != null && 
			        	isCurrentPlaylistPlaying() && 
			        	audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    	if (blinkHelper != null)
                    		blinkHelper.start();
			        }
	    		}
			}
			else if ("net.bravenix.pml.offlinemp3vol1.Audio212903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A load that found nothing usable falls back to expanding the playlist from
				// resources.
				expandPlaylist();
			}
			else if ("net.bravenix.pml.offlinemp3vol1.Audio212903.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean currentPlaylistMatchesServicePlaylist = true;
				if (audioService == null)
					currentPlaylistMatchesServicePlaylist = false;
				else {
					Playlist currentServicePlaylist = audioService.getPlaylist();
		    		if (currentServicePlaylist != null) 
		    			currentPlaylistMatchesServicePlaylist = currentServicePlaylist.isSamePlaylist(playlist);
				}
				
	    		Playlist.RepeatMode repeatMode = getRepeatMode();
	    		Playlist.ShuffleMode shuffleMode = getShuffleMode();
	    		Playlist expandedPlaylist = Audio212903_PlaylistManager.getCurrentPlaylist();
	    		if (expandedPlaylist != null) {
	    			playlist = expandedPlaylist;
	    			playlist.repeatMode = repeatMode;
	    			playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

	    			if (currentPlaylistMatchesServicePlaylist) {
	        			audioService.setPlaylist(playlist);
	        			audioService.startPosition = 0;
					}
				}
				
				hideRefreshAction();
			}
			else if ("net.bravenix.pml.offlinemp3vol1.Audio212903.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("net.bravenix.pml.offlinemp3vol1.Audio212903.PlaylistManager.broadcast.ERROR".equals(action)) {
	    		// The status extra must be a PlaylistStatus name; only ERROR_EXPANDING has an
	    		// effect, which is stopping the refresh progress.
	    		String status = 
	    			intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.STATUS");
 		        if (status != null) {
 		        	PlaylistStatus playlistStatus = 
 		        		PlaylistStatus.valueOf(status);
 		        	switch (playlistStatus) {
				    	case ERROR_EXPANDING:
				    		hideRefreshAction();
				    		break;
				    	default:
				    		break;
 		        	}
 		        }
			}
		}

	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	//====================================================
	// Application lifecycle
	//====================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio212903_activity_title);

		// The controls layout is inflated into the stub here; setInflatedId(NO_ID) keeps the id
		// that the inflated layout declares, so later lookups by that id find the controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            // After calling inflate, the stub reference will be invalid.
            // Next time we access the stub, we'll get a null reference.
            View inflated = stub.inflate();
            if (inflated == null)
			    stub.setVisibility(View.GONE);
		}

		// Play and pause are cached in fields because updatePlayPauseButtons toggles their
		// visibility; the other buttons are only wired to onClick.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
    		playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        	pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
    		prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
    		nextButton.setOnClickListener(this);

		ImageButton shuffleModeButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null)
			shuffleModeButton.setOnClickListener(this);

		ImageButton repeatModeButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null)
			repeatModeButton.setOnClickListener(this);

        // The layout must contain the recycler view; its fixed size lets layout skip remeasuring
        // when items change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

    	if (defaultTextColor == -1)
    		defaultTextColor = ThemeResolver.getDefaultTextColor(this);

    	// Becomes true when a track-info lookup was running when the state was saved, which forces
    	// a playlist reload with no age allowance below.
    	boolean pendingRefreshRequired = false;

		// Restores the info dialog contents, the status text and the refresh flags from a previous
		// instance.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
	        pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_FOR);
	        if (pendingItem != null) 
	        	pendingRefreshRequired = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
    		if (statusText != null)
    			setTrackTitle(statusText);
			
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
    		needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
    		playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		needsInitialTrack = false;
		// When the manager is not already loading, an expandable playlist is loaded through it,
		// and the resulting broadcast fills the list; a reload allowance of one day applies unless
		// the track info was showing or pending, in which case 0 is passed.
		if (!Audio212903_PlaylistManager.isLoading(this)) {
			playlistExpandable = 
				Playlist.isExpandable(this, R.array.Audio212903_track_types, 
					R.array.Audio212903_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
	    		/*
	    		 * Do not reload resource playlist if activity is being recreated (e.g., after
	    		 * screen rotation) or has just returned from displaying info on a selected 
	    		 * item, in which case we do not know whether the overall playlist has 
	    		 * changed.
	    		 */
				loadPlaylistIfStale(showingTrackInfo || pendingRefreshRequired ? 0L : DateUtils.DAY_IN_MILLIS);
			}
			else {
	    		// A playlist that is not expandable is built here from the four resource arrays
	    		// and shown at once, without the playlist manager.
	    		Playlist.PlaylistExpander expander = 
	    			new Playlist.PlaylistExpander(this);
	    		expander.key = "Audio212903/playlist_689701_547916_212903";
	    		Playlist.PlaylistExpander resourceExpander = expander
	    			.withResources(this, R.array.Audio212903_track_files, 
		    				 R.array.Audio212903_track_titles, 
		    				 R.array.Audio212903_track_descriptions, 
		    				 R.array.Audio212903_track_types);
	    		resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
	    		resourceExpander.shuffleMode = getShuffleMode();
	    		resourceExpander.repeatMode = getRepeatMode();
	    		resourceExpander.ownerClassName = getClass().getName();
	    		playlist = resourceExpander.build();
				refreshAdapter();
			}
		}
		else {
			// While the manager is still loading, only a fresh start recomputes expandability; a
			// recreated activity keeps the flags it restored. The refresh progress is shown if an
			// expansion is under way.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = 
					Playlist.isExpandable(this, R.array.Audio212903_track_types, 
							R.array.Audio212903_track_files);

			if (Audio212903_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content-specific ads
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

        // -1 asks applyThemeColors to derive the colors from the toolbar theme;
        // onToolbarSwatchReady later repeats this with the swatch's text color.
        applyThemeColors(-1);
	}
    
    /**
     * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog fills
     * them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
    	switch (id) {
	        case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				dialog = 
					new android.support.v7.app.AlertDialog.Builder(this)
			        	.setView(trackInfoView)
			        	.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
			                    @Override
			                    public void onClick(DialogInterface dialog, int which) {
									showingTrackInfo = false;
			                    }
			                }
			        	)
		        		.setOnCancelListener(
		        			new DialogInterface.OnCancelListener() {
		                    	@Override
		                    	public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
		                    	}
		                	}
		        		)
    					.create();
				break;
	        case DIALOG_GET_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
		                	@Override
		                	public void onCancel(DialogInterface dialog) {
		                		// Cancelling the progress dialog stops the lookup and removes the
		                		// dialog, so the next request creates a fresh one; with no task
		                		// running the cancel only closes it.
		                		if (infoTask != null) {
			                		infoTask.cancel(true);
			                		infoTask = null;
			                		pendingItem = null;
									removeDialog(DIALOG_GET_TRACK_INFO);
		                		}
	                    	}
                		}
					);
				dialog = progressDialog;
   				break;
	        default:
	        	dialog = super.onCreateDialog(id);
	        	break;
    	}
    	
    	return dialog;
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);
		
		// Share is forced into the toolbar with its share icon when shareAsAction is set, and
		// removed from the menu otherwise.
		if (shareAsAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item is kept only for expandable playlists; a spinner requested before the
		// menu existed is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) 
				showRefreshAction();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, false);
	}
	
	@Override
	protected void onDestroy() {
		// Pending lookups are cancelled and the service reference dropped here; unbinding already
		// happened in onStop.
		super.onDestroy();

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		// The blink would otherwise keep ticking on this activity's views.
		if (blinkHelper != null)
			blinkHelper.stop();

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// The shuffle entries leave handled false, so the superclass also sees them; the
			// repeat entries count as handled only when a playlist exists.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
				
			case R.id.goto_current_track:
				// Scrolls the list to the current track, or tells the user there is none when the
				// index is -1.
				if (playlist != null && playlist.getCurrentIndex() != -1)
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				handled = true;
				break;

			case R.id.stop:
		        if (audioService != null) {
					Intent intent =
                		new Intent(audioService.getStopAction(),
                			null, this, audioService.getClass());
					startService(intent);
		        }
	            handled = true;
				break;
				
			case R.id.refresh:
				// The list position and playback state are saved before the expansion replaces the
				// playlist.
				savePlaybackState();
				expandPlaylist();


				handled = true;
				break;
				
			case R.id.share: {
	        	Intent intent = null;
	        	String text = "";	        	
	            // The service's current track is preferred: its title goes into the listening_to
	            // text, and for a stream its URI is appended after a space. Without a current
	            // service track the playlist's current item is described instead, and an empty
	            // text falls back to the listening_to string filled with the color name.
	            if (audioService != null && audioService.hasCurrentTrack()) {
	        		String title = audioService.getTitle();
	        		if (title != null && 
	        			title.length() > 0 &&
	        			!title.equals(getString(R.string.no_track)))
	        			text = getString(R.string.listening_to, title);
	        			
	        		AudioItem currentItem = audioService.getCurrentItem();
	        		if (currentItem != null && currentItem.isStream()) {
	        			if (text.length() > 0)
	        				text += " ";
	        			text += currentItem.uri;
	        		}
	            }
	            else if (playlist != null && playlist.getCurrentIndex() != -1) {
	        		text = buildNowPlayingText(playlist.getCurrentItem());
	            }
	            
				if (text.length() == 0)
					text = getString(R.string.listening_to, ThemeResolver.getColorName(this, defaultTextColor));

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(intent);

	            handled = true;
	            break;
			}
			default:
				break;
		}
		
		// Items not handled above are passed to the superclass.
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();

    	// The list scroll position and playlist state are written every time the activity leaves
    	// the foreground.
    	savePlaybackState();
		
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each of the five detail sections shows its heading, rule and text only when its
				// value is non-empty and hides all three otherwise; the title is always shown,
				// with a placeholder when empty.
				if (showingTrackInfo && 
					trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
							textView.setText(getString(R.string.track_has_no_title));
						else
							textView.setText(trackInfoTitle);
					}
						
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View rule = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && 
						trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (rule != null)
							rule.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (rule != null)
							rule.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}					
						
					heading = trackInfoView.findViewById(R.id.album_heading);
					rule = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && 
						trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (rule != null)
							rule.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (rule != null)
							rule.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					rule = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && 
						trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (rule != null)
							rule.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (rule != null)
							rule.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					rule = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && 
						trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (rule != null)
							rule.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (rule != null)
							rule.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					
					heading = trackInfoView.findViewById(R.id.description_heading);
					rule = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && 
						trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (rule != null)
							rule.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView = 
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so that it runs after the dialog has laid
								// out its text; scrolling earlier would have no content height to
								// scroll within.
								scrollView.post(
									new Runnable() { 
					                    @Override
					                    public void run() { 
					                    	scrollView.scrollTo(0, trackInfoScrollY); 
					                    } 
					                }
								);
							}
						}
					}
					else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (rule != null)
							rule.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;
	            
			case DIALOG_GET_TRACK_INFO:
				// Live streams get a metadata fetch unless their URI equals lastBadHtml, in which
				// case the dialog opens at once with an empty result. Other items use a file
				// lookup for assets and a URL lookup for everything else.
				if (pendingItem != null) {
					final AudioItem item = pendingItem;
					if (item.streamType.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							Audio212903ResultListener callback = new Audio212903ResultListener(this, item);
							MetadataTask metadataTask = new MetadataTask(callback);
							infoTask = metadataTask;
			    			metadataTask.execute(new String[] {item.uri});
						}
						else {
	    					showTrackInfoDialog(item, PlaybackResult.empty());
						}
					}
					else {
                        Audio212903TrackInfoCallback callback = new Audio212903TrackInfoCallback(this, item);
		            	if (item.isAsset()) {
							FileInfoTask fileInfoTask = new FileInfoTask(callback);
							infoTask = fileInfoTask;
							try {
								/*
								 * The asset path is the file name, prefixed with the 
								 * playlist's folder when it has one.
								 */
								String path = item.uri;
								if (playlist.folder != null && 
									!"".equals(playlist.folder))
									path = playlist.folder + "/" + path;
								
					    		// openFd can throw for an asset that cannot be opened as a file
					    		// descriptor; the catch then clears the lookup and posts a
					    		// runnable that shows the item's info without it.
					    		fileInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
							}
							catch (IOException ioe) {
				    			ioe.printStackTrace();

								infoTask = null;
        	    				pendingItem = null;
							
	            	    		if (handler != null) {
					            	handler.post(new Audio212903ShowTrackInfoRunnable(this, item));
	            	    		}
					        }
						}
            			else {
		                    UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
		                    infoTask = urlInfoTask;
		                    urlInfoTask.execute(new String[] {item.uri});
            			}
					}
				}
				else {
					// With no pending item, a toast runnable is posted instead of starting a
					// lookup.
					if (handler != null) {
	            	   	handler.post(new Audio212903ToastRunnable(this));
					}
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The shuffle and repeat submenus are checked from the saved preferences each time the
		// menu opens, so they match changes made with the control buttons.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int mode = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? 
								R.id.shuffle_mode_off : 
								R.id.shuffle_mode_on;
	
				item = submenu.findItem(mode);
				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
                int mode = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
	
				switch (repeatMode) {
					case OFF:
        				mode = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
        				mode = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
        				mode = R.id.repeat_mode_all;
						break;
					default:
        				mode = R.id.repeat_mode_off;
						break;
				}
	
				item = submenu.findItem(mode);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
		// Track index comes from pendingItemPosition, which requestStoragePermissionFor stored
		// before asking. An empty grantResults array means the request was cancelled, and nothing
		// is started.
		switch (requestCode) {
    		case REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                break;

    		case REQUEST_NOTIFICATION:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;

    		case REQUEST_ALARM:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                break;
			
			default:
				// Delegate unhandled callbacks to parent
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every result, including codes handed to the
		// superclass.
		pendingRequestCode = -1;
		pendingItemPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react to a restart: EXPANDED status expands again, SAVED
		// reloads when the saved copy is older than a day, and any other status changes nothing.
		if (playlistExpandable) {
			AdManager.refresh();

			// See if the playlist has already been expanded or saved
			PlaylistStatus status =
					Audio212903_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
        super.onResume();
	}

	@Override
    public Object onRetainCustomNonConfigurationInstance() {  
		// Marks that a configuration-change instance is being retained; onPause resets the mark.
		retainingInstance = true;		   
    	return super.onRetainCustomNonConfigurationInstance();  
    }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null)
			savedInstanceState.putParcelable(GETTING_TRACK_INFO_FOR, 
					pendingItem);
		savedInstanceState.putString(LAST_BAD_7_HTML, lastBadHtml);
		
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, 
				showingTrackInfo);
		// The dialog scroll offset is saved only while the info dialog is showing; otherwise the
		// key is absent and onCreate reads 0.
		if (showingTrackInfo && 
			trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		
		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, 
				startProgressWhenReady);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, 
				needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, 
				playlistExpandable);

		savedInstanceState.putString(STATUS_TEXT, statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		// The player service is bound only if no binding exists or is pending; BIND_AUTO_CREATE
		// creates the service when it is not running, and the connection callback does the rest.
		playbackType = PodcastPreferences.getPlaybackType(this);
        // Prepare to play the selected item
		if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.bravenix.pml.offlinemp3vol1.audio.action.START", 
                    null, this, AudioService.class);
			intent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

    	// The service receiver listens for state, now-playing text, position, track and error
    	// broadcasts; AudioServiceReceiver decides what each one does.
    	if (audioServiceReceiver == null) {
    		IntentFilter intentFilter = new IntentFilter("net.bravenix.pml.offlinemp3vol1.broadcast.STATE_CHANGED");
    		intentFilter.addAction("net.bravenix.pml.offlinemp3vol1.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.bravenix.pml.offlinemp3vol1.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.bravenix.pml.offlinemp3vol1.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.bravenix.pml.offlinemp3vol1.broadcast.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		audioServiceReceiver = new AudioServiceReceiver();
    		if (audioServiceReceiver != null)
    			registerReceiver(audioServiceReceiver, intentFilter);
    	}

    	if (ringtoneReceiver == null) {
    		IntentFilter intentFilter = new IntentFilter("net.bravenix.pml.offlinemp3vol1.SetRingtoneService.RINGTONE_SET");
    		intentFilter.addAction("net.bravenix.pml.offlinemp3vol1.SetRingtoneService.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		ringtoneReceiver = new SetRingtoneReceiver();
    		if (ringtoneReceiver != null)
    			registerReceiver(ringtoneReceiver, intentFilter);
    	}

    	if (playlistReceiver == null) {
    		IntentFilter intentFilter = new IntentFilter("net.bravenix.pml.offlinemp3vol1.Audio212903.PlaylistManager.broadcast.PLAYLIST_LOADED");											
    		intentFilter.addAction("net.bravenix.pml.offlinemp3vol1.Audio212903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		intentFilter.addAction("net.bravenix.pml.offlinemp3vol1.Audio212903.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		intentFilter.addAction("net.bravenix.pml.offlinemp3vol1.Audio212903.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		intentFilter.addAction("net.bravenix.pml.offlinemp3vol1.Audio212903.PlaylistManager.broadcast.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		
    		playlistReceiver = new PlaylistManagerReceiver();
    		if (playlistReceiver != null)
        		registerReceiver(playlistReceiver, intentFilter);
    	}
    	
		// Called even before the service connects, in which case the seek bar is simply disabled
		// until onServiceConnected refreshes it.
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving one.
		if (playlistExpandable && 
			!Audio212903_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

    	// Unbinding clears both flags so onStart binds again, also for a bind still connecting.
    	if (serviceBound || bindRequested) {
            // Unbinding clears both flags together.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

    	if (audioServiceReceiver != null) {
    		unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
    	}

    	if (ringtoneReceiver != null) {
    		unregisterReceiver(ringtoneReceiver);
    		ringtoneReceiver = null;
    	}

    	if (playlistReceiver != null) {
    		unregisterReceiver(playlistReceiver);
    		playlistReceiver = null;
    	}

    	// With trackTitleView null, the next updateSeekBar call also resets the title from the
    	// service.
    	trackTitleView = null;
		seekBar = null;		

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 leaves the controls background as it is; the text colors are applied in
		// either case.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}

        applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * With -1, themeColor becomes the contrast color of the toolbar theme background, and stays
	 * unchanged when no toolbar theme is set; any other value is used directly. tintColor is a
	 * muted version against the same background and marks the inactive shuffle and repeat states.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
				themeColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, toolbarThemeResId));
		}
		else
			themeColor = textColor;

		tintColor = themeColor;
		int toolbarThemeResId = 
				ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) 
			tintColor = 
				ThemeUtils.getMutedColor(
						ThemeUtils.getThemeBackgroundColor(this, toolbarThemeResId), themeColor);

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(themeColor);
		
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(themeColor);

        imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        
        imageView = 
        	(ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        	imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        
        imageView = 
        	(ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        	imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        
        textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(themeColor);
    }

	private boolean hasPhoneService() {
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				 				
		return (telManager == null || 
				telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * The playlist index is updated even without a service, so the list highlights the chosen row.
	 * Playback starts only when the adapter has an item at that position and a service reference
	 * exists.
	 */
	private void playTrackAt(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = adapter != null ? ((AudioListAdapter)adapter).getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());				
			intent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.TRACK_INDEX", position);
			startService(intent);

			// Dropping the cached title view makes updateSeekBar set the title again from the
			// service.
			trackTitleView = null;
            
            // When the connection has not arrived yet, the same play intent is used to bind as
            // well, and onServiceConnected will refresh the seek bar.
            if (!serviceBound) {
            	bindRequested = true;
            	bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    		}
            else
            	updateSeekBar();
		}
	}

	/**
	 * The first call creates the adapter with this activity as click and context-menu listener;
	 * later calls only swap in the current playlist. The saved scroll position is then restored.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null)
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio212903));
			else {
				adapter = recyclerView.getAdapter();
				if (adapter != null)
					((AudioListAdapter)adapter).setPlaylist(playlist);
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			// When an initial track is wanted, the first track plays if the service is stopped, or
			// paused on another playlist; the flag is cleared either way.
			if (needsInitialTrack && 
				playlist != null && 
				audioService != null) {
				boolean servicePlaylistIsPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsPlayer))
					playTrackAt(0);
				
				needsInitialTrack = false;
			}
        }    	
	}

	// Carries the service's current selection over to a newly loaded playlist and hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentServicePlaylist = audioService.getPlaylist();
			if (currentServicePlaylist != null) {
				Playlist.reset();

				// When the service's playlist does not match the current one, the carry-over only
				// applies if the service's playlist is the same as the new one; otherwise the
				// method returns and the service keeps its playlist.
				if (!currentServicePlaylist.matches(playlist)) {
					if (!currentServicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// The service's index is kept when it still points at the service's current
					// item; otherwise the new list is searched for that item and then for its URI.
					// Example: index 3 on an item that now sits at 5 in the new list gives 5; no
					// match gives -1, which leaves the new list's index alone.
					int selectedIndex = currentServicePlaylist.getCurrentIndex(); 
					if (selectedIndex == -1 || 
						!AudioItem.isSame(currentServicePlaylist.getItem(selectedIndex), 
							audioService.getCurrentItem())) {
						AudioItem song = audioService.getCurrentItem();
						if (song != null) {
							selectedIndex = newPlaylist.indexOf(song);
							if (selectedIndex == -1)
								selectedIndex = newPlaylist.indexOfUri(song.uri);
						}
						else
							selectedIndex = -1;
					}
					if (newPlaylist.isValidIndex(selectedIndex))
						newPlaylist.setCurrentIndex(selectedIndex);
				}

				// The new playlist takes over the service's playback state so its rows can show
				// what is playing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Also reached when the service had no playlist at all, which simply hands it the new
			// one.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode selectedRepeatMode = null;

		SharedPreferences prefs = 
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			// OFF is the default when nothing was saved; a saved name that is not a RepeatMode
			// constant makes valueOf throw IllegalArgumentException.
			String repeatMode = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			selectedRepeatMode = Playlist.RepeatMode.valueOf(repeatMode);
		}

		// The playlist, service and OFF fallbacks are used only when no preferences object was
		// returned.
		if (selectedRepeatMode == null) {
			if (playlist != null)
				selectedRepeatMode = playlist.repeatMode;
			else if (audioService != null)
				selectedRepeatMode = audioService.getRepeatMode();
			else
				selectedRepeatMode = Playlist.RepeatMode.OFF;
		}
		
		return selectedRepeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode selectedShuffleMode = null;

		SharedPreferences prefs = 
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			// SEQUENTIAL is the default; a saved name that is not a ShuffleMode constant makes
			// valueOf throw IllegalArgumentException.
			String shuffleMode = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			selectedShuffleMode = Playlist.ShuffleMode.valueOf(shuffleMode);
		}

		if (selectedShuffleMode == null) {
			if (playlist != null)
				selectedShuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				selectedShuffleMode = audioService.getShuffleMode();
			else
				selectedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return selectedShuffleMode;
	}
	
	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is saved so refreshAdapter can scroll back to it; when
			// no row is fully visible, 0 is saved.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

	    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	    	if (prefs != null) {
	    		SharedPreferences.Editor editor = prefs.edit();
	    		if (editor != null) {
		    		editor.putInt("listIndex", listIndex);
	                
	    			if (playlist != null) {
			    		editor.putString(PLAYER_STATE, playlist.playbackState.name());
			    		editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
	    			}
	
	    			// commit writes synchronously, so the values are on disk before the activity
	    			// may be killed.
	    			editor.commit();
	    		}
	    	}
		}
    }

    private void startSetRingtone(final int trackIndex, final int type) {
    	// Needs mounted external storage, a valid track that is not a live stream, and for the
    	// ringtone type, hasPhoneService() true. Each failure only shows a toast.
    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.streamType.isLiveStream()) {
		    			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
		    												getRingtoneTypeName(type)), Toast.LENGTH_LONG)
		    			.show();
					}	
					else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
		    			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
		    			.show();
					else {
						// SetRingtoneService receives the item, the playlist folder so it can
						// locate asset files, and the RingtoneManager type to set.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("net.bravenix.pml.offlinemp3vol1.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("net.bravenix.pml.offlinemp3vol1.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("net.bravenix.pml.offlinemp3vol1.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
	                }
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
						.show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
											getRingtoneTypeName(type)), Toast.LENGTH_LONG)
			.show();
    }

	/**
	 * The current-time view is looked up on first use and cached.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * The total-time view is cached the same way and set from the duration in updateSeekBar.
	 */
	private void setTotalTimeText(String text) {
		if (timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(text);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("net.bravenix.pml.offlinemp3vol1.Audio212903.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Audio212903_PlaylistManager.class);

		// A bare playlist carrying only the key, modes and owner class is made the manager's
		// current playlist; the EXPAND request then supplies the resource array ids to fill it.
		Playlist.PlaylistExpander expander = 
			new Playlist.PlaylistExpander(this);
		expander.key = "Audio212903/playlist_689701_547916_212903";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio212903_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio212903_track_files);
		intent.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio212903_track_titles);
		intent.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio212903_track_descriptions);
		intent.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Audio212903_track_types);
		intent.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.FILENAME", 
				"Audio212903_playlist.json");
		// The manager saves the expanded playlist itself, which is why the PLAYLIST_EXPANDED
		// handler does not save.
		intent.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The refresh progress keeps running until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
		// hides it.
		showRefreshAction();
	}

	private void hideRefreshAction() {
            // Clearing the flag also cancels a spinner that was requested before the menu item
            // existed.
            if (refreshMenuItem != null)
                refreshMenuItem.collapseActionView();
            startProgressWhenReady = false;
	}

	private void loadPlaylistIfStale(long maxAgeMilliSecs) {
		// The manager answers with PLAYLIST_LOADED when the saved file can be used and with
		// PLAYLIST_NOT_LOADED otherwise, which triggers expansion.
		Intent intent = new Intent("net.bravenix.pml.offlinemp3vol1.Audio212903.PlaylistManager.action.LOAD", null, 
				this, Audio212903_PlaylistManager.class);
		intent.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.FILENAME", 
				"Audio212903_playlist.json");
		intent.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAgeMilliSecs);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("net.bravenix.pml.offlinemp3vol1.Audio212903.PlaylistManager.action.SAVE", null, 
				this, Audio212903_PlaylistManager.class);
		intent.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.FILENAME", 
							"Audio212903_playlist.json");
		// The intent carries only the file name, so the playlist to save is handed over as the
		// manager's current playlist before the service is started.
		Audio212903_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The mode goes to the service, the local playlist, the indicator and the preferences in that
	 * order; a null or empty message, as sent from the options menu, shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) 
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Choosing SHUFFLE reshuffles the local playlist. The service's playlist is reshuffled only
	 * when its order differs from the local one, or when there is no local playlist.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!servicePlaylist.hasSameOrder(playlist))
						servicePlaylist.shuffle();
				}
				else
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void showRefreshAction() {
            // Without a menu item yet, the request is remembered in startProgressWhenReady and
            // replayed by onCreateOptionsMenu.
            if (refreshMenuItem != null) {
                refreshMenuItem.expandActionView();
                startProgressWhenReady = false;
            }
            else
                startProgressWhenReady = true;
	}

	private void showToast(String message) {
        // Empty messages are ignored; otherwise the single reused toast gets the new text and is
        // shown again.
        if (message != null && 
            message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
     
	/**
	 * Forgets the finished lookup and its item, so that neither a cancel nor a restore after
	 * recreation acts on it again.
	 */
	void clearPendingTrackInfo() {
		infoTask = null;
		pendingItem = null;
	}

	/**
	 * New info opens at the top; only a restored dialog uses a saved scroll offset.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the cached info dialog, so the next showDialog inflates fresh views and
	 * onPrepareDialog fills them from the trackInfo* fields.
	 */
	void refreshTrackInfoViews() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	void showTrackInfoDialog(final AudioItem item, final PlaybackResult result) {
		// The lookup is finished, so the task and pending item are cleared before the dialog work
		// is posted to the main thread.
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				  @Override
				  public void run() {
					  // The progress dialog is removed rather than dismissed, so a later lookup
					  // creates a new one.
					  removeDialog(DIALOG_GET_TRACK_INFO);
					  
					  trackInfoAlbum = ""; 
					  trackInfoArtist = ""; 
					  trackInfoYear = ""; 
					  trackInfoDescription = item.description; 

					  // Without a metadata result the dialog shows only the item's title and
					  // description. Otherwise details are appended after a blank line, and a
					  // nonzero online value shows as online.
					  if (result == null || 
					  	  result == PlaybackResult.empty()) {
						  trackInfoTitle = item.title;
						  trackInfoShoutcast = "";
					  }
					  else {
						  // Example: item title "Station" with song title "Song" gives "Station",
						  // a blank line, then "Song", followed by status, listeners, peak,
						  // maximum and bitrate lines in the shoutcast section.
						  String newline = System.getProperty("line.separator");
						  if (result.getSongTitle().length() > 0)
							  trackInfoTitle = item.title + newline + newline + result.getSongTitle();
						  else
							  trackInfoTitle = item.title;

						  trackInfoShoutcast =
								  (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
								  getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
								  getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
								  getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
								  getString(R.string.metadata_bitrate, result.bitrate);
					  }

					  trackInfoScrollY = 0;

					  showingTrackInfo = true;
					  // Opens the info dialog at the top; onPrepareDialog fills it from the fields
					  // just set.
					  showDialog(DIALOG_TRACK_INFO);
				   }
				}
			);
		}
	}

	/**
	 * A true argument is lowered to false when the service holds another playlist, so this list
	 * never shows pause for someone else's playback. Exactly one of play and pause is visible
	 * afterwards.
	 */
	private void updatePlayPauseButtons(boolean isPlayingNow) {
		if (isPlayingNow)
			isPlayingNow = isCurrentPlaylistPlaying();
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (isPlayingNow)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlayingNow)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// OFF is drawn in the muted tint, ALL_TRACKS in the theme color with the plain repeat
			// icon, and ONE_TRACK in the theme color with the repeat-one icon.
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			// SEQUENTIAL resets the icon and mutes it; SHUFFLE only changes the tint to the theme
			// color and keeps the current icon.
			switch (mode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Returns true for any non-null URI that differs from lastBadHtml, including when lastBadHtml
	 * is null; a null URI gives false.
	 */
	private boolean isNewBadHtml(String badUrl) {
		boolean isNewBadHtml = false;
		if (badUrl != null) {
			if (!badUrl.equals(lastBadHtml))
				isNewBadHtml = true;
		}
		
		return isNewBadHtml;
	}
	
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// Save the arguments in case we need them in a callback method later
		pendingRequestCode = requestCode;
		pendingItemPosition = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
		            @Override 
		            public void onClick(DialogInterface dialog, int which) {
		                switch (which){
		                    case DialogInterface.BUTTON_POSITIVE:
		                    	// Writing system settings must be granted through the system settings screen
	                    		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                    		// The data URI limits the settings screen to this package, and the
	                    		// result comes back to onActivityResult under
	                    		// MANAGE_WRITE_SETTINGS.
	                    		intent.setData(Uri.parse("package:net.bravenix.pml.offlinemp3vol1"));
	                    		startActivityForResult(intent, MANAGE_WRITE_SETTINGS);
		                        break;

		                    case DialogInterface.BUTTON_NEGATIVE:
		                    default:
		                    	// Bail out of permission request
								pendingRequestCode = -1;
								pendingItemPosition = -1;
		                        break;
		                 }
		             }
		        },
		        
		        new DialogInterface.OnCancelListener() {
		        	@Override
		        	public void onCancel(DialogInterface dialog) {
								// Bail out of permission request
								pendingRequestCode = -1;
								pendingItemPosition = -1;
		        	}
		        }
				);
	}

	/**
	 * The text is kept in statusText even when the view is missing, so it is saved and shown again
	 * after recreation.
	 */
	private void setTrackTitle(String statusText) {
        this.statusText = statusText;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) 
			trackTitleView.setText(statusText);
	}
	
	private void showConfirmDialog(String message, 
			DialogInterface.OnClickListener clickListener, 
			DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves both buttons and tells them apart by the which argument;
		// cancelling the dialog goes to the separate cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
    		.setMessage(message)
    		.setPositiveButton(android.R.string.ok, clickListener)
    		.setNegativeButton(android.R.string.cancel, clickListener)
    		.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void updateSeekBar() {
		// The seek bar is looked up afresh on each call and enabled only while the service holds
		// this playlist. Its maximum is the track duration, and a duration or position of -1 shows
		// "0:00".
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && 
				isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

				if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                        setTrackTitle(audioService.getTitle());

		    		int position = audioService.getCurrentPosition();
		    		if (position != -1) {                    
			            seekBar.setProgress(position);		    				
			            setCurrentTimeText(TimeFormatter.format(position));
		    		}
		    		else {
		                seekBar.setProgress(0); 
		                setCurrentTimeText("0:00");
		    		}

			    	int duration = audioService.getDuration();
		    		if (duration != -1)
		    			setTotalTimeText(TimeFormatter.format(duration));
		    		else
		    			setTotalTimeText("0:00");
		
		            // The periodic progress update starts only when the service is playing; a
		            // paused position is set once.
		            if (audioService.isPlaying()) {
		            	seekBar.postDelayed(progressUpdater, 1000);
		            }
			    }
				else
	            	seekBar.setProgress(0);		

	            // A new listener is installed on each call; only user drags seek, and only when
	            // the service is playing this playlist, though the time text follows the drag
	            // either way.
	            seekBar.setOnSeekBarChangeListener(
	            	new SeekBar.OnSeekBarChangeListener() {
			            @Override
			            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
			                if (fromTouch) {
							    if (audioService != null) {
									if (isCurrentPlaylistPlaying())
										audioService.seekTo(progress);

			                        setCurrentTimeText(TimeFormatter.format(progress));							        
							    }
							}
			            }

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
	            	});
	
				// The buttons are synced with the service's playing state on every refresh.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
	        	seekBar.setEnabled(false);
		}
	}
    
    // Build the text to show for the user interface and for crafting a share intent
    private String buildNowPlayingText(AudioItem item) {
    	String text = "";
        if (item != null) {
        	text = item.title;
        	if (text != null && text.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
		        	text += " (";
		        	
		        	if (hasAlbum) {
						text += album;
			        	if (hasArtist) {
							text += ", " + artist;
				        	if (hasYear)
								text += ", " + year;
			        	}
			        	else if (hasYear)
							text += ", " + year;
		        	}
		        	else if (hasArtist) {
						text += artist;
			        	if (hasYear)
							text += ", " + year;
		        	}
		        	else if (hasYear)
						text += year;	
			        	
		        	text += ")";						        	
		        }

        		if (item.isStream()) {
        			if (text.length() > 0)
        				text += " ";
        			text += item.uri;
        		}
        	}
        	else {
        		String trackUrl = item.uri;
        		if (trackUrl != null && trackUrl.length() > 0)
        			text = item.uri;
        		else
        			text = "";
        	}
        }

        return getString(R.string.listening_to, text);
    }
	
	/**
	 * Reconciles the cache service's records with the playlist off the main thread and redraws the
	 * list afterwards when anything changed and the task was not cancelled. host must be set
	 * before execute, since every step reads through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio212903 host;
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean itemsChanged = (Boolean)result;
			if (!isCancelled() && itemsChanged) {
				if (host.recyclerView != null) {
					RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] args) {
			// With a player service the loop also matches cache states to playback; without one
			// only the downloaded flags are checked.
			boolean itemsChanged = false;
			
			if (host.playlist != null &&
				host.cacheService != null) {
				boolean cachingEnabled = CachePolicy.isCachingEnabled();
				boolean shouldSyncDownloadQueue = CachePolicy.isDownloadQueued();
				String itemFile = "";
				CacheItem cacheItem = null;
				CacheItem.CacheState cacheState = null;
				if (host.audioService != null) {
					Playlist servicePlaylist = host.audioService.getPlaylist(); 
					boolean servicePlaylistIsPlayer = host.playlist.isSamePlaylist(servicePlaylist);
					// When the service holds another playlist, items are compared against an empty
					// item instead of the service's current item.
					AudioItem selectedItem = servicePlaylistIsPlayer ? host.audioService.getCurrentItem() : AudioItem.empty();
					boolean itemSelected = false;
					// The loop checks isCancelled on each pass so onStop can end it early.
					for (int i = 0, count = host.playlist.size(); i < count && !isCancelled(); i++) {
                		AudioItem item = host.playlist.getItem(i);
						if (item != null) {
	                		itemFile = item.uri;
	                		itemSelected = item.isSame(selectedItem);
	
		                    if (host.cacheService.isTracked(itemFile)) {
		                		cacheItem = host.cacheService.getItem(itemFile);
		                		// The downloaded flag is kept only when caching is enabled and
		                		// the cached file exists; otherwise it is cleared.
		                		if (cacheItem.downloaded && 
		                			!(cachingEnabled && host.isCacheFilePresent(itemFile))) {
		                    		host.cacheService.setDownloaded(itemFile, false);
		                    		itemsChanged = true;
		                		}    
		
		                		cacheState = cacheItem.state;
                    			// Queued items are requested again when queue sync is on and they
                    			// can be downloaded; an item marked playing or streaming that is
                    			// not the service's current track is reset to STOPPED.
                    			if (shouldSyncDownloadQueue && cacheState == CacheItem.CacheState.QUEUED) {
		                			if (item.isDownloadable() && 
		                				!item.streamType.isLiveStream()) {
	                            		host.cacheService.download(item.uri, false, false);
				                	}
		                		}
		                		else if ((cacheState == CacheItem.CacheState.PLAYING ||
		                				  cacheState == CacheItem.CacheState.STREAMING) &&
                				 		 (!servicePlaylistIsPlayer || !itemSelected)) {
		                    		host.cacheService.setStatus(itemFile, CacheItem.CacheState.STOPPED);
		                    		itemsChanged = true;
		                		}	    
		                    }

		                    // The service's current item gets its state from the player: STREAMING
		                    // or PLAYING while playing, PAUSED while paused. The list is marked as
		                    // changed each time, even if the state was already the same.
		                    if (servicePlaylistIsPlayer && itemSelected) {
                                if (host.audioService.isPlaying()) {
									if (host.audioService.isStreaming()) {
			                    		host.cacheService.setStatus(itemFile, CacheItem.CacheState.STREAMING);
			                    		itemsChanged = true;
		                    		}
									else {
			                    		host.cacheService.setStatus(itemFile, CacheItem.CacheState.PLAYING);
			                    		itemsChanged = true;
		                    		}
                                }
								else if (host.audioService.isPaused()) {
	                    			host.cacheService.setStatus(itemFile, CacheItem.CacheState.PAUSED);
				                    itemsChanged = true;
								}
		                    }
	                    }
					}            
				}
				else {
					// Without a player service only the downloaded flag is corrected, using the
					// same cached-file rule as above.
					for (int i = 0, count = host.playlist.size(); i < count && !isCancelled(); i++) {
                		AudioItem item = host.playlist.getItem(i);
						if (item != null) {
	                		itemFile = item.uri;
		                    if (host.cacheService.isTracked(itemFile)) {
		                		cacheItem = host.cacheService.getItem(itemFile);
		                		if (cacheItem.downloaded && 
		                			!(cachingEnabled && host.isCacheFilePresent(itemFile))) {
		                    		host.cacheService.setDownloaded(itemFile, false);
		                    		itemsChanged = true;
		                		}    
		                    }
	                    }
					}
				}
			}
			
			// The Boolean is unboxed in onPostExecute to decide whether the list is redrawn.
			return Boolean.valueOf(itemsChanged);
		}
	}
}
