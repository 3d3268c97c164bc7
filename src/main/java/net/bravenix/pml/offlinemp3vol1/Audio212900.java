/*
 * Shows a list of audio tracks and drives playback through a bound AudioService. Downloads go
 * through AudioCacheService, and loading, expanding and saving the playlist go to
 * Audio212900_PlaylistManager through intents and broadcasts. onCreate builds the playlist
 * straight from resource arrays or asks the manager to load a saved copy. onStart binds the player
 * and registers three broadcast receivers, and onStop undoes both. Buttons, menus and context
 * menus mostly become service intents, while service broadcasts update the seek bar, title and
 * play/pause buttons. Shuffle and repeat modes live in shared preferences and are mirrored into
 * both the activity's playlist and the service's playlist.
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
import android.graphics.Color;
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
 * Class for displaying Audio212900.
 */

public class Audio212900 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
                   AudioListAdapter.ItemContextMenuListener {

    /**
     * One checker shared by every instance of this class; isParentReachable is its only user here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean autoShowDialogs = true;

    // Context menu group IDs:
    private static final int CTX_MENU_SET_RINGTONE_ID = 1;
    /**
     * Each context menu entry takes one of these as its group ID and the track's list position as
     * its item ID. onContextItemSelected therefore switches on the group to pick the action and
     * reads the row from the item ID.
     */
    private static final int CTX_MENU_SET_NOTIFICATION_SOUND_ID = 2;
    private static final int CTX_MENU_SET_ALARM_SOUND_ID = 3;
    private static final int CTX_MENU_SHARE = 4;
    private static final int CTX_MENU_TRACK_INFO = 6;
    private static final int CTX_MENU_DOWNLOAD_AND_PLAY_ID = 11;
    private static final int CTX_MENU_DOWNLOAD_ID = 12;
    private static final int CTX_MENU_CACHE_CLEAR_SONG_ID = 13;
    private static final int CTX_MENU_PLAY_ID = 14;
    private static final int CTX_MENU_PLAY_AND_DOWNLOAD_ID = 15;
    private static final int CTX_MENU_PAUSE_ID = 16;
    private static final int CTX_MENU_STOP_ID = 17;
    private static final int CTX_MENU_RESET_POSITION_ID = 18;
    private static final int CTX_MENU_DELETE_ID = 19;

    /**
     * Managed dialog IDs for showDialog, onCreateDialog and onPrepareDialog. They are a separate
     * namespace from the context menu group IDs, even where the numbers coincide, but the two must
     * differ from each other because both dialog methods branch on them.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int TRACK_INFO_PROGRESS_ID = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission
     * and matched in onActivityResult. It is kept apart from the storage permission codes 1 to 3,
     * so the two result paths cannot be confused.
     */
    private static final int REQUEST_APP_SETTINGS_WRITE_PERMISSION = 50;

    /**
     * Track list. refreshTrackList creates its adapter on first use and afterwards only swaps the
     * playlist into it. Several handlers call notifyDataSetChanged on the adapter after playback
     * or cache state changes.
     */
    protected RecyclerView recyclerView;

    /**
     * Used to scroll back to the saved list index in refreshTrackList and to read the first fully
     * visible row in savePlaybackPosition.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * updateSeekBar looks this up again on every call, and onStop sets it to null. While it is
     * null, the position broadcast and the one-second updater skip their seek bar work.
     */
    private SeekBar seekBar;

    /**
     * setTimeCurrent finds this view on first use; the blink timer toggles its visibility while
     * playback is paused.
     */
    private TextView timeCurrentView;

    private TextView timeTotalView;

    /**
     * Cached title view. onStop and playTrackAt set it to null, which makes the next updateSeekBar
     * fetch the title from the service again.
     */
    private TextView trackTitleView;

    /**
     * Only one of play and pause is visible at a time; updatePlayPauseButtons switches them and
     * looks them up if they are still null.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to decide whether stopping should blank the title.
     */
    private String statusText;

    /**
     * Held only while the menu contains the refresh action and null otherwise. When it is null,
     * startRefreshAnimation records the request in startProgressWhenReady instead of expanding the
     * action.
     */
    private MenuItem refreshMenuItem;

    /**
     * True when Playlist.isExpandable reported the track arrays as expandable. It decides whether
     * onCreateOptionsMenu keeps the refresh item, and it is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Read again from PodcastPreferences in every onStart, so a change made in the preferences
     * takes effect when the user returns.
     */
    private PlaybackType playbackType = PlaybackType.STREAM;

    /**
     * Handles playback of all the audio tracks for this activity.
     */
    private AudioService audioService;

    /**
     * Binding callbacks for AudioService. On connect the activity either hands over its playlist
     * or adopts the service's one. An empty service playlist receives the activity's list. A
     * service already holding the same playlist wins, so the activity shows the service's current
     * track and state. A different service playlist is left alone on both sides.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get the AudioService instance.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // serviceBinding stays true after the connection; onStop unbinds when either flag is
            // set and then clears both.
            serviceBound = true;

            updateSeekBar();
            // A connection made while the service is paused restarts the blink of the current
            // time, which pause state broadcasts would otherwise start.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (indicatorBlinker != null) {
                    indicatorBlinker.start();
                }
            }

            // audioService has just been assigned, so this mainly depends on whether onCreate has
            // built a playlist yet; the manager's broadcasts can still supply one later.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Handing over a playlist resets startPosition to 0 and turns auto-resume off,
                    // as playTrackAt does before it starts a track.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // From here on both sides hold one Playlist object, so setCurrentIndex,
                    // shuffle and mode changes made by the activity act on what the service plays.
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // Plays track 0 once for a refresh that was waiting for the service.
                // refreshTrackList handles the same flag when the service is already bound, and
                // each path clears it after acting.
                if (pendingPlaybackRefresh) {
                    playTrackAt(0);
                    pendingPlaybackRefresh = false;
                }
            }
            // The indicators are redrawn from the saved preferences, which take priority over the
            // playlist and service values in loadShuffleMode and loadRepeatMode.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound is cleared here; audioService keeps its last value until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Callbacks for AudioCacheService. On connect the service is stored and told to load this
     * activity's cache records; on disconnect playlistCache is dropped along with the connection
     * state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get the AudioCacheService instance.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // Loads the cache records kept under this activity's file name as soon as the service
            // is available.
            cacheService.loadCache("Audio212900_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // playlistCache belongs to the cache connection and is discarded with it.
            playlistCache = null;
        }
    };

    /**
     * The running track-info lookup, if any. It is set when onPrepareDialog starts a task, and
     * cleared when a result is shown, the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask metadataTask;

    /**
     * Content view of the info dialog. onCreateDialog inflates it once, onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog. It is 0 for freshly fetched info and is restored
     * from saved state after recreation. It is applied through a posted scroll once the
     * description has been laid out.
     */
    int trackInfoScrollY;

    /**
     * When set, the next playlist refresh starts playback from track 0. onCreate clears it, and
     * the code that acts on it clears it again.
     */
    private boolean pendingPlaybackRefresh;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer bound,
     * are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Builds the long-press menu for one row. Every entry carries the row position as its item ID
     * so the selection handler can find the track again. The header shows the track title, or a
     * generic title when the item is missing. Only the track-info entry depends on the item
     * existing; the ringtone, sound and share entries depend only on their feature flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // A missing playlist or an invalid position leaves the menu with no entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CTX_MENU_TRACK_INFO,
                         position,
                         Menu.NONE,
                         R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; a device whose TelephonyManager reports
            // PHONE_TYPE_NONE gets only the notification and alarm entries.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(CTX_MENU_SET_RINGTONE_ID,
                         position,
                         Menu.NONE,
                         R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(CTX_MENU_SET_NOTIFICATION_SOUND_ID,
                         position,
                         Menu.NONE,
                         R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(CTX_MENU_SET_ALARM_SOUND_ID,
                         position,
                         Menu.NONE,
                         R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CTX_MENU_SHARE,
                         position,
                         Menu.NONE,
                         R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;

    /**
     * Set before bindService is called, so a second onStart does not bind again while the
     * connection is still pending. Only onStop clears it.
     */
    private boolean serviceBinding = false;

    private boolean cacheServiceBound;

    /**
     * Before Android 6.0 (API 23, VERSION_CODES.M) writing system settings needs no runtime grant,
     * so the method returns true there. From API 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Assumes a phone unless the telephony service exists and reports PHONE_TYPE_NONE. A missing
     * TelephonyManager therefore counts as having a phone.
     */
    private boolean hasPhoneService() {
        boolean hasTelephoneService = true;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephoneService = false;
            }
        }
        return hasTelephoneService;
    }

    private CacheLoader playlistCache;

    /**
     * Starts as white with reduced alpha; applyThemeColors replaces it with the title color or the
     * toolbar's contrast color.
     */
    private int iconColor = Color.WHITE & TIME_DARK_MASK;

    /**
     * Color for inactive shuffle and repeat indicators. applyThemeColors replaces it with a muted
     * mix of the toolbar background and iconColor, or copies iconColor when there is no toolbar
     * theme.
     */
    private int dimColor = Color.WHITE & TIME_DARK_MASK;

    /**
     * The mask clears one bit of the alpha byte only: 0xFFFFFFFF & 0xDFFFFFFF = 0xDFFFFFFF, which
     * is alpha 223 of 255 with the RGB channels unchanged.
     */
    private static final int TIME_DARK_MASK = 0xDFFFFFFF;

    /**
     * Last swatch color passed to onToolbarSwatchReady; it also becomes the background of the
     * music controls.
     */
    private int toolbarColor;

    /**
     * -1 marks the color as not yet resolved. onCreate fills it from the theme, and the share
     * fallback text passes it to ThemeResolver.getColorName.
     */
    int defaultColor = -1;

    private boolean retainingInstance;

    /**
     * Display rotation recorded in onCreate; it stays -1 if no display was returned.
     */
    private int lastDisplayRotation = -1;

    /**
     * Maps a RingtoneManager type to its localized name for the error toasts in
     * setAsRingtoneOrSound. Any other type throws IllegalArgumentException, so callers pass only
     * the three RingtoneManager constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return ringtoneTypeName;
    }

    /**
     * Handles the return from the system write-settings screen. The result code is not used; the
     * permission state itself is checked. If writing is now allowed, the ringtone request saved
     * before leaving resumes at its storage permission step. Otherwise the saved request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_APP_SETTINGS_WRITE_PERMISSION) {
            if (canWriteSettings()) {
                // Both pending values must still be set; the cancel and negative paths of the
                // dialogs reset them to -1.
                if (pendingRequestCode != -1 && pendingItemPosition != -1) {
                    // Retry the original request
                    requestStoragePermission(pendingRequestCode, pendingItemPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }
        // super still receives every result, including this request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Check for permissions
    private static final int REQUEST_STORAGE_PERMISSION_RINGTONE = 1;

    /**
     * Storage permission request codes 1 to 3 map one-to-one to RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM, both in requestStoragePermission and in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_STORAGE_PERMISSION_NOTIFICATION = 2;

    private static final int REQUEST_STORAGE_PERMISSION_ALARM = 3;

    /**
     * Request code and row position of a ringtone request that is waiting for a permission dialog
     * or the settings screen; -1 in both means nothing is pending. They let the request continue
     * in onActivityResult or onRequestPermissionsResult, neither of which receives a row position.
     */
    private int pendingRequestCode = -1;

    private int pendingItemPosition = -1;

    /**
     * Runs the ringtone action for a row once WRITE_EXTERNAL_STORAGE is held. If the permission is
     * already granted, it acts at once and clears the pending values. If not, it first shows an
     * explanation when the system says one is due, then asks. The pending values stay set for
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int itemPosition) {
        // These are stored before any branch because the dialog callbacks and the permission
        // result read these fields, not the parameters.
        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;
        if (ContextCompat.
                checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.
                    shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public final void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_NEGATIVE:
                                                  pendingRequestCode = -1;
                                                  pendingItemPosition = -1;
                                                  break;
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // The request code comes from the field, which still
                                                  // holds this call's code unless another request
                                                  // replaced it while the dialog was open.
                                                  ActivityCompat.
                                                          requestPermissions(Audio212900.this,
                                                                             new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                             pendingRequestCode);
                                                  break;
                                              // Any button other than positive drops the request,
                                              // the same as negative; showConfirmDialog itself
                                              // builds only those two buttons.
                                              default:
                                                  pendingRequestCode = -1;
                                                  pendingItemPosition = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public final void onCancel(DialogInterface dialog) {
                                          pendingRequestCode = -1;
                                          pendingItemPosition = -1;
                                      }
                                  });
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        } else {
            // The permission is already held, so the action for the code runs now. An unknown code
            // does nothing, but the pending values are still cleared.
            switch (requestCode) {
                case REQUEST_STORAGE_PERMISSION_RINGTONE:
                    setAsRingtoneOrSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
                    setAsRingtoneOrSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_PERMISSION_ALARM:
                    setAsRingtoneOrSound(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument. The cancel
     * listener covers the back key and touches outside the dialog, which fire neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Hands one track to SetRingtoneService after a series of checks, each of which fails with a
     * toast. External storage must be mounted, a playlist must exist and the position must be
     * valid. The track must not be a live stream, and a ringtone additionally needs telephony.
     */
    private void setAsRingtoneOrSound(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.streamType.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getRingtoneTypeName(ringtoneType)),
                                       Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the type travel as extras. The service
                        // is started rather than bound, and onStart registers a receiver for its
                        // set and error broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.bravenix.pml.offlinemp3vol1.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.bravenix.pml.offlinemp3vol1.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.bravenix.pml.offlinemp3vol1.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getRingtoneTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The activity's current playlist. It stays null until onCreate builds it or the manager
     * reports it loaded or expanded. After a service connection it may be the very object the
     * service plays.
     */
    private Playlist playlist;

    /**
     * Reads the saved repeat mode. getString falls back to OFF's name, so whenever preferences are
     * returned, mode is not null and the playlist or service fallbacks below do not run. valueOf
     * throws IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs =
                getSharedPreferences("net.bravenix.pml.offlinemp3vol1.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }
        if (mode == null) {
            // No preference saved
            // Look at the previous playlist to see if we had a mode.
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as loadRepeatMode, using the key PLAYLIST_MODE and defaulting to SEQUENTIAL,
     * with the same valueOf rule for unknown names.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs =
                getSharedPreferences("net.bravenix.pml.offlinemp3vol1.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
        }
        if (mode == null) {
            // No preference saved
            // Look at the previous playlist to see if we had a mode.
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the list scroll index, the playlist's playback state and its current track in this
     * activity's private preferences. refreshTrackList reads listIndex back to scroll the list.
     * The method runs from onPause and just before a manual refresh replaces the playlist.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // Calculate the list position
            int playlistPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) occurs when no row is fully visible, for example in an empty list;
            // 0 is stored instead, so scrollToPosition later gets a non-negative index.
            if (playlistPosition == RecyclerView.NO_POSITION) {
                playlistPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", playlistPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private AudioCacheService cacheService;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view ID. Play, pause and stop become intents to
     * AudioService that use the service's own action strings, and they need a bound service. Prev
     * and next go to the service only when it is playing this playlist. Shuffle and repeat change
     * the saved modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands this activity's playlist to the service, replacing whatever
                    // it held, then starts the current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                                                  this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.TRACK_INDEX", index);
                    // The same player type extra, 0, is sent with the bind intent in onStart.
                    serviceIntent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                                  this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                                  this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // When another playlist or none is in the service, prev and next only move the
                // current index of the local list and redraw it; nothing starts playing.
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                                                  this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                                                  this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved mode, which is what the indicator shows, rather than
                // the playlist's own field.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming each new mode.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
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
     * Handles context menu selections: the group ID picks the action and the item ID is the row
     * position. Groups not listed go to super. Every listed group reports the event as consumed,
     * even when a check stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item ID of -1 cannot be a row position, so such items are left to super.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case CTX_MENU_SET_RINGTONE_ID: {
                    // Ringtone, notification and alarm first make sure the app may write system
                    // settings, then move on to storage permission. The settings screen and the
                    // storage dialog both resume through the pending fields.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_STORAGE_PERMISSION_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_RINGTONE,
                                                           itemId);
                        }
                    }
                    break;
                }
                case CTX_MENU_SET_NOTIFICATION_SOUND_ID: {
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION,
                                                           itemId);
                        }
                    }
                    break;
                }
                case CTX_MENU_SET_ALARM_SOUND_ID: {
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_STORAGE_PERMISSION_ALARM, itemId);
                        } else {
                            requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_ALARM,
                                                           itemId);
                        }
                    }
                    break;
                }
                case CTX_MENU_SHARE: {
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String trackName = buildNowPlayingText(audioItem);
                                if (trackName.length() == 0) {
                                    trackName = getString(R.string.listening_to,
                                                          ThemeResolver.getColorName(this, defaultColor));
                                }
                                // Message based on track and artist (if we have it)
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                            } else {
                                Toast.makeText(this,
                                               R.string.error_could_not_get_selected_item,
                                               Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }
                        // sendIntent stays null when the playlist or the item was missing, and the
                        // toast shown above takes the place of the share chooser.
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                case CTX_MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // The item is parked in pendingTrackItem because showDialog takes no
                            // argument. onPrepareDialog for the progress dialog picks it up and
                            // starts the lookup.
                            pendingTrackItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_ID);
                        }
                    }
                    break;
                }
                case CTX_MENU_DOWNLOAD_AND_PLAY_ID: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Live streams and items that are not downloadable are skipped without a
                        // message. With the cache service bound the download starts directly;
                        // otherwise a DOWNLOAD intent starts the service with the track URI.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLiveStream()) {
                            if (cacheService != null) {
                                // This call differs from the plain download below only in its last
                                // argument, true here and false there, mirroring the AUTOPLAY
                                // extra of the intent path.
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                final Intent intent =
                                        new Intent("net.bravenix.pml.offlinemp3vol1.AudioCache.action.DOWNLOAD", null,
                                                   getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.FROM_URI",
                                                audioItem.uri);
                                intent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CTX_MENU_DOWNLOAD_ID: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                final Intent intent =
                                        new Intent("net.bravenix.pml.offlinemp3vol1.AudioCache.action.DOWNLOAD", null,
                                                   getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.FROM_URI",
                                                audioItem.uri);
                                intent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case CTX_MENU_CACHE_CLEAR_SONG_ID: {
                    // This action needs the bound cache service; unlike download and delete, it
                    // has no intent path.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case CTX_MENU_PLAY_ID: {
                    playTrackAt(itemId);
                    break;
                }
                // Plays the row the same way as the plain play entry.
                case CTX_MENU_PLAY_AND_DOWNLOAD_ID: {
                    playTrackAt(itemId);
                    break;
                }
                case CTX_MENU_PAUSE_ID: {
                    // Pause and stop act only when the row is the service's current track in this
                    // same playlist; otherwise the selection is consumed with no effect.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentItem(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        final Intent serviceIntent =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                case CTX_MENU_STOP_ID: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentItem(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        final Intent serviceIntent =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }
                // Resets saved progress to 0. For the playing track the player also seeks to 0;
                // for any other row only the cache record changes. The list is redrawn only when
                // something changed, and without the cache service only the playing track can
                // change.
                case CTX_MENU_RESET_POSITION_ID: {
                    if (audioService != null && playlist != null) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentItem(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                // Progress is keyed by the track URL from the playlist.
                                cacheService.setProgress(playlist.getUrl(itemId), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUrl(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file for the row, either directly or through a DELETE intent
                // when the cache service is not bound.
                case CTX_MENU_DELETE_ID: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                final Intent intent =
                                        new Intent("net.bravenix.pml.offlinemp3vol1.AudioCache.action.DELETE", null,
                                                   getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.FROM_URI",
                                                audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            // Every listed group ends here and reports the selection as consumed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Title and type reported to the base class for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio212900_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the activities allowed as parent, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Phase of the blink timer: each tick shows the current time when true and hides it when
     * false, then flips the phase.
     */
    private boolean blinkOn = false;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up the controls and the list, restores saved state, then gets a playlist in one of
     * three ways. Expandable track arrays are loaded through the playlist manager. Other arrays
     * are built into a playlist directly. When the manager is already busy, the activity waits for
     * its broadcast. Colors are applied last, with -1 letting the toolbar theme decide.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio212900_activity_title);

        // Inflate the music controls in place of the ViewStub.
        final ViewStub controlsToInflate =
                (ViewStub) findViewById(R.id.music_controls);
        if (controlsToInflate != null) {
            controlsToInflate.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id its own layout gives it.
            controlsToInflate.setInflatedId(View.NO_ID);

            final View controlsView = controlsToInflate.inflate();

            if (controlsView == null) {
                // Could not inflate
                controlsToInflate.setVisibility(View.GONE);
            }
        }

        // A button is fetched only if not already cached; updatePlayPauseButtons does the same
        // lazy lookup later.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev, next, shuffle and repeat are not kept in fields; applyThemeColors and the
        // indicator updates find them again each time.
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not change the RecyclerView's own size, so updates can skip resizing
        // the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = ThemeResolver.getDefaultTextColor(this);
        }

        // Load the previous state
        boolean restoringTrackInfo = false;
        // Restores the info dialog texts, the status text and the refresh flags.
        // restoringTrackInfo becomes true when a lookup was pending or the dialog was open, and it
        // later forces a fresh playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title is written straight to the view because no service has connected yet to
            // supply it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A pending refresh never carries over from a previous instance; only refreshes requested
        // by this instance start playback.
        pendingPlaybackRefresh = false;
        // When the manager is already loading or expanding, no second request is sent; the
        // broadcast it sends when it finishes fills the playlist.
        if (!Audio212900_PlaylistManager.isLoadingOrExpanding(this)) {
            // If the array does not contain URLs, we don't run the background task.
            playlistExpandable =
                    Playlist.isExpandable(this,
                                          R.array.Audio212900_track_types,
                                          R.array.Audio212900_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Saved copies up to one day old (DateUtils.DAY_IN_MILLIS, 86,400,000 ms) are
                // accepted. Restoring track info passes a maxAge of 0 instead.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || restoringTrackInfo) {
                    // Force a refresh if we were showing track info
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // Create playlist from supplied files.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // expandPlaylist uses the same key for the playlist it hands to the manager.
                expander.key = "Audio212900/playlist_689701_547916_212900";
                Playlist.PlaylistExpander tracks = expander.withResources(this,
                                                                      R.array.Audio212900_track_files,
                                                                      R.array.Audio212900_track_titles,
                                                                      R.array.Audio212900_track_descriptions,
                                                                      R.array.Audio212900_track_types);
                // The modes come from preferences, so a rebuilt list keeps the user's shuffle and
                // repeat choice; ownerClassName records this activity's class name.
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = loadShuffleMode();
                tracks.repeatMode = loadRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshTrackList();
            }
        } else {
            // Without saved state the expandable flag was not restored from the bundle, so it is
            // computed here.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                              R.array.Audio212900_track_types,
                                              R.array.Audio212900_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion, not a load, shows the refresh animation. If the menu item does
            // not exist yet, onCreateOptionsMenu starts the animation later.
            if (Audio212900_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Retrieve current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is taken from the default display; the cast assumes WINDOW_SERVICE returns
        // a WindowManager.
        if (display != null) {
            lastDisplayRotation = display.getRotation();
        }

        // -1 means no title color is known yet, so applyThemeColors derives the icon color from
        // the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog inflates its content once and keeps it in
     * trackInfoView. Its OK button and its cancel both clear showingTrackInfo, so a recreated
     * activity neither saves a scroll offset for it nor forces a reload. Cancelling the progress
     * dialog stops the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case TRACK_INFO_PROGRESS_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // When no task is running, cancelling only dismisses the dialog and leaves
                        // pendingTrackItem and the cached dialog as they are.
                        if (metadataTask != null) {
                            // Cancel this task!
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            // removeDialog drops the cached progress dialog, so the next request
                            // builds and prepares a new one.
                            removeDialog(TRACK_INFO_PROGRESS_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the list options and removes what does not apply: share when showShareMenu is
     * false, and refresh when the playlist is not expandable. A refresh animation requested before
     * the menu existed starts here, now that refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running lookup and drops the pending item, so no result reaches a destroyed
     * activity. The blinker is stopped and the service reference dropped; unbinding is left to
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        // The blink would otherwise keep ticking on this activity's views.
        if (indicatorBlinker != null) {
            indicatorBlinker.stop();
        }
        audioService = null;
    }

    /**
     * Handles toolbar and overflow actions. The shuffle entries never mark the event handled, so
     * super also receives them. The repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.refresh:
                // The scroll position is saved first, so refreshTrackList can scroll back to it
                // when the expanded playlist arrives.
                savePlaybackPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                                  this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.share:
                String nowPlayingText = "";
                // If there is audio service playing, use the currently playing track.
                // Otherwise, use the current item in the playlist.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // The service's title is used unless it is empty or the no-track placeholder;
                    // a current stream item adds its URI after a space.
                    String trackTitle = audioService.getTitle();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText =
                                getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isStream()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(currentTrack);
                }
                // When nothing else produced text, the listening_to string is filled with the name
                // of the default text color.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText =
                            getString(R.string.listening_to, ThemeResolver.getColorName(this, defaultColor));
                }
                // Message based on track and artist (if we have it)
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
                // -1 means no current track, and scrolling needs a real index.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            default:
                break;
        }
        // Items not handled above, including the shuffle choices, also go to super.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause, so refreshTrackList can restore it after recreation
     * or a playlist reload.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Texts shown in the info dialog. applyTrackInfo fills them, onSaveInstanceState saves them,
     * and onCreate restores them. A null or empty field hides its heading, divider and text.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Track whose info is being requested. It is saved as a parcelable, so when the managed
     * progress dialog is restored after recreation, onPrepareDialog can start the lookup again.
     */
    AudioItem pendingTrackItem;

    /**
     * A live stream URL for which onPrepareDialog skips the lookup and shows empty info. It is
     * restored from saved state and is volatile, so a write from another thread is seen by the
     * main thread.
     */
    volatile String lastBadHtml;

    /**
     * True while the info dialog is meant to be up. It forces a fresh playlist load on recreation
     * and enables saving the dialog's scroll offset.
     */
    boolean showingTrackInfo;

    /**
     * Runs before each showing of a managed dialog. For the info dialog it fills every section
     * from the trackInfo fields. For the progress dialog it starts the matching lookup for
     * pendingTrackItem: a stream status task for live streams, a file task for assets and a URL
     * task otherwise.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == TRACK_INFO_DIALOG_ID) {
            // The views are filled only while showingTrackInfo is true.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A missing title shows a placeholder instead of hiding the section,
                        // unlike the other fields.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream status and description all follow this pattern.
                    // A non-empty value shows the heading, divider and text. Otherwise all three
                    // are GONE, so no empty heading is left behind.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearView =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // Scroll to the saved position once laid out
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been
                                // measured; ScrollView.scrollTo clamps to the content height it
                                // knows at that moment.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (dialogId == TRACK_INFO_PROGRESS_ID) {
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                // Live streams query stream status instead of file metadata.
                if (trackItem.streamType.isLiveStream()) {
                    // A URL equal to lastBadHtml, or a null URL, skips the network call and shows
                    // the dialog with PlaybackResult.empty(), so only the title and description
                    // are filled.
                    if (isNewBadHtml(trackItem.uri)) {
                        // Get the stream status while the progress dialog is showing
                        pendingTrackItem = trackItem;
                        Audio212900ResultListener listener = new Audio212900ResultListener(this, trackItem);
                        MetadataTask streamTask = new MetadataTask(listener);
                        metadataTask = streamTask;
                        // The task runs in the background, with the stream URI as its single
                        // parameter.
                        streamTask.execute(new String[]{trackItem.uri});
                    } else {
                        // Still on the same URL as the last bad attempt.
                        showTrackInfo(trackItem, PlaybackResult.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    Audio212900TrackInfoCallback listener = new Audio212900TrackInfoCallback(this, trackItem);
                    // Assets are opened here, on the main thread, to obtain a file descriptor for
                    // the task; the playlist folder is prefixed when it is set.
                    if (trackItem.isAsset()) {
                        FileInfoTask fileInfoTask = new FileInfoTask(listener);
                        metadataTask = fileInfoTask;
                        try {
                            String url = trackItem.uri;
                            String folder = playlist.folder;
                            String fileName = url;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3" as it is.
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + url;
                            }
                            // openFd throws IOException for a missing asset, and also for a
                            // compressed one, which leads to the catch path.
                            fileInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // No task runs without a descriptor, so the lookup state is cleared
                            // and neither a cancel nor a recreation refers to it.
                            metadataTask = null;
                            pendingTrackItem = null;
                            // The result is posted rather than shown here, because showing it
                            // removes this same dialog while it is still being prepared.
                            if (handler != null) {
                                handler.post(new Audio212900ShowTrackInfoRunnable(this, trackItem));
                            }
                        }
                    } else {
                        // Extract the metadata from the URL
                        UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
                        metadataTask = urlInfoTask;
                        // Tracks that are not assets read their metadata from the URI in the
                        // background.
                        urlInfoTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // There is no pending item, for example after a cancel cleared it, so a runnable
                // is posted instead of acting inside dialog preparation.
                if (handler != null) {
                    // No track selected
                    handler.post(new Audio212900ToastRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens; an unexpected repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem shuffleModeItem = null;
                Playlist.ShuffleMode currentMode = loadShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleModeItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                MenuItem repeatModeItem = null;
                Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
                switch (currentRepeatMode) {
                    case OFF:
                        repeatModeItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        repeatModeItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        repeatModeItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        repeatModeItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage permission request. On a grant, the action for the stored row runs. An
     * empty grantResults, which the system delivers when the request was interrupted, counts as a
     * denial. The pending values are cleared in every case, including for unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION_RINGTONE: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsRingtoneOrSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_STORAGE_PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsRingtoneOrSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_STORAGE_PERMISSION_ALARM: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setAsRingtoneOrSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                // Some other requestCode
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * Returning to a stopped activity with an expandable list refreshes the ads, then acts on the
     * manager's saved status. EXPANDED triggers a new expansion and SAVED a load that accepts
     * copies up to a day old; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            // Check the status to see what we need to do.
            PlaylistStatus status = Audio212900_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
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

    /**
     * Marks that the instance is being retained across a configuration change; the base class
     * supplies the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the state that onCreate restores, and the keys must match the ones read there. The
     * dialog scroll offset is written only while the info dialog is showing; otherwise the key is
     * missing and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when a lookup is pending; a missing key restores as null.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and registers the three receivers. Each step is guarded, so a repeated
     * onStart without onStop does not double them. The seek bar is refreshed at the end, though it
     * stays disabled until the service connects and plays this playlist.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Update this in case we have changed it in preferences.
        playbackType = PodcastPreferences.getPlaybackType(this);

        // Make sure that we are connected to the audio service.
        if (!serviceBound && !serviceBinding) {
            // The flag is set before the call, so another onStart does not bind again while the
            // connection is still pending.
            serviceBinding = true;
            Intent i = new Intent("net.bravenix.pml.offlinemp3vol1.audio.action.START", null,
                                  this, AudioService.class);
            i.putExtra("net.bravenix.pml.offlinemp3vol1.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type travel with the bind intent.
            bindService(i,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers
        if (audioServiceReceiver == null) {
            // Actions from the audio service, all handled by AudioServiceReceiver, which reacts
            // only while the service plays this playlist.
            IntentFilter intentFilter = new IntentFilter("net.bravenix.pml.offlinemp3vol1.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.bravenix.pml.offlinemp3vol1.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.bravenix.pml.offlinemp3vol1.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.bravenix.pml.offlinemp3vol1.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.bravenix.pml.offlinemp3vol1.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.bravenix.pml.offlinemp3vol1.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.bravenix.pml.offlinemp3vol1.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Results of the playlist manager's load, save, expand and error paths arrive here;
            // the loaded and expanded ones replace the activity's playlist.
            IntentFilter intentFilter = new IntentFilter("net.bravenix.pml.offlinemp3vol1.Audio212900.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.bravenix.pml.offlinemp3vol1.Audio212900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.bravenix.pml.offlinemp3vol1.Audio212900.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.bravenix.pml.offlinemp3vol1.Audio212900.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.bravenix.pml.offlinemp3vol1.Audio212900.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // On a first start this runs before any connection and only disables the bar; the
        // connection callback refreshes it again.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache cleanup, unbinds the player and unregisters the receivers. The title and seek bar
     * references are dropped, so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio212900_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheCleanupTask != null) {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }
        // Only a requested binding, connected or not yet, is unbound. Unbinding a connection never
        // bound throws.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh action and clears any request to start it later.
        stopRefreshAnimation();
    }

    /**
     * Receives a color taken from the toolbar. -1 means there is none, so the controls background
     * stays as it was, while the icons are still recolored with titleColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // Set the swatch color as the music controls background
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds share text for a track. With a title, it appends a parenthesized, comma-separated
     * list of the non-empty artist, album and year, in that order, then the URI for streams.
     * Without a title it uses the URI, and with neither it is empty. The result always goes
     * through the listening_to format. Example: title "Song", artist "Band", no album and year
     * "1999" give "Song (Band, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText;
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                nowPlayingText = trackTitle;
                String trackArtists = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasTrackArtists = (
                        trackArtists != null &&
                                trackArtists.length() > 0);
                boolean hasTrackAlbum = (
                        trackAlbum != null &&
                                trackAlbum.length() > 0);
                boolean hasTrackYear = (
                        trackYear != null &&
                                trackYear.length() > 0);
                if (hasTrackArtists || hasTrackAlbum || hasTrackYear) {
                    String text = trackTitle + " (";
                    if (hasTrackArtists) {
                        text += trackArtists;
                        if (hasTrackAlbum) {
                            text += ", " + trackAlbum;
                        }
                        if (hasTrackYear) {
                            text += ", " + trackYear;
                        }
                    } else if (hasTrackAlbum) {
                        text += trackAlbum;
                        if (hasTrackYear) {
                            text += ", " + trackYear;
                        }
                    } else if (hasTrackYear) {
                        text += trackYear;
                    }
                    nowPlayingText = text + ")";
                }
                // Streams append their URI after a space, so the text carries both the title part
                // and the address.
                if (item.isStream()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // An untitled track falls back to its URI alone, so a stream's URI is not added
                // twice.
                String trackUri = item.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    nowPlayingText = item.uri;
                } else {
                    nowPlayingText = "";
                }
            }
        } else {
            nowPlayingText = "";
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * True for any non-null URL that differs from lastBadHtml. A null URL counts as not new, so
     * onPrepareDialog shows empty info without a lookup.
     */
    boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Feature switches for the context menu and the share action. All of them default to true, and
     * nothing in this class assigns them again.
     */
    private boolean alarmSoundEnabled = true;

    private boolean notificationSoundEnabled = true;

    private boolean ringtoneEnabled = true;

    private boolean shareEnabled = true;

    private boolean showShareMenu = true;

    /**
     * Recolors the control icons and texts. iconColor becomes titleColor when one is given;
     * otherwise it becomes the contrast color of the toolbar theme background, or stays unchanged.
     * dimColor is a muted mix of that background and iconColor when the theme exists, else equal
     * to iconColor. Shuffle and repeat start out dim here, and their indicator updates brighten
     * them by mode.
     */
    private void applyThemeColors(int titleColor) {
        if (titleColor == -1) {
            // Try to get the real theme color
            int toolbarThemeResId =
                    ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // 0 is never a valid resource ID, so 0 means no toolbar theme could be found and
            // iconColor keeps its current value.
            if (toolbarThemeResId != 0) {
                iconColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeBackgroundColor(this, toolbarThemeResId));
            }
        } else {
            iconColor = titleColor;
        }
        // Figure out dim colors
        dimColor = iconColor;
        int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            dimColor = ThemeUtils.getMutedColor(ThemeUtils.getThemeBackgroundColor(this, toolbarThemeResId), iconColor);
        }

        ImageView playView =
                (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(iconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(iconColor);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Blinks the current time while playback is paused. A Paused state broadcast, a new connection
     * in the paused state or a loaded playlist that is paused starts it. Playing, Stopped,
     * Preparing and onDestroy stop it. Every caller except onDestroy then makes the text visible,
     * because the timer may stop in its hidden phase.
     */
    private BlinkTimer indicatorBlinker =
            new BlinkTimer(new Runnable() {
                @Override
                public final void run() {
                    // Does nothing until setTimeCurrent has found the view.
                    if (timeCurrentView != null) {
                        if (blinkOn) {
                            timeCurrentView.setVisibility(View.VISIBLE);
                        } else {
                            timeCurrentView.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn;
                    }
                }
            });

    // Updates the seek bar and the current time every second while playing.
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // -1 is the service's value for no position; the text then shows 0:00.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    // Posts itself again only while playing, so pausing or stopping ends the loop
                    // after the current tick; updateSeekBar starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Updates the controls from AudioService broadcasts, but only while the service's playlist is
     * this activity's; events for another playlist are dropped entirely. After a state change the
     * whole list is redrawn, so the rows can reflect the new playback state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Make sure this is the one we're playing
            if (isPlayingPlaylist()) {
                if ("net.bravenix.pml.offlinemp3vol1.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateString =
                            intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.extra.STATE");
                    // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                    final AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (indicatorBlinker != null && timeCurrentView != null) {
                                indicatorBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Stopped:
                            // Looked up again here because onStop clears the field and this state
                            // can arrive before updateSeekBar runs again.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            updatePlayPauseButtons(false);
                            if (indicatorBlinker != null && timeCurrentView != null) {
                                indicatorBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // Stopping blanks the title unless it already shows the no-track
                            // placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Paused:
                            updateSeekBar();
                            updatePlayPauseButtons(false);
                            if (indicatorBlinker != null) {
                                indicatorBlinker.start();
                            }
                            break;
                        case Preparing:
                            // Preparing shows the new title and the pause button immediately, with
                            // the progress reset, before the track reports any position.
                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (indicatorBlinker != null && timeCurrentView != null) {
                                indicatorBlinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // Show no progress
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        default:
                            break;
                    }
                    // Let the recyclerview know about the change
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.bravenix.pml.offlinemp3vol1.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("net.bravenix.pml.offlinemp3vol1.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(TimeFormatter.format(seekPosition));
                    }
                } else if ("net.bravenix.pml.offlinemp3vol1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText =
                            intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the placeholder. Non-empty text is blanked while the
                    // service is stopped and the title shows something other than the placeholder.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("net.bravenix.pml.offlinemp3vol1.broadcast.ERROR".equals(action)) {
                    String errorMessage =
                            intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    private boolean startProgressWhenReady;

    /**
     * Applies the results of the playlist manager's background work. A loaded or expanded playlist
     * replaces the activity's list, takes the saved modes and is pushed to the service. A failed
     * load asks for an expansion instead. An expansion error only stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Called when receiving a broadcast.
         *
         * @param context The context of the receiver.
         * @param intent  The received intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.bravenix.pml.offlinemp3vol1.Audio212900.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: true when the service
                // has no playlist or one equal to the old list. It does not check whether audio is
                // actually playing.
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedList = Audio212900_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    // Playlist was loaded
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist can already hand the list to the service; the wasPlaying
                    // step below sets it again with startPosition 0.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // A freshly loaded list is written straight back through the manager, which
                    // becomes its current playlist.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (indicatorBlinker != null) {
                                indicatorBlinker.start();
                            }
                        }
                    }
                }
            } else if ("net.bravenix.pml.offlinemp3vol1.Audio212900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist needs to be created
                expandPlaylist();
            } else if ("net.bravenix.pml.offlinemp3vol1.Audio212900.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist expandedList = Audio212900_PlaylistManager.getCurrentPlaylist();
                if (expandedList != null) {
                    playlist = expandedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("net.bravenix.pml.offlinemp3vol1.Audio212900.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing.
            } else if ("net.bravenix.pml.offlinemp3vol1.Audio212900.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has a reaction; valueOf throws for a status name that
                // PlaylistStatus does not define.
                String statusString = intent.getStringExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Created with the activity on the main thread, so runnables posted to it run on that thread
     * and may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheCleanupTask cacheCleanupTask;

    /**
     * Forgets the finished lookup and its item, so that neither a cancel nor a restore after
     * recreation acts on it again.
     */
    void clearPendingTrackInfo() {
        metadataTask = null;
        pendingTrackItem = null;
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
        removeDialog(TRACK_INFO_DIALOG_ID);
    }

    /**
     * Finishes a lookup. The task and item are cleared immediately. Then, in a posted runnable,
     * the progress dialog is removed, the result is copied into the info fields, the scroll offset
     * is reset and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem trackItem,
                               final PlaybackResult playbackResult) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(TRACK_INFO_PROGRESS_ID);
                    applyTrackInfo(trackItem, playbackResult);
                    // Fresh info always opens at the top of the scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                }
            });
        }
    }

    /**
     * With stream status data, the title gains the current song after a blank line, and the status
     * field lists online state, listeners, peak, maximum and bitrate on separate lines. Without
     * it, only the title and the description are set. Artist, album and year are always cleared,
     * so their sections stay hidden.
     */
    private void applyTrackInfo(AudioItem trackItem, PlaybackResult playbackResult) {
        if (playbackResult != null && playbackResult != PlaybackResult.empty()) {
            // The platform line separator, which is "\n" on Android.
            String lineSeparator = System.getProperty("line.separator");
            if (playbackResult.getSongTitle().length() > 0) {
                trackInfoTitle =
                        trackItem.title +
                        lineSeparator +
                        lineSeparator +
                        playbackResult.getSongTitle();
            } else {
                trackInfoTitle = trackItem.title;
            }
            String statusMessage =
                    playbackResult.online != 0 ? getString(R.string.metadata_status_online)
                                                     : getString(R.string.metadata_status_offline);
            trackInfoShoutcast = statusMessage +
                    lineSeparator +
                    getString(R.string.metadata_current_listeners,
                              playbackResult.currentListeners,
                              playbackResult.uniqueListeners) +
                    lineSeparator +
                    getString(R.string.metadata_peak_listeners,
                              playbackResult.peakListeners) +
                    lineSeparator +
                    getString(R.string.metadata_max_listeners,
                              playbackResult.maxListeners) +
                    lineSeparator +
                    getString(R.string.metadata_bitrate,
                              playbackResult.bitrate);
        } else {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * Hands a newly loaded or expanded playlist to the service. With no service playlist, the new
     * one is simply handed over. If the service playlist matches the activity's, only the playback
     * state is copied before the handover. A different playlist altogether leaves the service
     * untouched. Otherwise the new list's current index moves to the playing track, found by item
     * and then by URI.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Make sure we match the currently playing track
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service list's own index is used only if its item is the one the service
                    // reports as current; otherwise the service's current item is searched for in
                    // the new list.
                    if (newIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem audioItemToPlay = audioService.getCurrentItem();
                        if (audioItemToPlay != null) {
                            newIndex = newPlaylist.indexOf(audioItemToPlay);
                            if (newIndex == -1) {
                                // Try matching on the track URI
                                newIndex = newPlaylist.indexOfUri(audioItemToPlay.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // -1, or any index outside the new list, leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies a shuffle mode to both playlists, the indicator and the preferences, then shows a
     * toast when a message is given. When the two lists share one object, or the service list
     * already has the same order, the service list is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Update what we have
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Make sure the service is up to date
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update indicator
        updateShuffleIndicator(mode);

        // Save the mode for the next time it is used
        SharedPreferences prefs =
                getSharedPreferences("net.bravenix.pml.offlinemp3vol1.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Toast to let them know.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One Toast is reused for all mode messages, with only its text changed each time.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sequential shows the shuffle icon in the dim color. Shuffle keeps the current icon and
     * switches it to the full icon color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton imageButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat reaches the service through its setRepeatMode call rather than
     * through the service's playlist object.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Update what we have
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update indicator
        updateRepeatIndicator(mode);

        // Save the mode for the next time it is used
        SharedPreferences prefs =
                getSharedPreferences("net.bravenix.pml.offlinemp3vol1.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Toast to let them know.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon in full color, and
     * ALL_TRACKS the repeat icon in full color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView imageView =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Asks the user to allow writing system settings, which from API 23 can only be granted on a
     * system screen. A positive answer opens that screen for this package, and onActivityResult
     * continues with the pending request. Negative, any other button or a cancel drops it.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemPosition) {
        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                          new DialogInterface.OnClickListener() {
                              @Override
                              public final void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_NEGATIVE:
                                          pendingRequestCode = -1;
                                          pendingItemPosition = -1;
                                          break;
                                      case DialogInterface.BUTTON_POSITIVE:
                                          Intent intent =
                                                  new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          // The package URI makes the settings screen open
                                          // directly on this app's entry.
                                          intent.setData(Uri.parse("package:net.bravenix.pml.offlinemp3vol1"));
                                          startActivityForResult(intent, REQUEST_APP_SETTINGS_WRITE_PERMISSION);
                                          break;
                                      default:
                                          pendingRequestCode = -1;
                                          pendingItemPosition = -1;
                                          break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener() {
                              @Override
                              public final void onCancel(DialogInterface dialog) {
                                  pendingRequestCode = -1;
                                  pendingItemPosition = -1;
                              }
                          });
    }

    /**
     * Finds the view on first use and caches it; if the view is missing, the update is skipped.
     */
    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * True when Playlist.isExpandable reported the track arrays as expandable. It drives loading
     * in onCreate, reloading in onRestart and saving in onStop, and it is saved across recreation.
     */
    private boolean playlistExpandable;

    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and still
     * used by the placeholder comparisons.
     */
    private void setTrackTitle(String playbackText) {
        statusText = playbackText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(playbackText);
        }
    }

    /**
     * Makes index current in the local list. If the adapter has an item there and the service is
     * available, it hands the list to the service and starts that track. If the service is not yet
     * bound, it binds with the play intent; otherwise it refreshes the seek bar immediately.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The adapter's item decides whether anything plays; a missing adapter or a null item
        // leaves only the local index changed.
        final AudioItem currentItem = adapter != null ? adapter.getItem(index) : null;
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            final Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                                                this, audioService.getClass());
            serviceIntent.putExtra("net.bravenix.pml.offlinemp3vol1.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Dropping the cached title view makes the next updateSeekBar set the title from the
            // service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent,
                            playerConnection,
                            Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Shows pause while playing and play otherwise. Playing counts only when the service is
     * playing this activity's playlist, so playback of another list still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = false;
        if (playing) {
            isPlaying = isPlayingPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the seek bar again. When the service plays this playlist, the bar is enabled and
     * given its max, position, both times and, if none is cached, the title. The one-second
     * updater restarts while playing, and a listener is installed that seeks only on user drags.
     * For any other playlist, or without a service, the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    // Max and progress use the service's position units, the same values passed to
                    // TimeFormatter and to seekTo.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Programmatic setProgress calls arrive with fromUser false and are
                        // ignored, so the updater never triggers a seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows the current playlist. It creates the adapter on first use and later swaps the playlist
     * into it, then scrolls to the index saved by savePlaybackPosition. A pending refresh plays
     * track 0 when the service is stopped, or paused on another playlist.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                                                             R.layout.audio_list_row_audio212900));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingPlaybackRefresh && playlist != null && audioService != null) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused while holding
                // another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrackAt(0);
                }
                pendingPlaybackRefresh = false;
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist file, passing maxAge in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.bravenix.pml.offlinemp3vol1.Audio212900.PlaylistManager.action.LOAD", null, this,
                                   Audio212900_PlaylistManager.class);
        intent.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.FILENAME", "Audio212900_playlist.json");
        intent.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds a playlist with the shared key and the saved modes, parks it in the manager, then
     * starts the manager on the track resource arrays with saving requested afterwards. The
     * refresh animation runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.bravenix.pml.offlinemp3vol1.Audio212900.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio212900_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio212900/playlist_689701_547916_212900";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The manager's current playlist is set through a static call before the intent goes out.
        Audio212900_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio212900_track_files);
        intent.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio212900_track_titles);
        intent.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio212900_track_descriptions);
        intent.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio212900_track_types);
        intent.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.FILENAME", "Audio212900_playlist.json");
        intent.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Parks the activity's playlist in the manager as its current playlist and asks the manager to
     * write the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.bravenix.pml.offlinemp3vol1.Audio212900.PlaylistManager.action.SAVE", null, this,
                                   Audio212900_PlaylistManager.class);
        intent.putExtra("net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.FILENAME", "Audio212900_playlist.json");
        Audio212900_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Starts the refresh animation now, or as soon as the menu item exists.
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            // startProgressWhenReady is saved across recreation, so an animation request made
            // before the menu existed survives a rotation.
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the flag also cancels a start that was still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * True only with the cache service bound, a non-empty URI and an existing file at the cache
     * path. File.exists touches storage, and the cleanup task calls this off the main thread.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * True when the service holds the same playlist as this activity, whether or not audio is
     * playing; most updates from the service are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Brings the cache state of every track in line with the files and the player.
    final class CacheCleanupTask extends AsyncTask {
        /**
         * Walks every track in the background. Downloaded flags are cleared where caching is off
         * or the file is gone. Queued tracks start downloading when downloads are allowed. Tracks
         * in PLAYING or STREAMING that are not current in the service go back to STOPPED, and the
         * service's current track gets PLAYING, STREAMING or PAUSED. Without the player only the
         * downloaded flags are checked.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (playlist != null && cacheService != null) {
                boolean storageAvailable = CachePolicy.isCachingEnabled();
                boolean downloadAllowed = CachePolicy.isDownloadQueued();
                if (audioService != null) {
                    boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // The current item comes from the service only when it is playing this list;
                    // otherwise AudioItem.empty() is what each track is compared with.
                    AudioItem currentItem = isServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // isCancelled is checked on every step, so the cancel in onStop ends the loop
                    // early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSame(currentItem);
                            if (cacheService.isTracked(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // Example: a record marked downloaded whose file was removed fails
                                // isCachedFileAvailable and is unmarked; with caching disabled,
                                // every downloaded record is unmarked.
                                if (cacheItem.downloaded && !(storageAvailable && isCachedFileAvailable(uri))) {
                                    cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.streamType.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrentItem)) {
                                    // A track left in PLAYING or STREAMING that the service is not
                                    // currently playing from this list goes back to STOPPED.
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // This update runs whether or not the cache already tracks the URI.
                            if (isServicePlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    // A paused player sets PAUSED; a stopped player leaves the
                                    // state as set above.
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isTracked(uri) && cacheService.getItem(uri).downloaded
                                    && !(storageAvailable && isCachedFileAvailable(uri))) {
                                cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // The Boolean goes to onPostExecute, which redraws the list only when it is true and
            // the task was not cancelled.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The raw AsyncTask type delivers the result as an Object, so it is cast back to the
            // Boolean that doInBackground returned.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
