/*
 * Shows one playlist in a RecyclerView and controls playback through a bound AudioService.
 * Playback commands are sent by starting that service with action intents. An expandable playlist
 * is loaded or expanded by Audio212904_PlaylistManager, which hands the result back through a
 * static slot and a broadcast; PlaylistManagerReceiver installs the list and passes it to the
 * service through syncServicePlaylist. AudioServiceReceiver updates the play bar only while the
 * service holds this activity's playlist. Shuffle and repeat modes are stored in shared
 * preferences and applied to both the activity's and the service's playlist. Context-menu actions
 * cover sounds, sharing, track info and downloads; setting a sound first runs a write-settings and
 * then a storage permission step.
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
 * Plays the tracks of this activity's playlist through the audio service.
 */
public class Audio212904 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ItemContextMenuListener
{

    //
    // Constants
    //

    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * Keys in the activity's private preferences (getPreferences). savePlaylistPosition writes all
     * three: the first fully visible row, the playlist's playback state name and its current
     * index. refreshList reads back only PREF_LIST_INDEX, to restore the scroll position.
     */
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * Sent as the maximum age to the playlist manager's load action, both from onCreate and from
     * onRestart. onCreate sends 0 instead while a track info dialog is showing or a lookup is
     * being restored.
     */
    private static final long PLAYLIST_AGE_LIMIT = DateUtils.DAY_IN_MILLIS;
    /**
     * Given to AudioCacheService.switchCache as soon as the cache connection is made, so that
     * cache lookups from this activity use this file.
     */
    private static final String CACHE_FILE_NAME = "Audio212904_cache.dat";
    /**
     * Every LOAD, SAVE and EXPAND intent sends this name under PLAYLIST_EXTRA_FILENAME, so the
     * playlist manager reads and writes one file for this activity.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio212904_playlist.json";
    private static final String PLAYLIST_EXTRA_FILENAME = "net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.FILENAME";
    /**
     * Ids of the managed dialogs. DIALOG_GETTING_TRACKINFO is a progress dialog, and preparing it
     * starts the lookup; DIALOG_TRACKINFO shows the result once showTrackInfo has filled the
     * trackInfo* fields.
     */
    static final int DIALOG_TRACKINFO = 2;
    static final int DIALOG_GETTING_TRACKINFO = 3;
    /**
     * Passed to startActivityForResult when the system write-settings screen is opened.
     * onActivityResult matches on it to resume the pending sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    //
    // Fields
    //

    /**
     * Stores the parent class checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean firstLaunch = true;

    /**
     * Set by onToolbarSwatchReady when a real swatch colour arrives, and used as the background of
     * the music controls bar.
     */
    private int toolbarColor;

    /**
     * UI element that displays the track's title and progress text.
     */
    private TextView titleView;

    /**
     * UI element that displays the current progress value.
     */
    private TextView currentTimeView;

    /**
     * UI element that displays the total duration.
     */
    private TextView totalTimeView;

    /**
     * UI element that allows the user to manually skip to a different position in the track.
     */
    private SeekBar seekBar;

    /**
     * UI element that, when selected, starts/resumes playback.
     */
    private ImageButton playButton;

    /**
     * UI element that, when selected, pauses playback.
     */
    private ImageButton pauseButton;

    /**
     * Filled only by onServiceConnected and cleared in onDestroy. Any caller may run before
     * binding completes, so each use checks it for null first.
     */
    private AudioService audioService;

    /**
     * The list this activity displays. On connect it can be swapped for the service's equal
     * instance, and a playlist-manager broadcast can replace it with a loaded or expanded list.
     */
    private Playlist playlist;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlaybackType playbackType = PlaybackType.STREAM;

    /**
     * bindRequested is set when bindService is called and serviceBound once the connection
     * arrives. onStart binds only when both are false. onStop unbinds when either is set, so a
     * bind that is still connecting is released as well.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs on the main thread once binding completes. It takes the service instance from the
        // binder, brings the seek bar and buttons in line with the service, then reconciles the
        // two playlists.
        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            // Bound to the audio service; get its instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Sync UI with service state
            updateSeekBar();
            // A service that is already paused stops the blinking of the current-time text at
            // once, as the Paused broadcast does.
            AudioService.PlaybackState currentState = audioService.getPlaybackState();
            if ( currentState == AudioService.PlaybackState.Paused )
            {
                if ( blinkTimer != null )
                {
                    blinkTimer.stop();
                }
            }

            // When binding to audio service, keep the playlist that the service has if it is the same
            // as the playlist this activity uses to display its list.
            if ( playlist != null && audioService != null )
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist == null || servicePlaylist.size() == 0 )
                {
                    audioService.setPlaylist( playlist );
                    // Starting position 0 and auto-resume off, so the next play command starts the
                    // chosen track from its beginning.
                    audioService.startPosition = 0;
                    audioService.setAutoResume( false );
                }
                else if ( playlist.isSamePlaylist( servicePlaylist ) )
                {
                    // Sharing the service's object means index and state changes made by the
                    // service show up in this list without copying. The adapter is repointed to
                    // that object so the rows draw from it too.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume( false );

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.setPlaylist( servicePlaylist );
                    }
                }
                // A pending auto-play starts track 0 once a service is available and is cleared
                // right away, so it fires only once. refreshList consumes the same flag when the
                // list arrives after the service.
                if ( autoPlayPending )
                {
                    playTrackAt( 0 );
                    autoPlayPending = false;
                }
            }
            // The modes come from preferences, so the buttons match what the user last chose even
            // when the service's list differs.
            updateShuffleButton( getShuffleMode() );
            updateRepeatButton( getRepeatMode() );
        }

        @Override
        public void onServiceDisconnected( ComponentName arg0 )
        {
            // Only serviceBound is cleared here. bindRequested stays set, so onStart does not
            // issue a second bind while the system reconnects, and onStop still calls
            // unbindService.
            serviceBound = false;
        }
    };

    private boolean cacheBound = false;

    /**
     * Connection to AudioCacheService. On connect it stores the instance and points the service at
     * this activity's cache file. On disconnect it clears the bound flag and the loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected( ComponentName className, IBinder service )
        {
            // Bound to the cache service; get its instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.switchCache( CACHE_FILE_NAME );
        }

        @Override
        public void onServiceDisconnected( ComponentName arg0 )
        {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    private CacheLoader cacheLoader;

    /**
     * Created on the main thread while the activity is constructed. Runnables posted from lookup
     * callbacks therefore touch dialogs and views on the UI thread.
     */
    private final Handler handler = new Handler();

    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Feature switches for the context menu and toolbar. Each sound or share entry is added only
     * when its flag is set. shareActionEnabled pins the share item to the toolbar; when it is off,
     * the share item is removed.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Defaults used until applyToolbarTheme recomputes them. Transport buttons and text take
     * activeColor; shuffle and repeat indicators take inactiveColor while their mode is off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * The stored REPEAT_MODE name is the source of truth, with OFF as the default when nothing is
     * stored. The later fallbacks to the playlist, then the service, then OFF run only when value
     * is still null. A stored name that is not an enum constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode value = null;
        // The same preference file and key that setRepeatMode writes, so a choice made there is
        // read back here.
        SharedPreferences prefs = getSharedPreferences( "net.bravenix.pml.offlinemp3vol1.AudioActivity", Context.MODE_PRIVATE );
        if ( prefs != null )
        {
            String repeatMode = prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
            value = Playlist.RepeatMode.valueOf( repeatMode );
        }
        if ( value == null )
        {
            if ( playlist != null )
            {
                value = playlist.repeatMode;
            }
            else if ( audioService != null )
            {
                value = audioService.getRepeatMode();
            }
            else
            {
                value = Playlist.RepeatMode.OFF;
            }
        }
        return value;
    }

    /**
     * Same pattern as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
     * An unknown stored name throws from valueOf.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode value = null;
        SharedPreferences prefs = getSharedPreferences( "net.bravenix.pml.offlinemp3vol1.AudioActivity", Context.MODE_PRIVATE );
        if ( prefs != null )
        {
            String shuffleMode = prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
            value = Playlist.ShuffleMode.valueOf( shuffleMode );
        }
        if ( value == null )
        {
            if ( playlist != null )
            {
                value = playlist.shuffleMode;
            }
            else if ( audioService != null )
            {
                value = audioService.getShuffleMode();
            }
            else
            {
                value = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return value;
    }

    /**
     * -1 means not yet resolved. onCreate fills it from the theme once. The share actions turn it
     * into a colour name for fallback text.
     */
    int defaultTextColor = -1;

    /**
     * Tells whether the audio service is playing this activity's playlist.
     */
    private boolean isPlaylistPlaying()
    {
        // Compares with isSamePlaylist rather than by identity. It is true whenever the service
        // holds an equal list, even if playback is paused or stopped; it is false when the service
        // is unbound.
        return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller says playback is
     * running and the service holds this list. For example, if another activity's list is playing,
     * this screen still shows play. The buttons are looked up lazily because callers can run
     * before onCreate has cached them.
     */
    private void updatePlayPauseButtons( boolean playing )
    {
        boolean playPlaylist = playing && isPlaylistPlaying();

        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            if ( playPlaylist )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            if ( playPlaylist )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Set in onCreate. refreshList, savePlaylistPosition and the go-to-current menu use
     * layoutManager to scroll or to read the first visible row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * playlistExpandable sends loading through the playlist manager. needRefreshAction keeps the
     * refresh menu item. refreshSpinning holds a request to show refresh progress made before the
     * menu item existed. All three are saved and restored across recreation.
     */
    private boolean playlistExpandable = false;
    private boolean autoPlayPending = false;
    private boolean needRefreshAction = false;
    private boolean refreshSpinning = false;
    private boolean retainingInstance = false;
    private MenuItem refreshMenuItem;
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio212904_activity_title );
    }
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }
    /**
     * Delegates to the shared static checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    /**
     * Every broadcast is ignored unless the service holds this activity's list. This keeps another
     * playlist's playback from changing this play bar. Within that check, each action is matched
     * by its full name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            // Update UI only if this playback is for the currently active playlist.
            if ( isPlaylistPlaying() )
            {
                if ( "net.bravenix.pml.offlinemp3vol1.broadcast.STATE_CHANGED".equals( action ) )
                {
                    String stateName = intent.getStringExtra( "net.bravenix.pml.offlinemp3vol1.extra.STATE" );
                    // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateName );
                    switch ( state )
                    {
                        // A new track is starting: show its title, show the pause button, start
                        // blinking the time, and reset the bar and time text to zero until
                        // position broadcasts arrive.
                        case Preparing:
                        {
                            if ( audioService != null )
                            {
                                setTitleText( audioService.getTitle() );
                            }
                            updatePlayPauseButtons( true );
                            if ( blinkTimer != null && currentTimeView != null )
                            {
                                blinkTimer.start();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }
                            if ( seekBar != null )
                            {
                                seekBar.setProgress( 0 );
                            }
                            setCurrentTimeText( "0:00" );
                            break;
                        }

                        // updateSeekBar reads the duration and position and, while playing,
                        // schedules progressUpdater to tick once a second.
                        case Playing:
                        {
                            updateSeekBar();
                            updatePlayPauseButtons( true );
                            if ( blinkTimer != null && currentTimeView != null )
                            {
                                blinkTimer.start();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }
                            break;
                        }
                        // updateSeekBar leaves the bar at the paused position, and the play button
                        // returns. Stopping the blink timer stops the time text from toggling.
                        case Paused:
                        {
                            updateSeekBar();
                            updatePlayPauseButtons( false );
                            if ( blinkTimer != null )
                            {
                                blinkTimer.stop();
                            }
                            break;
                        }
                        // The bar is looked up again if onStop cleared it. Position and time go
                        // back to zero. The title is blanked unless it already shows the no-track
                        // message, which is kept.
                        case Stopped:
                        {
                            // Reset the play bar.
                            if ( seekBar == null )
                            {
                                seekBar = (SeekBar) findViewById( R.id.seekbar );
                            }
                            if ( seekBar != null )
                            {
                                seekBar.setProgress( 0 );
                            }
                            setCurrentTimeText( "0:00" );
                            updatePlayPauseButtons( false );

                            if ( blinkTimer != null && currentTimeView != null )
                            {
                                blinkTimer.start();
                                currentTimeView.setVisibility( View.VISIBLE );
                            }

                            // statusText holds the last text passed to setTitleText, so it can be
                            // compared with the no-track string without reading the view.
                            if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                            {
                                setTitleText( "" );
                            }
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                    // Redraws every row after a state change so the per-track state shown in the
                    // list follows the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ( "net.bravenix.pml.offlinemp3vol1.broadcast.POSITION_CHANGED".equals( action ) )
                {
                    if ( seekBar != null )
                    {
                        int pos = intent.getIntExtra( "net.bravenix.pml.offlinemp3vol1.extra.SEEK_POSITION", 0 );
                        seekBar.setProgress( pos );
                        setCurrentTimeText( TimeFormatter.format( pos ) );
                    }
                }
                else if ( "net.bravenix.pml.offlinemp3vol1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
                {
                    String nowPlayingText = intent.getStringExtra( "net.bravenix.pml.offlinemp3vol1.extra.NOW_PLAYING_TEXT" );
                    if ( nowPlayingText == null || nowPlayingText.length() == 0 )
                    {
                        nowPlayingText = getString( R.string.no_track );
                    }
                    else
                    {
                        if ( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped )
                        {
                            if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                            {
                                // Blank the play bar text while playback is stopped.
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTitleText( nowPlayingText );
                }
                else if ( "net.bravenix.pml.offlinemp3vol1.broadcast.TRACK_CHANGED".equals( action ) )
                {
                    // Nothing to update.
                }
                else if ( "net.bravenix.pml.offlinemp3vol1.broadcast.ERROR".equals( action ) )
                {
                    String errorMessage = intent.getStringExtra( "net.bravenix.pml.offlinemp3vol1.extra.ERROR_MESSAGE" );
                    if ( errorMessage != null )
                    {
                        setTitleText( errorMessage );
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    /**
     * Registered in onStart and unregistered in onStop. Both SetRingtoneService outcomes are
     * recognised, and neither changes the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "net.bravenix.pml.offlinemp3vol1.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
                // Ringtone set
            }
            else if ( "net.bravenix.pml.offlinemp3vol1.SetRingtoneService.ERROR".equals( action ) )
            {
                // Error setting ringtone
            }
        }

    }

    /**
     * Receives the playlist manager's results. The manager puts the resulting playlist in a static
     * slot read by getLastPlaylist, and the broadcast only says which action finished.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "net.bravenix.pml.offlinemp3vol1.Audio212904.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Worked out before playlist is replaced, against the old list. It is true when
                // the service is unbound, holds no playlist, or holds one equal to the old list.
                // It is false only when the service holds a different list, which is then left
                // untouched below.
                boolean samePlaylist = !( audioService == null || (
                    audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist( playlist ) ) );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The list the manager last stored. It is null when nothing was stored, and in
                // that case the broadcast changes nothing.
                Playlist newPlaylist = Audio212904_PlaylistManager.getLastPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    // A saved file can carry older modes, so the modes from preferences are put on
                    // the loaded list before anything else sees it.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Done before the list is shown, so the service keeps its current track and
                    // state, and the rows draw with the service's current index.
                    syncServicePlaylist( playlist );

                    refreshList();

                    updateShuffleButton( getShuffleMode() );
                    updateRepeatButton( getRepeatMode() );

                    // Writes the freshly loaded list back through the manager, with the mode
                    // changes above included.
                    savePlaylist();

                    // When the service held the old version of this list, it is given the new
                    // object directly and restarts from position 0 on its next play.
                    if ( samePlaylist )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }

                    // The play bar is brought in line with the new list. A service that is already
                    // paused stops the blink timer, as it does on connect.
                    updateSeekBar();
                    if ( audioService != null && isPlaylistPlaying() )
                    {
                        AudioService.PlaybackState currentState = audioService.getPlaybackState();
                        if ( currentState == AudioService.PlaybackState.Paused )
                        {
                            if ( blinkTimer != null )
                            {
                                blinkTimer.stop();
                            }
                        }
                    }
                }
            }
            else if ( "net.bravenix.pml.offlinemp3vol1.Audio212904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // No usable saved list, so the list is rebuilt from the resource arrays. The
                // manager answers later with PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ( "net.bravenix.pml.offlinemp3vol1.Audio212904.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                boolean samePlaylist = !( audioService == null || (
                    audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist( playlist ) ) );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio212904_PlaylistManager.getLastPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist( playlist );

                    refreshList();

                    updateShuffleButton( getShuffleMode() );
                    updateRepeatButton( getRepeatMode() );

                    if ( samePlaylist )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshMenu();
            }
            else if ( "net.bravenix.pml.offlinemp3vol1.Audio212904.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
                // Nothing to update.
            }
            else if ( "net.bravenix.pml.offlinemp3vol1.Audio212904.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                // The failure kind arrives as a PlaylistStatus name. Only ERROR_EXPANDING stops
                // the refresh progress; other statuses and a missing extra change nothing. An
                // unknown name makes valueOf throw.
                String statusName = intent.getStringExtra( "net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.STATUS" );
                if ( statusName != null )
                {
                    PlaylistStatus status = PlaylistStatus.valueOf( statusName );
                    switch ( status )
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshMenu();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }

        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * when the service already holds the same playlist.
     */
    private void syncServicePlaylist( Playlist newPlaylist )
    {
        // Without a service or a new list there is nothing to hand over. When the service holds no
        // playlist, the index and state steps are skipped and the new list is installed directly.
        if ( audioService != null && newPlaylist != null )
        {
            Playlist oldServicePlaylist = audioService.getPlaylist();
            if ( oldServicePlaylist != null )
            {
                Playlist.reset();
                // If the service's list matches the activity's current list, its index needs no
                // remapping. Otherwise the service list must be the same playlist as the new one,
                // or the method returns without installing anything, so the service keeps playing
                // a different list.
                if ( !oldServicePlaylist.matches( playlist ) )
                {
                    if ( !oldServicePlaylist.isSamePlaylist( newPlaylist ) )
                    {
                        return;
                    }
                    // The old list's index is reused only if the item there is still the service's
                    // current item. If not, the new list is searched by item and then by URI.
                    // Example: the service plays an item that sat at index 3, but the old index is
                    // stale; if two rows were added above it, indexOf finds it at 5.
                    int currentIndex = oldServicePlaylist.getCurrentIndex();
                    if ( currentIndex == -1
                        || !AudioItem.isSame( oldServicePlaylist.getItem( currentIndex ), audioService.getCurrentItem() ) )
                    {
                        // Find the current track within the new list.
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if ( currentAudioItem != null )
                        {
                            currentIndex = newPlaylist.indexOf( currentAudioItem );
                            if ( currentIndex == -1 )
                            {
                                currentIndex = newPlaylist.indexOfUri( currentAudioItem.uri );
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }
                    // -1 or an index outside the new list leaves the new list's own index as it
                    // is.
                    if ( newPlaylist.isValidIndex( currentIndex ) )
                    {
                        newPlaylist.setCurrentIndex( currentIndex );
                    }
                }
                // The service's playback state is copied onto the new list so its rows show the
                // right state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist( newPlaylist );
            audioService.startPosition = 0;
        }
    }

    /**
     * A themeColor of -1 means the active colour is taken as the contrast colour of the toolbar
     * theme's background; any other value is used as given. inactiveColor is a muted blend of that
     * background and activeColor, or equals activeColor when the theme attribute is absent.
     * Transport buttons and texts get activeColor; the shuffle and repeat indicators start with
     * inactiveColor.
     */
    private void applyToolbarTheme( int themeColor )
    {
        if ( themeColor == -1 )
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
            if ( toolbarTheme != 0 )
            {
                int toolbarColor = ThemeUtils.getThemeBackgroundColor( this, toolbarTheme );
                activeColor = ThemeUtils.getContrastColor( toolbarColor );
            }
        }
        else
        {
            activeColor = themeColor;
        }
        inactiveColor = activeColor;
        final int toolbarTheme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
        if ( toolbarTheme != 0 )
        {
            int toolbarColor = ThemeUtils.getThemeBackgroundColor( this, toolbarTheme );
            inactiveColor = ThemeUtils.getMutedColor( toolbarColor, activeColor );
        }

        // These locals shadow the cached fields, so the lookups here do not fill playButton,
        // titleView and the others.
        ImageView playButton = (ImageView) findViewById( R.id.play );
        if ( playButton != null )
        {
            playButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView pauseButton = (ImageView) findViewById( R.id.pause );
        if ( pauseButton != null )
        {
            pauseButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        TextView titleView = (TextView) findViewById( R.id.track_title );
        if ( titleView != null )
        {
            titleView.setTextColor( activeColor );
        }

        TextView currentTimeView = (TextView) findViewById( R.id.time_current );
        if ( currentTimeView != null )
        {
            currentTimeView.setTextColor( activeColor );
        }

        ImageView prev = (ImageView) findViewById( R.id.prev );
        if ( prev != null )
        {
            prev.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView next = (ImageView) findViewById( R.id.next );
        if ( next != null )
        {
            next.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }

        ImageView shuffleIndicator = (ImageView) findViewById( R.id.indicator_shuffle );
        if ( shuffleIndicator != null )
        {
            shuffleIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeatIndicator != null )
        {
            repeatIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        TextView totalTimeView = (TextView) findViewById( R.id.time_total );
        if ( totalTimeView != null )
        {
            totalTimeView.setTextColor( activeColor );
        }
    }

    /**
     * A swatch of -1 keeps the controls' background, and a text colour of -1 makes
     * applyToolbarTheme work from the theme. A real swatch is stored and painted behind the music
     * controls.
     */
    @Override
    protected void onToolbarSwatchReady( int swatchColor, int textColor )
    {
        if ( swatchColor != -1 )
        {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById( R.id.music_controls );
            if ( musicControls != null )
            {
                musicControls.setBackgroundColor( toolbarColor );
            }
        }
        applyToolbarTheme( textColor );
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    /**
     * Saves what is needed to reopen track info after recreation: the item being looked up, the
     * dialog fields, and the scroll offset, which is read from the view only while the dialog is
     * showing. It also saves refreshSpinning, so onCreateOptionsMenu can restart the progress,
     * plus the refresh and expandable flags and the title text.
     */
    @Override
    public void onSaveInstanceState( Bundle dest )
    {
        super.onSaveInstanceState( dest );
        if ( trackInfoItem != null )
        {
            dest.putParcelable( "GettingTrackInfo", trackInfoItem );
        }
        // The key must stay identical to the one onCreate reads back.
        dest.putString( "LastBad7Html", lastBadHtml );
        dest.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if ( showingTrackInfo )
        {
            if ( trackInfoView != null )
            {
                View scroller = trackInfoView.findViewById( R.id.scrollview );
                if ( scroller != null )
                {
                    trackInfoScrollY = scroller.getScrollY();
                    dest.putInt( "TrackInfoScrollY", trackInfoScrollY );
                }
            }
        }
        dest.putString( "TrackInfoTitle", trackInfoTitle );
        dest.putString( "TrackInfoAlbum", trackInfoAlbum );
        dest.putString( "TrackInfoArtist", trackInfoArtist );
        dest.putString( "TrackInfoYear", trackInfoYear );
        dest.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        dest.putString( "TrackInfoDescription", trackInfoDescription );
        dest.putBoolean( "StartProgressWhenActionReady", refreshSpinning );
        dest.putBoolean( "NeedRefreshAction", needRefreshAction );
        dest.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        dest.putString( "StatusText", statusText );
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setToolbarTitle( R.string.Audio212904_activity_title );

        // The controls bar is inflated from a stub. Setting the inflated id to NO_ID keeps the id
        // declared on the inflated layout's root instead of replacing it with the stub's id. If
        // inflation returns nothing, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById( R.id.music_controls );
        if ( musicControls != null )
        {
            musicControls.setLayoutResource( R.layout.music_controls );
            musicControls.setInflatedId( View.NO_ID );

            View inflatedCell = musicControls.inflate();
            if ( inflatedCell == null )
            {
                musicControls.setVisibility( View.GONE );
            }
        }
        // Every transport and mode button sends its clicks to onClick, which tells them apart by
        // view id.
        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener( this );
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }
        ImageButton prev = (ImageButton) findViewById( R.id.prev );
        if ( prev != null )
        {
            prev.setOnClickListener( this );
        }
        ImageButton next = (ImageButton) findViewById( R.id.next );
        if ( next != null )
        {
            next.setOnClickListener( this );
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleIndicator != null )
        {
            shuffleIndicator.setOnClickListener( this );
        }
        ImageButton repeatIndicator = (ImageButton) findViewById( R.id.indicator_repeat );
        if ( repeatIndicator != null )
        {
            repeatIndicator.setOnClickListener( this );
        }

        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        // setHasFixedSize lets the list skip relayout of the RecyclerView itself when the
        // adapter's contents change.
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if ( defaultTextColor == -1 )
        {
            defaultTextColor = ThemeResolver.getDefaultTextColor( this );
        }

        // Restore UI state from the saved instance state.
        boolean quickLoad = false;
        // Restores the track info dialog state, the title text, and the refresh flags saved by
        // onSaveInstanceState. A saved in-flight lookup item sets quickLoad.
        if ( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            trackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( trackInfoItem != null )
            {
                quickLoad = true;
            }
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null )
            {
                setTitleText( statusText );
            }
            refreshSpinning = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        // Auto-play never carries over from a previous instance; the service connection and
        // refreshList consume the flag only when it is set.
        autoPlayPending = false;

        // The manager is already busy, for example after a rotation, so no second request is
        // started. The expandable flag is worked out again only on a fresh launch, since otherwise
        // the saved state restored it. The refresh progress shows only while expanding.
        if ( Audio212904_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            // The playlist manager is already loading or expanding the playlist.
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this, R.array.Audio212904_track_types, R.array.Audio212904_track_files );
                needRefreshAction = playlistExpandable;
            }
            if ( Audio212904_PlaylistManager.isExpanding( this ) )
            {
                showRefreshMenu();
            }
        }
        else
        {
            // With an idle manager, an expandable list is loaded from its saved file, which shows
            // the refresh item. A lookup being restored, or an open info dialog, sends age 0
            // instead of one day. A fixed list is built at once from the resource arrays and shown
            // without any service round trip.
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio212904_track_types, R.array.Audio212904_track_files);
            if ( playlistExpandable )
            {
                needRefreshAction = true;
                long maxAgeMillis = PLAYLIST_AGE_LIMIT;
                if ( showingTrackInfo || quickLoad )
                {
                    maxAgeMillis = 0;
                }
                loadPlaylist( maxAgeMillis );
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                // The same key, modes and owner are set in expandPlaylist, so both ways of
                // building the list describe the same playlist.
                expander.key = "Audio212904/playlist_689701_547916_212904";
                expander = expander.withResources(this, R.array.Audio212904_track_files, R.array.Audio212904_track_titles, R.array.Audio212904_track_descriptions, R.array.Audio212904_track_types );
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                // Show the list.
                refreshList();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        //Show the ad, if applicable.
        AdManager.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout )  );

        // Remember the display's current rotation.
        WindowManager wm = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
        Display display = wm.getDefaultDisplay();
        if ( display != null )
        {
            // Stores the display rotation at creation time in lastRotation.
            lastRotation = display.getRotation();
        }

        // Derives colours from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyToolbarTheme( -1 );
    }

    private int lastRotation = -1;

    /**
     * The first call creates the adapter; later calls only repoint it at the current playlist. The
     * list then scrolls to the row saved by savePlaylistPosition; for example, a saved 12 scrolls
     * row 12 into view, and a missing value gives 0.
     */
    private void refreshList()
    {
        if ( recyclerView != null )
        {
            if ( recyclerView.getAdapter() == null )
            {
                recyclerView.setAdapter( new AudioListAdapter( this, this, this, playlist, R.layout.audio_list_row_audio212904  ) );
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.setPlaylist( playlist );
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if ( prefs != null )
            {
                int listIndex = prefs.getInt( PREF_LIST_INDEX, 0 );
                if ( layoutManager != null )
                {
                    layoutManager.scrollToPosition( listIndex );
                }
            }

            if ( autoPlayPending && playlist != null && audioService != null )
            {
                Playlist musicServicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist( musicServicePlaylist );
                // Auto-play starts track 0 only if the service is stopped, or paused on a
                // different list, so running playback is not interrupted. The flag is cleared
                // either way.
                if ( audioService.isStopped() || ( audioService.isPaused() && !samePlaylist ) )
                {
                    playTrackAt( 0 );
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. onPrepareDialog runs
     * on every show, which is where they are filled and where lookups start.
     */
    @Override
    protected Dialog onCreateDialog( int dialogId )
    {
        Dialog dialog = null;
        switch ( dialogId )
        {
            case DIALOG_TRACKINFO:
            {
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's child views.
                trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder( this )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick( DialogInterface dialog, int whichButton )
                            {
                                // Both OK and cancel clear the flag, so a dialog the user closed
                                // is not reopened after recreation.
                                showingTrackInfo = false;
                            }
                        } );
                dialogBuilder.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    public void onCancel( DialogInterface dialog )
                    {
                        showingTrackInfo = false;
                    }
                } );
			    dialog = dialogBuilder.create();
                break;
            }
            case DIALOG_GETTING_TRACKINFO:
            {
		        // Cancelling the progress dialog cancels the running lookup and forgets its item,
		        // so the lookup is not saved and restarted after recreation. The dialog is removed
		        // only when a task existed.
		        ProgressDialog progressDialog = new ProgressDialog( this );
		        dialog = progressDialog;
                progressDialog.setMessage(getString( R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    // Cancel the pending track info task when the dialog is canceled.
                    @Override public void onCancel( DialogInterface dialog )
                    {
                        if ( trackInfoTask != null )
                        {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog( DIALOG_GETTING_TRACKINFO );
                        }
                    }
                } );
                break;
            }
            default:
            {
                dialog = super.onCreateDialog( dialogId );
            }
        }
        return dialog;
    }


    @Override
    protected void onStart()
    {
        super.onStart();

        // Reread on each start so a preference change made elsewhere applies when the user
        // returns.
        playbackType = PodcastPreferences.getPlaybackType( this );

        // Bind to the audio service.
        if ( !serviceBound && !bindRequested )
        {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and
            // player-type extra travel on the bind intent, and the connection callbacks report the
            // result.
            Intent serviceIntent = new Intent( "net.bravenix.pml.offlinemp3vol1.audio.action.START", null, this, AudioService.class );
            serviceIntent.putExtra( "net.bravenix.pml.offlinemp3vol1.extra.PLAYER_TYPE", 0 );
            bindService( serviceIntent, audioConnection, Context.BIND_AUTO_CREATE );
        }

		// Register the audio service event receiver and wire it into the audioServiceReceiver property.
        if ( audioServiceReceiver == null )
		{
		    // The receivers are registered here and unregistered in onStop, so broadcasts reach
		    // this activity only while it is started. The null check stops a second registration
		    // if onStart runs again before onStop.
		    IntentFilter receiverIntentFilter = new IntentFilter( "net.bravenix.pml.offlinemp3vol1.broadcast.STATE_CHANGED" );
			receiverIntentFilter.addAction( "net.bravenix.pml.offlinemp3vol1.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			receiverIntentFilter.addAction( "net.bravenix.pml.offlinemp3vol1.broadcast.POSITION_CHANGED" );
			receiverIntentFilter.addAction( "net.bravenix.pml.offlinemp3vol1.broadcast.TRACK_CHANGED" );
			receiverIntentFilter.addAction( "net.bravenix.pml.offlinemp3vol1.broadcast.ERROR" );
			receiverIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
			{
			    registerReceiver( audioServiceReceiver, receiverIntentFilter );
			}
		}
		// Register the ringtone set event receiver and wire it into the setRingtoneReceiver property.
        if ( setRingtoneReceiver == null )
		{
		    IntentFilter receiverIntentFilter = new IntentFilter( "net.bravenix.pml.offlinemp3vol1.SetRingtoneService.RINGTONE_SET" );
			receiverIntentFilter.addAction( "net.bravenix.pml.offlinemp3vol1.SetRingtoneService.ERROR" );
			receiverIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
			{
			    registerReceiver( setRingtoneReceiver, receiverIntentFilter );
			}
		}

        if ( playlistReceiver == null )
		{
		    IntentFilter receiverIntentFilter = new IntentFilter( "net.bravenix.pml.offlinemp3vol1.Audio212904.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			receiverIntentFilter.addAction( "net.bravenix.pml.offlinemp3vol1.Audio212904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			receiverIntentFilter.addAction( "net.bravenix.pml.offlinemp3vol1.Audio212904.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			receiverIntentFilter.addAction( "net.bravenix.pml.offlinemp3vol1.Audio212904.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			receiverIntentFilter.addAction( "net.bravenix.pml.offlinemp3vol1.Audio212904.PlaylistManager.broadcast.ERROR" );
			receiverIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null )
			{
			    registerReceiver( playlistReceiver, receiverIntentFilter );
			}
		}

        // If the service is already connected, the bar shows its position; otherwise the bar is
        // disabled until onServiceConnected calls updateSeekBar.
        updateSeekBar();
    }

    /**
     * For expandable lists, the manager's saved status decides what happens on return. EXPANDED
     * expands again and SAVED reloads from the file with the one-day limit; other statuses leave
     * the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if ( playlistExpandable )
        {
            AdManager.refresh();
            PlaylistStatus status = Audio212904_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED )
            {
                loadPlaylist( PLAYLIST_AGE_LIMIT );
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The list is saved on stop unless the manager is already saving or expanding, which
        // avoids a second write racing it.
        if ( playlistExpandable && !Audio212904_PlaylistManager.isSavingOrExpanding( this ) )
        {
            savePlaylist();
        }

        if ( cacheTask != null )
        {
            cacheTask.cancel( true );
            cacheTask = null;
        }

        // Unbind from the audio service without stopping it, also while the bind is connecting.
        if ( serviceBound || bindRequested )
        {
            // Unbinding also cancels a connection that is still pending, which is why
            // bindRequested is checked too. The service keeps running if it was started with
            // startService.
            unbindService( audioConnection );
            serviceBound = false;
            bindRequested = false;
        }

		if ( audioServiceReceiver != null )
		{
			unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if ( setRingtoneReceiver != null )
		{
			unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}

		if ( playlistReceiver != null )
		{
			unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

        // Detach UI elements from their UI objects
        titleView = null;
		seekBar = null;

        // Collapses the progress and clears refreshSpinning while the activity is stopped.
        hideRefreshMenu();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Stores the scroll row and track state each time the activity leaves the foreground, for
        // refreshList to restore.
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running lookup and stops the blink timer, so that neither acts on views of a
        // destroyed activity. The service reference is then dropped.
        super.onDestroy();

        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // The blink would otherwise keep ticking on this activity's views.
        if ( blinkTimer != null )
        {
            blinkTimer.stop();
        }
        audioService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu );

        // With the share action enabled, the share item is forced onto the toolbar and given the
        // share icon; otherwise it is removed from the menu.
        if ( shareActionEnabled )
        {
            // Set the share menu option as an action if enabled.
            MenuItem shareMenuItem = menu.findItem( R.id.share );
            if ( shareMenuItem != null )
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if ( shareMenuItem != null )
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon( R.drawable.ic_share_black_24dp );
            }
        }
        else
        {
            // Remove the share menu option if disabled.
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for lists that can be refreshed. If progress was requested
        // before the menu existed, showRefreshMenu now starts it on the item.
        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );
            if ( refreshSpinning )
            {
                showRefreshMenu();
            }
        }
        else
        {
            refreshMenuItem = null;
            // Remove the refresh menu option if it is not needed.
            menu.removeItem( R.id.refresh );
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        String shareText;
        Intent shareIntent;

        switch ( item.getItemId() )
        {
            // Builds the share text from the service's title, leaving out the no-track message and
            // appending the stream URI for streams. Without a service track, it uses the activity
            // list's current item through nowPlayingText. If the text is still empty, listening_to
            // is filled with the default text colour's name.
            case R.id.share:
            {
                // Launch a share intent for Now Playing text
                shareText = "";
                if ( audioService != null && audioService.hasCurrentTrack() )
                {
                    String songTitle = audioService.getTitle();
                    if ( songTitle != null && songTitle.length() > 0 && !songTitle.equals( getString( R.string.no_track ) ) )
                    {
                        shareText = getString( R.string.listening_to, songTitle );
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ( currentItem != null && currentItem.isStream() )
                    {
                        if ( shareText.length() > 0 )
                        {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                else
                {
                    if ( playlist != null )
                    {
                        if ( playlist.getCurrentIndex() != -1 )
                        {
                            shareText = nowPlayingText( playlist.getCurrentItem() );
                        }
                    }
                }
                if ( shareText.length() == 0 )
                {
                    shareText = getString( R.string.listening_to, ThemeResolver.getColorName( this, defaultTextColor ) );
                }
                shareIntent = new Intent( android.content.Intent.ACTION_SEND );
                shareIntent.setType( "text/plain" );
                shareIntent.putExtra( android.content.Intent.EXTRA_TEXT, shareText );
                startActivity( shareIntent );
                result = true;
                break;
            }
            // Stop is sent as a service start with the service's own stop action, so the service
            // receives it as a command rather than as a bound call.
            case R.id.stop:
            {
                if ( audioService != null )
                {
                    Intent serviceIntent = new Intent( audioService.getStopAction(), null, Audio212904.this, audioService.getClass() );
                    startService( serviceIntent );
                }
                result = true;
                break;
            }

            case R.id.goto_current_track:
            {
                if ( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    // Scrolls the list to the current track; with no current index, a toast says
                    // so.
                    layoutManager.scrollToPosition( playlist.getCurrentIndex() );
                }
                else
                {
                    Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                }
                result = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll row is saved first so refreshList can return to it once the expanded
                // list arrives.
                savePlaylistPosition();
                expandPlaylist();
                result = true;
                break;
            }
            // result stays false for both shuffle items, so the base class also gets the selection
            // after the mode is set.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat items apply only when a playlist exists; otherwise result stays false and
                // the base class handles the item.
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if ( playlist != null )
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    result = true;
                }
                break;
            }
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Runs each time the menu opens and checks the submenu entries that match the stored modes.
     * Any repeat mode other than ONE_TRACK and ALL_TRACKS shows as off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleOption = menu.findItem( R.id.shuffle_mode );
        if ( shuffleOption != null )
        {
            SubMenu shuffleOptionChildMenu = shuffleOption.getSubMenu();
            if ( shuffleOptionChildMenu != null )
            {
                MenuItem shuffleModeOption = shuffleOptionChildMenu.findItem(
                        ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
                            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if ( shuffleModeOption != null )
                {
                    shuffleModeOption.setChecked( true );
                }
            }
        }
        MenuItem repeatOption = menu.findItem( R.id.repeat_mode );
        if ( repeatOption != null )
        {
            SubMenu repeatOptionChildMenu = repeatOption.getSubMenu();
            if ( repeatOptionChildMenu != null )
            {
                MenuItem repeatModeOption = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch ( repeatMode )
                {
                    default:
                    {
                        repeatModeOption = repeatOptionChildMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                    case ONE_TRACK:
                    {
                        repeatModeOption = repeatOptionChildMenu.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        repeatModeOption = repeatOptionChildMenu.findItem(R.id.repeat_mode_all);
                        break;
                    }
                }
                if ( repeatModeOption != null )
                {
                    repeatModeOption.setChecked( true );
                }
            }
        }
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if ( view != null )
        {
            int viewId = view.getId();
            if ( viewId == R.id.play )
            {
                // Play hands the activity's list to the service and starts the current index. The
                // index is whatever getCurrentIndex returns, so it can be -1 when no track is
                // selected.
                if ( audioService != null )
                {
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent( audioService.getPlayAction(), null, Audio212904.this, audioService.getClass() );
                    int currentTrack = ( playlist != null )
                        ? playlist.getCurrentIndex()
                        : 0;
                    serviceIntent.putExtra( "net.bravenix.pml.offlinemp3vol1.extra.TRACK_INDEX", currentTrack );
                    serviceIntent.putExtra( "net.bravenix.pml.offlinemp3vol1.extra.PLAYER_TYPE", 0 );
                    startService( serviceIntent );
                }
            }
            else if ( viewId == R.id.pause )
            {
                if ( audioService != null )
                {
                    Intent serviceIntent = new Intent( audioService.getPauseAction(), null, Audio212904.this, audioService.getClass() );
                    startService( serviceIntent );
                }
            }
            else if ( viewId == R.id.stop )
            {
                if ( audioService != null )
                {
                    Intent serviceIntent = new Intent( audioService.getStopAction(), null, Audio212904.this, audioService.getClass() );
                    startService( serviceIntent );
                }
            }
            else if ( viewId == R.id.prev )
            {
                // When the service holds this list, previous and next go to the service. Otherwise
                // only the activity's own cursor moves and the rows redraw, so a later play starts
                // from the new track.
                if ( isPlaylistPlaying() )
                {
                    Intent serviceIntent = new Intent( audioService.getPreviousAction(), null, Audio212904.this, audioService.getClass() );
                    startService( serviceIntent );
                }
                else
                {
                    if ( playlist != null )
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ( viewId == R.id.next )
            {
                if ( isPlaylistPlaying() )
                {
                    Intent serviceIntent = new Intent( audioService.getNextAction(), null, Audio212904.this, audioService.getClass() );
                    startService( serviceIntent );
                }
                else
                {
                    if ( playlist != null )
                    {
                        playlist.advance( Playlist.AdvanceReason.MANUAL );
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ( viewId == R.id.indicator_shuffle )
            {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not on the
                // indicator's look, and toasts the new state.
                Playlist.ShuffleMode newShuffleMode;
                String message;
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                if ( currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
                {
                    newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString( R.string.audio_shuffle_is_on );
                }
                else
                {
                    newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString( R.string.audio_shuffle_is_off );
                }
                setShuffleMode( newShuffleMode, message );
            }
            else if ( viewId == R.id.indicator_repeat )
            {
                // Each tap moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for the new mode.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                switch ( currentRepeatMode )
                {
                    case OFF:
                    {
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Each tick of the blink timer flips the time text: when blinkOn is false the text is hidden,
     * and the next tick shows it. For example, the ticks go hidden, visible, hidden. No tick
     * changes anything while the view is not cached.
     */
    private boolean blinkOn = false;
    private BlinkTimer blinkTimer = new BlinkTimer( new Runnable() {
        public void run()
        {
            if ( currentTimeView != null )
            {
                if ( blinkOn )
                {
                    currentTimeView.setVisibility( View.VISIBLE );
                }
                else
                {
                    currentTimeView.setVisibility( View.INVISIBLE );
                }
                blinkOn = !blinkOn;
            }
        }
    } );

    /**
     * State of the two track info dialogs. onSaveInstanceState saves these fields and onCreate
     * reads them back. trackInfoItem is the item whose lookup is pending. lastBadHtml is declared
     * volatile, so writes from any thread are visible to isNewHtml.
     */
    private AudioItem trackInfoItem;
    volatile String lastBadHtml;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;

    /**
     * The text is stored even when the view is missing, so it can be saved with the instance state
     * and set again later.
     */
    private void setTitleText( final String statusText )
    {
        this.statusText = statusText;
        if ( titleView == null )
        {
            titleView = (TextView) findViewById( R.id.track_title );
        }
        if ( titleView != null )
        {
            titleView.setText( statusText );
        }
    }

    private void setCurrentTimeText( final String timeText )
    {
        if ( currentTimeView == null )
        {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if ( currentTimeView != null )
        {
            currentTimeView.setText( timeText );
        }
    }

    private void setTotalTimeText( final String timeText )
    {
        if ( totalTimeView == null )
        {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }
        if ( totalTimeView != null )
        {
            totalTimeView.setText( timeText );
        }
    }

    private boolean isNewHtml( String url )
    {
        // A null URL, or one equal to lastBadHtml, counts as not new. For such a live stream
        // onPrepareDialog skips the metadata lookup and shows the info with an empty result.
        return url != null && !url.equals( lastBadHtml );
    }

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Brings the cache service's records in line with the files on disk and with the service's
     * playback, off the UI thread. It returns true when any record changed, so the list is redrawn
     * only then.
     */
    final class CacheRefreshTask extends AsyncTask< Void, Integer, Boolean >
    {
        @Override
        protected Boolean doInBackground( Void... unused )
        {
            boolean updateList = false;
            if ( playlist != null )
            {
                if ( audioCacheService != null )
                {
                    // The policy flags are read once per run and apply to every item in the loop.
                    boolean cachingEnabled = CachePolicy.isCachingEnabled();
                    boolean downloadQueued = CachePolicy.isDownloadQueued();
                    if ( audioService != null )
                    {
                        boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                        // When the service plays another list, AudioItem.empty() is used as the
                        // current item, so no row of this list counts as current.
                        AudioItem currentItem = (samePlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
                        for ( int position = 0, count = playlist.size(); position < count; position++ )
                        {
                            // Cancellation is checked once per item; the loop stops at the next
                            // item after cancel is called.
                            if ( isCancelled() )
                            {
                                break;
                            }
                            AudioItem item = playlist.getItem( position );
                            if ( item != null )
                            {
                                String audioUrl = item.uri;
                                boolean isCurrentItem = item.isSame( currentItem );
                                // Only URLs the cache service tracks have records to check; other
                                // items skip straight to the current-item step.
                                if ( audioCacheService.isTracked( audioUrl ) )
                                {
                                    CacheItem cacheItem = audioCacheService.getItem( audioUrl );
                                    if ( cacheItem.downloaded )
                                    {
                                        // A record marked downloaded is reset when its file is
                                        // gone. With caching disabled, the file check is skipped,
                                        // so every downloaded record is reset.
                                        boolean downloadFileExists         = false;
                                        if ( cachingEnabled && audioCacheService != null && audioUrl != null && audioUrl.length() > 0 )
                                        {
                                            downloadFileExists = new File( audioCacheService.getPath( audioUrl ) ).exists();
                                        }
                                        if ( !downloadFileExists )
                                        {
                                            // Cache file is missing, or caching is no longer enabled
                                            audioCacheService.setDownloaded( audioUrl, false );
                                            updateList = true;
                                        }
                                    }

                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // Queued items start downloading only when downloads are
                                    // allowed to run, and only if they are downloadable and not
                                    // live streams.
                                    if ( downloadQueued && cacheState == CacheItem.CacheState.QUEUED )
                                    {
                                        // Start downloading queued items.
                                        if ( item.isDownloadable() && !item.streamType.isLiveStream() )
                                        {
                                            audioCacheService.download( item.uri, false, false );
                                        }
                                    }
                                    else if ( cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING )
                                    {
                                        // Reset items still marked as playing/streaming that are not the current item.
                                        if ( !samePlaylist || !isCurrentItem )
                                        {
                                            audioCacheService.setStatus( audioUrl, CacheItem.CacheState.STOPPED );
                                            updateList = true;
                                        }
                                    }
                                }

                                // Mark the current item with the service's playback state.
                                if ( samePlaylist && isCurrentItem )
                                {
                                    if ( audioService.isPlaying() )
                                    {
                                        if ( audioService.isStreaming() )
                                        {
                                            audioCacheService.setStatus( audioUrl, CacheItem.CacheState.STREAMING );
                                            updateList = true;
                                        }
                                        else
                                        {
                                            audioCacheService.setStatus( audioUrl, CacheItem.CacheState.PLAYING );
                                            updateList = true;
                                        }
                                    }
                                    else if ( audioService.isPaused() )
                                    {
                                        audioCacheService.setStatus( audioUrl, CacheItem.CacheState.PAUSED );
                                        updateList = true;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Invalidate missing cache files
                        for ( int position = 0, count = playlist.size(); position < count; position++ )
                        {
                            if ( isCancelled() )
                            {
                                break;
                            }
                            AudioItem item = playlist.getItem( position );
                            if ( item != null )
                            {
                                String audioUrl = item.uri;
                                if ( audioCacheService.isTracked( audioUrl ) )
                                {
                                    CacheItem cacheItem = audioCacheService.getItem( audioUrl );
                                    if ( cacheItem.downloaded )
                                    {
                                        boolean downloadFileExists         = false;
                                        if ( cachingEnabled && audioCacheService != null && audioUrl != null && audioUrl.length() > 0 )
                                        {
                                            downloadFileExists = new File( audioCacheService.getPath( audioUrl ) ).exists();
                                        }
                                        if ( !downloadFileExists )
                                        {
                                            audioCacheService.setDownloaded( audioUrl, false );
                                            updateList = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return updateList;
        }

        @Override
        protected void onPostExecute( Boolean updateList )
        {
            // A cancelled run, or one that changed nothing, leaves the list as it is.
            if ( !isCancelled() )
            {
                if ( updateList && recyclerView != null )
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * The bar is looked up on every call. It is enabled only while the service holds this list,
     * and its maximum is the track duration. A position or duration of -1 is shown as 0:00. While
     * playing, progressUpdater is scheduled one second ahead. The listener is set again on each
     * call.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if ( seekBar != null )
        {
            if ( audioService != null && isPlaylistPlaying() )
            {
                seekBar.setEnabled( true );
                if ( audioService.hasCurrentTrack() )
                {
                    seekBar.setMax( audioService.getDuration() );

                    // The title is reloaded only when titleView was cleared, which onStop and
                    // playTrackAt do so the next update shows the current track.
                    if ( titleView == null )
                    {
                        setTitleText( audioService.getTitle() );
                    }
                    int pos = audioService.getCurrentPosition();
                    if ( pos != -1 )
                    {
                        seekBar.setProgress( pos );
                        setCurrentTimeText( TimeFormatter.format( pos ) );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                    }
                    int duration = audioService.getDuration();
                    if ( duration != -1 )
                    {
                        setTotalTimeText( TimeFormatter.format( duration ) );
                    }
                    else
                    {
                        setTotalTimeText( "0:00" );
                    }
                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressUpdater, 1000 );
                    }
                }
                else
                {
                    seekBar.setProgress( 0 );
                }
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged( SeekBar arg0, int progress, boolean fromUi )
                    {
                        // setProgress calls made by broadcasts and progressUpdater also reach this
                        // callback with fromUi false and are ignored, so they do not seek. A drag
                        // seeks only while the service holds this list; otherwise only the time
                        // text follows it.
                        if ( fromUi && audioService != null )
                        {
                            if ( isPlaylistPlaying() )
                            {
                                audioService.seekTo( progress );
                            }
                            setCurrentTimeText( TimeFormatter.format( progress ) );

                        }
                    }

                    @Override
                    public void onStartTrackingTouch( SeekBar seekBar )
                    {
                    }

                    @Override
                    public void onStopTrackingTouch( SeekBar seekBar )
                    {
                    }
                } );
                // Play or pause is shown to match whether the service is playing.
                updatePlayPauseButtons( audioService.isPlaying() );
            }
            else
            {
                seekBar.setEnabled( false );
            }
        }
    }

    @Override
	public void onItemClick( int position )
	{
        // Negative positions are dropped; RecyclerView reports NO_POSITION as -1.
        if ( position >= 0 )
        {
            playTrackAt( position );
        }
	}

    /**
     * Marks the index as current, then asks the adapter for the item; with no item, nothing
     * starts. The service gets the list and a play command for that index. startService keeps the
     * service running after unbinding. If the service is not yet bound, the same intent is used to
     * bind; otherwise the bar updates at once.
     */
    private void playTrackAt( int index )
    {
        if ( playlist != null )
        {
            playlist.setCurrentIndex( index );
        }
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem selectedItem = ( adapter != null ) ? ((AudioListAdapter) adapter).getItem( index ) :  null;
        if ( selectedItem != null )
        {
            if ( audioService != null )
            {
                audioService.setPlaylist( playlist );
                audioService.startPosition = 0;
                audioService.setAutoResume( false );
                Intent serviceIntent = new Intent( audioService.getPlayAction(), null, Audio212904.this, audioService.getClass() );
                serviceIntent.putExtra( "net.bravenix.pml.offlinemp3vol1.extra.TRACK_INDEX", index );
                startService( serviceIntent );
                // Cleared so the next updateSeekBar reloads the title for the new track.
                titleView = null;
                if ( !serviceBound )
                {
                    bindRequested = true;
                    bindService( serviceIntent, audioConnection, Context.BIND_AUTO_CREATE );
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog( int dialogId, Dialog dialog )
    {
        super.onPrepareDialog( dialogId, dialog );

        switch ( dialogId )
        {
            case DIALOG_TRACKINFO:
            {
                // Fills the info view from the trackInfo* fields. An empty title shows the
                // no-title text. For artist, album, year, stream status and description, the
                // heading, rule and text are all hidden when the value is empty.
                if ( showingTrackInfo )
                {
                    if ( trackInfoView != null )
                    {
                        TextView trackTitleText = (TextView) trackInfoView.findViewById( R.id.title_text );
                        if ( trackTitleText != null )
                        {
                            if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                            {
                                trackTitleText.setText( trackInfoTitle );
                            }
                            else
                            {
                                trackTitleText.setText( getString( R.string.track_has_no_title ) );
                            }
                        }

                        View trackArtistHeading = trackInfoView.findViewById( R.id.artist_heading );
                        View trackArtistLine = trackInfoView.findViewById( R.id.artist_line );
                        TextView trackArtistText = (TextView) trackInfoView.findViewById( R.id.artist_text );
                        if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                        {
                            if ( trackArtistHeading != null )
                            {
                                trackArtistHeading.setVisibility( View.VISIBLE );
                            }
                            if ( trackArtistLine != null )
                            {
                                trackArtistLine.setVisibility( View.VISIBLE );
                            }
                            if ( trackArtistText != null )
                            {
                                trackArtistText.setText( trackInfoArtist );
                                trackArtistText.setVisibility( View.VISIBLE );
                            }
                        }
                        else
                        {
                            if ( trackArtistHeading != null )
                            {
                                trackArtistHeading.setVisibility( View.GONE );
                            }
                            if ( trackArtistLine != null )
                            {
                                trackArtistLine.setVisibility( View.GONE );
                            }
                            if ( trackArtistText != null )
                            {
                                trackArtistText.setVisibility( View.GONE );
                            }
                        }

                        View trackAlbumHeading = trackInfoView.findViewById( R.id.album_heading );
                        View trackAlbumLine = trackInfoView.findViewById( R.id.album_line );
                        TextView trackAlbumText = (TextView) trackInfoView.findViewById( R.id.album_text );
                        if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                        {
                            if ( trackAlbumHeading != null )
                            {
                                trackAlbumHeading.setVisibility( View.VISIBLE );
                            }
                            if ( trackAlbumLine != null )
                            {
                                trackAlbumLine.setVisibility( View.VISIBLE );
                            }
                            if ( trackAlbumText != null )
                            {
                                trackAlbumText.setText( trackInfoAlbum );
                                trackAlbumText.setVisibility( View.VISIBLE );
                            }
                        }
                        else
                        {
                            if ( trackAlbumHeading != null )
                            {
                                trackAlbumHeading.setVisibility( View.GONE );
                            }
                            if ( trackAlbumLine != null )
                            {
                                trackAlbumLine.setVisibility( View.GONE );
                            }
                            if ( trackAlbumText != null )
                            {
                                trackAlbumText.setVisibility( View.GONE );
                            }
                        }

                        View trackYearHeading = trackInfoView.findViewById( R.id.year_heading );
                        View trackYearLine = trackInfoView.findViewById( R.id.year_line );
                        TextView trackYearText = (TextView) trackInfoView.findViewById( R.id.year_text );
                        if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                        {
                            if ( trackYearHeading != null )
                            {
                                trackYearHeading.setVisibility( View.VISIBLE );
                            }
                            if ( trackYearLine != null )
                            {
                                trackYearLine.setVisibility( View.VISIBLE );
                            }
                            if ( trackYearText != null )
                            {
                                trackYearText.setText( trackInfoYear );
                                trackYearText.setVisibility( View.VISIBLE );
                            }
                        }
                        else
                        {
                            if ( trackYearHeading != null )
                            {
                                trackYearHeading.setVisibility( View.GONE );
                            }
                            if ( trackYearLine != null )
                            {
                                trackYearLine.setVisibility( View.GONE );
                            }
                            if ( trackYearText != null )
                            {
                                trackYearText.setVisibility( View.GONE );
                            }
                        }

                        View trackShoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                        View trackShoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                        TextView trackShoutcastText = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                        if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                        {
                            if ( trackShoutcastHeading != null )
                            {
                                trackShoutcastHeading.setVisibility( View.VISIBLE );
                            }
                            if ( trackShoutcastLine != null )
                            {
                                trackShoutcastLine.setVisibility( View.VISIBLE );
                            }
                            if ( trackShoutcastText != null )
                            {
                                trackShoutcastText.setText( trackInfoShoutcast );
                                trackShoutcastText.setVisibility( View.VISIBLE );
                            }
                        }
                        else
                        {
                            if ( trackShoutcastHeading != null )
                            {
                                trackShoutcastHeading.setVisibility( View.GONE );
                            }
                            if ( trackShoutcastLine != null )
                            {
                                trackShoutcastLine.setVisibility( View.GONE );
                            }
                            if ( trackShoutcastText != null )
                            {
                                trackShoutcastText.setVisibility( View.GONE );
                            }
                        }

                        View trackDescriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                        View trackDescriptionLine = trackInfoView.findViewById( R.id.description_line );
                        TextView trackDescriptionText = (TextView) trackInfoView.findViewById( R.id.description_text );
                        if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                        {
                            if ( trackDescriptionHeading != null )
                            {
                                trackDescriptionHeading.setVisibility( View.VISIBLE );
                            }
                            if ( trackDescriptionLine != null )
                            {
                                trackDescriptionLine.setVisibility( View.VISIBLE );
                            }
                            if ( trackDescriptionText != null )
                            {
                                trackDescriptionText.setText( trackInfoDescription );
                                trackDescriptionText.setVisibility( View.VISIBLE );

                                final ScrollView scroller = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                                if ( scroller != null )
                                {
                                    // The scroll is posted so it runs after layout.
                                    // trackInfoScrollY is 0 for new info, and the saved offset
                                    // when a dialog is restored.
                                    scroller.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            scroller.scrollTo( 0, trackInfoScrollY );
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if ( trackDescriptionHeading != null )
                            {
                                trackDescriptionHeading.setVisibility( View.GONE );
                            }
                            if ( trackDescriptionLine != null )
                            {
                                trackDescriptionLine.setVisibility( View.GONE );
                            }
                            if ( trackDescriptionText != null )
                            {
                                trackDescriptionText.setVisibility( View.GONE );
                            }
                        }
                    }
                }
                break;
            }
            // Starts the lookup for the pending item. Live streams with a new URL use
            // MetadataTask, and a repeated URL shows an empty result at once. Assets use
            // FileInfoTask on a descriptor whose path has the playlist folder in front: folder
            // "audio" and URI "a.mp3" give "audio/a.mp3". Anything else uses UrlInfoTask.
            case DIALOG_GETTING_TRACKINFO:
            {
                final AudioItem item = trackInfoItem;
                if ( item != null )
                {
                    if ( item.streamType.isLiveStream() )
                    {
                        if ( isNewHtml( item.uri ) )
                        {
                            trackInfoItem = item;
                            MetadataTask metadataTask = new MetadataTask( new Audio212904ResultListener( this, item ) );
                            this.trackInfoTask = metadataTask;
                            metadataTask.execute( item.uri );
                        }
                        else
                        {
                            showTrackInfo( item, PlaybackResult.empty() );
                        }
                    }
                    else
                    {
                        trackInfoItem = item;
                        Audio212904TrackInfoCallback receiver = new Audio212904TrackInfoCallback( this, item );

                        if ( item.isAsset() )
                        {
                            FileInfoTask fileInfoTask = new FileInfoTask( receiver );
                            this.trackInfoTask = fileInfoTask;
                            try
                            {
                                String filePath = item.uri;
                                String folder = playlist.folder;
                                if ( folder != null && !"".equals( folder ) )
                                {
                                    filePath = folder + "/" + filePath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd( filePath );
                                fileInfoTask.execute( afd );
                            }
                            catch ( IOException e )
                            {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                trackInfoItem = null;
                                if ( handler != null )
                                {
                                    handler.post( new Audio212904ShowTrackInfoRunnable( this, item ) );
                                }
                            }
                        }
                        else
                        {
                            UrlInfoTask urlInfoTask = new UrlInfoTask( receiver );
                            this.trackInfoTask = urlInfoTask;
                            urlInfoTask.execute( item.uri );
                        }
                    }
                }
                else
                {
                    // No item means nothing to look up, so the progress dialog is removed as soon
                    // as it has been shown, with a failure toast.
                    if ( handler != null )
                    {
                        handler.post( new Audio212904ToastRunnable( this ) );
                    }
                }
                break;
            }
        }
    }

    /**
     * Forgets the finished lookup and its item, so that neither a cancel nor a restore after
     * recreation acts on it again.
     */
    void clearPendingTrackInfo()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * New info opens at the top; only a restored dialog uses a saved scroll offset.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the cached info dialog, so the next showDialog inflates fresh views and
     * onPrepareDialog fills them from the trackInfo* fields.
     */
    void refreshTrackInfoViews()
    {
        removeDialog( DIALOG_TRACKINFO );
    }

    void showTrackInfo( final AudioItem item, final PlaybackResult result )
    {
        // Forgets the pending lookup first, so cancelling the progress dialog or recreating the
        // activity does not act on it.
        trackInfoTask = null;
        trackInfoItem = null;
        if ( handler != null )
        {
            // Posted to the main handler, so dialogs and fields change on the UI thread whichever
            // thread delivered the result. The progress dialog is removed, the fields are filled,
            // and the info dialog is shown.
            handler.post( new Runnable()
            {
                public void run()
                {
                    removeDialog( DIALOG_GETTING_TRACKINFO );
                    String lineSeparator = System.getProperty( "line.separator" );
                    String titleText = "";
                    // A real result puts the stream's song title under the item title, separated
                    // by a blank line: item "T" with song "S" gives T, an empty line, then S. The
                    // status text starts with online or offline and adds lines for listeners,
                    // peak, max and bitrate. The empty sentinel, or null, gives the item title
                    // alone.
                    if ( result != null && result != PlaybackResult.empty() )
                    {
                        if ( result.getSongTitle().length() > 0 )
                        {
                            titleText = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        }
                        else
                        {
                            titleText = item.title;
                        }
                        trackInfoShoutcast = "";
                        if ( result.online != 0 )
                        {
                            trackInfoShoutcast = getString( R.string.metadata_status_online );
                        }
                        else
                        {
                            trackInfoShoutcast = getString( R.string.metadata_status_offline );
                        }
                        trackInfoShoutcast = trackInfoShoutcast + lineSeparator
                            + getString( R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners ) + lineSeparator
                            + getString( R.string.metadata_peak_listeners, result.peakListeners ) + lineSeparator
                            + getString( R.string.metadata_max_listeners, result.maxListeners ) + lineSeparator
                            + getString( R.string.metadata_bitrate, result.bitrate );
                    }
                    else
                    {
                        titleText = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoTitle = titleText;
                    // Artist, album and year are cleared, so those rows stay hidden; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum =  "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( DIALOG_TRACKINFO );
                }
            } );
        }
    }

    /**
     * Last text given to setTitleText. It is saved with the instance state and compared with the
     * no-track message.
     */
    private String statusText;

    /**
     * The manager reads the playlist from its static slot, so an empty list carrying this list's
     * key, modes and owner is stored there before the EXPAND start. The resource array ids, the
     * file name and the save-after-expanding flag travel as extras. The manager answers with
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent( "net.bravenix.pml.offlinemp3vol1.Audio212904.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio212904_PlaylistManager.class );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.key = "Audio212904/playlist_689701_547916_212904";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio212904_PlaylistManager.setLastPlaylist( expander.build() );
        serviceIntent.putExtra( "net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.FILES_RES_ID", R.array.Audio212904_track_files );
        serviceIntent.putExtra( "net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio212904_track_titles );
        serviceIntent.putExtra( "net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio212904_track_descriptions );
        serviceIntent.putExtra( "net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio212904_track_types );
        serviceIntent.putExtra( PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILE_NAME );
        serviceIntent.putExtra( "net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( serviceIntent );
        showRefreshMenu();
    }

    private void showRefreshMenu()
    {
        // Expands the refresh item's action view when it exists. If the menu is not built yet,
        // refreshSpinning remembers the request for onCreateOptionsMenu.
        if ( refreshMenuItem != null )
        {
            refreshMenuItem.expandActionView();
            refreshSpinning = false;
        }
        else
        {
            // Start the refresh action once the menu item exists.
            refreshSpinning = true;
        }
    }

    private void hideRefreshMenu()
    {
        if ( refreshMenuItem != null )
        {
            refreshMenuItem.collapseActionView();
        }
        refreshSpinning = false;
    }

    /**
     * Applies the mode to the service and to the activity's list, updates the indicator, and
     * commits the mode name to preferences, where getRepeatMode reads it back. A null or empty
     * message shows no toast.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastMessage )
    {
        if ( audioService != null )
        {
            audioService.setRepeatMode( repeatMode );
        }
        if ( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatButton( repeatMode );
        SharedPreferences prefs = getSharedPreferences( "net.bravenix.pml.offlinemp3vol1.AudioActivity", Context.MODE_PRIVATE );
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 )
        {
            showToast( toastMessage );
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor. ONE_TRACK shows the single-track icon and
     * ALL_TRACKS the plain icon, both in activeColor. In ALL_TRACKS the second setColorFilter call
     * replaces the first, so the icon ends tinted with activeColor.
     */
    private void updateRepeatButton( Playlist.RepeatMode mode )
    {
        ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeatIndicator != null )
        {
            switch ( mode )
            {
                case OFF:
                {
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                }
                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    repeatIndicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatIndicator.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
                    repeatIndicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                }
                default:
                {
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    repeatIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                }
            }
        }
    }

    /**
     * Choosing SHUFFLE reshuffles the activity's list every time. The service's list is shuffled
     * only if its order differs from the activity's list, or if the activity has no list. When
     * both hold the same object, as after onServiceConnected adopts the service's list,
     * hasSameOrder is true and the list is not shuffled a second time.
     */
    private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String toastMessage )
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = ( audioService != null ) ? audioService.getPlaylist() : null;
        if ( servicePlaylist != null )
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    ( ( playlist != null ) ? !servicePlaylist.hasSameOrder( playlist ) : true ) )
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleButton( shuffleMode );
        SharedPreferences prefs = getSharedPreferences( "net.bravenix.pml.offlinemp3vol1.AudioActivity", Context.MODE_PRIVATE );
        if ( prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                editor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 )
        {
            showToast( toastMessage );
        }
    }

    /**
     * A single Toast is reused, so quick changes replace its text instead of queuing one toast per
     * change.
     */
    private Toast toast = null;
    private void showToast( String message )
    {
        if ( message != null && message.length() > 0 )
        {
            if ( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if ( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses inactiveColor. SHUFFLE only switches the tint to
     * activeColor and keeps the current icon.
     */
    private void updateShuffleButton( Playlist.ShuffleMode mode )
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleIndicator != null )
        {
            switch ( mode )
            {
                case SEQUENTIAL:
                {
                    shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    break;
                }
                case SHUFFLE:
                {
                    shuffleIndicator.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
                    break;
                }
                default:
                {
                    shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    shuffleIndicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                }
            }
        }
    }

    /**
     * The load runs in the playlist manager service. Its result comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED to the receiver registered in onStart.
     */
    private void loadPlaylist( long maxAgeMillis )
    {
        Intent listIntent = new Intent( "net.bravenix.pml.offlinemp3vol1.Audio212904.PlaylistManager.action.LOAD", null, this, Audio212904_PlaylistManager.class );
        listIntent.putExtra( PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILE_NAME );
        listIntent.putExtra( "net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService( listIntent );
    }

    private void savePlaylistPosition()
    {
        if ( layoutManager != null )
        {
            // The first fully visible row is saved; if none is fully visible, NO_POSITION (-1)
            // becomes 0. The playback state and current index are added only when a playlist
            // exists.
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( currentPosition == RecyclerView.NO_POSITION )
            {
                currentPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null )
                {
                    editor.putInt( PREF_LIST_INDEX, currentPosition );
                    if ( playlist != null )
                    {
                        editor.putString( PREF_PLAYER_STATE, playlist.playbackState.name() );
                        editor.putInt( PREF_CURRENT_TRACK, playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist()
    {
        Intent playlistIntent = new Intent( "net.bravenix.pml.offlinemp3vol1.Audio212904.PlaylistManager.action.SAVE", null, this, Audio212904_PlaylistManager.class );
        playlistIntent.putExtra( PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILE_NAME );
        // The intent carries only the file name, so the playlist goes to the manager through its
        // static slot before the SAVE start.
        Audio212904_PlaylistManager.setLastPlaylist( playlist );
        startService( playlistIntent );
    }

    /**
     * Puts artist, album and year in brackets after the title, comma-separated, leaving out empty
     * parts. For example, title "T" with artist "A" and year "Y" gives "T (A, Y)". Streams append
     * a space and their URI. With no title, the URI alone is used, or an empty string. The result
     * fills listening_to.
     */
    private String nowPlayingText( AudioItem item )
    {
        String songTitle = "";
        if ( item != null )
        {
            songTitle = item.title;
            if ( songTitle != null && songTitle.length() > 0 )
            {
                String artist = item.artist,
                album = item.album,
                year = item.year;
                boolean hasArtist = ( artist != null && artist.length() > 0 ),
                hasAlbum = ( album != null && album.length() > 0 ),
                hasYear = ( year != null && year.length() > 0 );
                if ( hasArtist || hasAlbum || hasYear )
                {
                    songTitle = songTitle + " (";
                    if ( hasArtist )
                    {
                        songTitle = songTitle + artist;
                        if ( hasAlbum )
                        {
                            songTitle = songTitle + ", " + album;
                        }
                        if ( hasYear )
                        {
                            songTitle = songTitle + ", " + year;
                        }
                    }
                    else if ( hasAlbum )
                    {
                        songTitle = songTitle + album;
                        if ( hasYear )
                        {
                            songTitle = songTitle + ", " + year;
                        }
                    }
                    else if ( hasYear )
                    {
                        songTitle = songTitle + year;
                    }
                    songTitle = songTitle + ")";
                }
                if ( item.isStream() )
                {
                    if ( songTitle.length() > 0 )
                    {
                        songTitle = songTitle + " ";
                    }
                    songTitle = songTitle + item.uri;
                }
            }
            else
            {
                String url = item.uri;
                if ( url != null && url.length() > 0 )
                {
                    songTitle = item.uri;
                }
                else
                {
                    songTitle = "";
                }
            }
        }
        return getString( R.string.listening_to, songTitle );
    }

	/**
	 * Reschedules itself one second later while the service is playing, and stops rescheduling
	 * once playback stops. A position of -1 is passed to setProgress, which ProgressBar clamps to
	 * its minimum, and the time shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
		   if ( audioService != null )
		   {
               if ( seekBar != null )
               {
                   int pos = audioService.getCurrentPosition();
                   if ( pos != -1 )
                   {
                       seekBar.setProgress( pos );
                       setCurrentTimeText( TimeFormatter.format( pos ) );
                   }
                   else
                   {
                       seekBar.setProgress( pos );
                       setCurrentTimeText( "0:00" );
                   }
                   if ( audioService.isPlaying() )
                   {
                       seekBar.postDelayed( progressUpdater, 1000 );
                   }
               }
		   }
		}
	};

    /**
     * The group id names the action and the item id carries the list position;
     * onContextItemSelected reads both. Info (group 6) needs a non-null item. Ringtone (group 1)
     * is added only on devices with phone service. Notification (2), alarm (3) and share (4)
     * follow their feature flags.
     */
    @Override
    public void onCreateItemContextMenu( ContextMenu menu, int position )
    {
        if ( playlist != null )
        {
            if ( playlist.isValidIndex( position ) )
            {
                AudioItem item = playlist.getItem( position );
                if ( item != null )
                {
                    menu.setHeaderTitle( item.title );
                    // Group 6: track info
                    menu.add( 6, position, Menu.NONE, R.string.audio_context_menu_track_info );
                }
                else
                {
                    menu.setHeaderTitle( R.string.audio_context_menu_title );
                }

                if ( ringtoneMenuEnabled && hasPhone() )
                {
                    menu.add( 1, position, Menu.NONE, R.string.audio_context_menu_ringtone );
                }
                if ( notificationMenuEnabled )
                {
                    menu.add( 2, position, Menu.NONE, R.string.audio_context_menu_notification_sound );
                }
                if ( alarmMenuEnabled )
                {
                    menu.add( 3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound );
                }
                if ( shareMenuEnabled )
                {
                    menu.add( 4, position, Menu.NONE, R.string.audio_context_menu_share );
                }
            }
        }
    }

    /**
     * Sets a sound only if external storage is mounted and the position is valid. Live streams are
     * refused, as is a ringtone on a device without phone service. Otherwise SetRingtoneService
     * gets the item, the playlist folder and the RingtoneManager type, and reports back by
     * broadcast.
     */
    private void setTrackAsSound( int itemId, int type )
    {
        if ( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
        {
            if ( playlist != null )
            {
                AudioItem selectedItem = ( playlist.isValidIndex( itemId ) ) ? playlist.getItem( itemId ) : null;
                if ( selectedItem != null )
                {
                    if ( selectedItem.streamType.isLiveStream() )
                    {
                        Toast.makeText( this,
                            getString( R.string.unable_to_set_live_stream, getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
                    }
                    else
                    {
                        // Don't set a ringtone on devices without phone service.
                        if ( hasPhone() || type != RingtoneManager.TYPE_RINGTONE )
                        {
                            Intent setRingtoneIntent = new Intent( this, SetRingtoneService.class );
                            setRingtoneIntent.putExtra( "net.bravenix.pml.offlinemp3vol1.SetRingtoneService.AUDIO_ITEM", selectedItem );
                            setRingtoneIntent.putExtra( "net.bravenix.pml.offlinemp3vol1.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                            setRingtoneIntent.putExtra( "net.bravenix.pml.offlinemp3vol1.SetRingtoneService.RINGTONE_TYPE", type );
                            startService( setRingtoneIntent );
                        }
                        else
                        {
                            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( type ) ), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName( int soundType )
    {
        String soundTypeName = null;
        switch ( soundType )
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                soundTypeName = getString( R.string.ringtone );
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                soundTypeName = getString( R.string.notification_sound );
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                soundTypeName = getString( R.string.alarm_sound );
                break;
            }
            default:
            {
                throw new IllegalArgumentException( "Invalid type: " + soundType );
            }
        }
        return soundTypeName;
    }

    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
        // phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * -1 in both means no sound request is pending. They hold the request across the permission
     * dialogs, the settings screen and the permission callback. Each branch of the flow resets
     * them when it finishes or is refused.
     */
    private int pendingItemPosition = -1;
    private int permissionRequestCode = -1;

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        boolean result;
        Intent shareIntent;
        int itemId = item.getItemId();
        // An item id of -1 carries no list position, so the base class handles it. Handled groups
        // return true, and unknown groups go to the base class.
        if ( itemId != -1 )
        {
            switch ( item.getGroupId() )
            {
                case 1: // Ringtone
                {
                    // Each sound entry first makes sure settings can be written, then asks for
                    // storage. The request codes 1, 2 and 3 match these groups and the cases in
                    // requestStoragePermission and onRequestPermissionsResult.
                    if ( ringtoneMenuEnabled )
                    {
                        if ( canWriteSettings() )
                        {
                            requestStoragePermission( 1, itemId );
                        }
                        else
                        {
                            requestWriteSettingsPermission( 1, itemId );
                        }
                    }
                    break;
                }
                case 2: // Notification sound
                {
                    if ( notificationMenuEnabled )
                    {
                        if ( canWriteSettings() )
                        {
                            requestStoragePermission( 2, itemId );
                        }
                        else
                        {
                            requestWriteSettingsPermission( 2, itemId );
                        }
                    }
                    break;
                }
                case 3: // Alarm sound
                {
                    if ( alarmMenuEnabled )
                    {
                        if ( canWriteSettings() )
                        {
                            requestStoragePermission( 3, itemId );
                        }
                        else
                        {
                            requestWriteSettingsPermission( 3, itemId );
                        }
                    }
                    break;
                }
                case 4: // Share
                {
                    if ( shareMenuEnabled )
                    {
                        shareIntent = null;
                        if ( playlist != null )
                        {
                            // The position is not checked here; getItem's null result leads to a
                            // toast.
                            AudioItem selectedItem = playlist.getItem( itemId );
                            if ( selectedItem != null )
                            {
                                String shareText = nowPlayingText( selectedItem );
                                if ( shareText.length() == 0 )
                                {
                                    shareText = getString( R.string.listening_to, ThemeResolver.getColorName( this, defaultTextColor ) );
                                }
                                shareIntent = new Intent( android.content.Intent.ACTION_SEND );
                                shareIntent.setType( "text/plain" );
                                shareIntent.putExtra( android.content.Intent.EXTRA_TEXT, shareText );
                            }
                            else
                            {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if ( shareIntent != null )
                        {
                            startActivity( shareIntent );
                        }
                    }
                    break;
                }
                case 6: // Track info
                {
                    if ( playlist != null )
                    {
                        AudioItem selectedItem = playlist.getItem( itemId );
                        if ( selectedItem != null )
                        {
                            // Only the item is stored here. Showing the progress dialog triggers
                            // onPrepareDialog, which starts the lookup for trackInfoItem.
                            trackInfoItem = selectedItem;
                            showDialog( DIALOG_GETTING_TRACKINFO );
                        }
                    }
                    break;
                }
                case 11: // Download and play
                {
                    if ( playlist != null )
                    {
                        AudioItem selectedItem = playlist.getItem( itemId );
                        if ( selectedItem != null && selectedItem.isDownloadable() && !selectedItem.streamType.isLiveStream() )
                        {
                            // With a bound cache service, the download starts directly, with
                            // autoplay on. Otherwise a DOWNLOAD intent with AUTOPLAY true goes to
                            // the cache service. Live streams and items that cannot be downloaded
                            // are skipped.
                            if ( audioCacheService != null )
                            {
                                audioCacheService.download( selectedItem.uri, false, true );
                            }
                            else
                            {
                                // Download file at index and autoplay when ready.
                                Intent cacheIntent = new Intent( "net.bravenix.pml.offlinemp3vol1.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                cacheIntent.putExtra( "net.bravenix.pml.offlinemp3vol1.extra.FROM_URI", selectedItem.uri );
                                cacheIntent.putExtra( "net.bravenix.pml.offlinemp3vol1.extra.AUTOPLAY", true );
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                case 12: // Download
                {
                    if ( playlist != null )
                    {
                        AudioItem selectedItem = playlist.getItem( itemId );
                        if ( selectedItem != null && selectedItem.isDownloadable() && !selectedItem.streamType.isLiveStream() )
                        {
                            // Same as download-and-play, with autoplay off.
                            if ( audioCacheService != null )
                            {
                                audioCacheService.download( selectedItem.uri, false, false );
                            }
                            else
                            {
                                // Start download and return to activity.
                                Intent cacheIntent = new Intent( "net.bravenix.pml.offlinemp3vol1.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                cacheIntent.putExtra( "net.bravenix.pml.offlinemp3vol1.extra.FROM_URI", selectedItem.uri );
                                cacheIntent.putExtra( "net.bravenix.pml.offlinemp3vol1.extra.AUTOPLAY", false );
                                startService( cacheIntent );
                            }
                        }
                    }
                    break;
                }
                case 13: // Cancel download
                {
                    // Cancelling needs a bound cache service; without one the selection does
                    // nothing.
                    if ( playlist != null && audioCacheService != null )
                    {
                        AudioItem selectedItem = playlist.getItem( itemId );
                        if ( selectedItem != null )
                        {
                            audioCacheService.cancelDownload( selectedItem.uri );
                        }
                    }
                    break;
                }
                case 14: // Play
                {
                    // Groups 14 and 15 both start the selected row.
                    playTrackAt( itemId );
                    break;
                }
                case 15: // Play
                {
                    playTrackAt( itemId );
                    break;
                }
                case 16: // Pause
                {
                    // Pause and stop apply only when the service holds this list and the selected
                    // row is its current track, so another list's playback is not touched.
                    if ( audioService != null && playlist != null
                        && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentItem( itemId ) )
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume( false );
                        Intent serviceIntent = new Intent( audioService.getPauseAction(), null, Audio212904.this, audioService.getClass() );
                        startService( serviceIntent );
                    }
                    break;
                }
                case 17: // Stop
                {
                    if ( audioService != null && playlist != null
                        && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentItem( itemId ) )
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume( false );
                        Intent serviceIntent = new Intent( audioService.getStopAction(), null, Audio212904.this, audioService.getClass() );
                        startService( serviceIntent );
                    }
                    break;
                }
                case 18: // Rewind
                {
                    if ( audioService != null && playlist != null )
                    {
                        boolean listChanged;
                        // On the current track, playback seeks to 0 and the cache's saved position
                        // for that URL is cleared. On another track, only the saved position is
                        // cleared, and only if the cache service is bound. The rows redraw when
                        // anything changed.
                        if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentItem( itemId ) )
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoResume( false );
                            // Go to start
                            audioService.seekTo( 0 );
                            if ( audioCacheService != null )
                            {
                                // Forget the saved position
                                audioCacheService.setProgress( playlist.getUrl( itemId ), 0 );
                            }
                            listChanged = true;
                        }
                        else if ( audioCacheService != null )
                        {
                            audioCacheService.setProgress( playlist.getUrl( itemId ), 0 );
                            listChanged = true;
                        }
                        else
                        {
                            listChanged = false;
                        }
                        if ( listChanged )
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null )
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: // Delete download
                {
                    if ( playlist != null )
                    {
                        AudioItem selectedItem = playlist.getItem( itemId );
                        if ( selectedItem != null )
                        {
                            // Deletes directly through the bound cache service, or sends a DELETE
                            // intent with the URI when it is not bound.
                            if ( audioCacheService != null )
                            {
                                audioCacheService.deleteFile( selectedItem.uri );
                            }
                            else
                            {
                                // Delete the cached file through the cache service.
                                Intent cacheIntent = new Intent( "net.bravenix.pml.offlinemp3vol1.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                                cacheIntent.putExtra( "net.bravenix.pml.offlinemp3vol1.extra.FROM_URI", selectedItem.uri );
                                startService( cacheIntent );

                            }
                        }
                    }
                    break;
                }
                default:
                {
                    return super.onContextItemSelected( item );
                }
            }
            result = true;
        }
        else
        {
            result = super.onContextItemSelected( item );
        }
        return result;
    }

    private boolean canWriteSettings()
    {
        // Before Android M, WRITE_SETTINGS is granted at install time, so only M and later ask
        // Settings.System.canWrite.
        return ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) ? Settings.System.canWrite( this ) : true;
    }

    private void showChoiceDialog( String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener )
    {
        // Both buttons share one click listener, which tells them apart by the which argument.
        // Back or a touch outside goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder( this ).setMessage( message ).setPositiveButton( android.R.string.ok, clickListener ).setNegativeButton( android.R.string.cancel, clickListener ).setOnCancelListener( cancelListener ).create().show();
    }

    /**
     * Remembers the request, then on OK opens the system write-settings screen for this package;
     * onActivityResult continues from there. The negative button or a cancel drops the pending
     * request.
     */
    private void requestWriteSettingsPermission( int requestCode, int itemPosition )
    {
        this.permissionRequestCode = requestCode;
        this.pendingItemPosition = itemPosition;

        showChoiceDialog(getString( R.string.write_settings_permission_request ),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    switch( which )
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                            intent.setData(Uri.parse( "package:net.bravenix.pml.offlinemp3vol1" ) );
                            startActivityForResult( intent, WRITE_SETTINGS_REQUEST_CODE );
                            break;
                        }
                        default:
                        {
                            permissionRequestCode = -1;
                            pendingItemPosition = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel( DialogInterface dialog )
                {
                    permissionRequestCode = -1;
                    pendingItemPosition = -1;
                }
            }
        );
    }

    /**
     * With storage already granted, the sound is set at once for the remembered position and the
     * pending state is reset. Otherwise the request is made, after a rationale dialog when Android
     * asks for one, and onRequestPermissionsResult continues with the same code.
     */
    private void requestStoragePermission( final int requestCode, int itemPosition )
    {
        this.permissionRequestCode = requestCode;
        this.pendingItemPosition = itemPosition;

        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
        {
            // Permission is not granted
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                // Explain why the permission is needed before requesting it.
                showChoiceDialog(getString( R.string.file_save_permission_request ),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            switch( which )
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // The dialog callback runs later, so it reads the request code
                                    // from the field set above.
                                    ActivityCompat.requestPermissions( Audio212904.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequestCode );
                                    break;
                                }
                                default:
                                {
                                    permissionRequestCode = -1;
                                    pendingItemPosition = -1;
                                    break;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel( DialogInterface dialog )
                        {
                            permissionRequestCode = -1;
                            pendingItemPosition = -1;
                        }
                    }
                );
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
            }
        }
        else
        {
            // Permission has already been granted.
            switch ( requestCode )
            {
                case 1:
                {
                    setTrackAsSound( pendingItemPosition, RingtoneManager.TYPE_RINGTONE );
                    break;
                }
                case 2:
                {
                    setTrackAsSound( pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                }
                case 3:
                {
                    setTrackAsSound( pendingItemPosition, RingtoneManager.TYPE_ALARM );
                    break;
                }
                default:
                {
                    break;
                }
            }
            permissionRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
    {
        // Codes 1 to 3 set the remembered sound only if the first result is a grant; an empty
        // result array, as for an interrupted request, does nothing. Other codes go to the base
        // class. The pending request is reset in every case.
        switch( requestCode )
        {
            case 1:
            {
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setTrackAsSound( pendingItemPosition, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            }
            case 2:
            {
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setTrackAsSound( pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            }
            case 3:
            {
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    setTrackAsSound( pendingItemPosition, RingtoneManager.TYPE_ALARM );
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
            }
        }

        this.permissionRequestCode = -1;
        this.pendingItemPosition = -1;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // After the settings screen, the write permission is checked again. If granted and a
        // request is pending, the storage step runs with the saved code and position; if not
        // granted, the request is dropped. The base class always receives the result.
        if ( requestCode == WRITE_SETTINGS_REQUEST_CODE ) {
            if ( canWriteSettings() )
            {
                if ( permissionRequestCode != -1 && pendingItemPosition != -1 )
                {
                    requestStoragePermission( permissionRequestCode, pendingItemPosition );
                }
            }
            else
            {
                this.permissionRequestCode = -1;
                this.pendingItemPosition = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

}
