package net.bravenix.pml.offlinemp3vol1;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it, one item at a time, through a MediaPlayer: asset items
 * from the app's assets (playlist folder + item uri), everything else by its URL. It takes its
 * actions as start intents, reports what happens as broadcasts limited to this app's package, and
 * shows a notification while a track is loaded. SoundboardService reuses it through the hooks
 * and action getters below.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    enum Mode {
        NoFocus, Focused
    }

    static final String EXTRA_TRACK_INDEX = "net.bravenix.pml.offlinemp3vol1.extra.TRACK_INDEX";
    static final String BROADCAST_STATE_CHANGED = "net.bravenix.pml.offlinemp3vol1.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "net.bravenix.pml.offlinemp3vol1.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "net.bravenix.pml.offlinemp3vol1.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "net.bravenix.pml.offlinemp3vol1.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "net.bravenix.pml.offlinemp3vol1.broadcast.ERROR";
    static final String EXTRA_STATE = "net.bravenix.pml.offlinemp3vol1.extra.STATE";
    static final String EXTRA_PLAYER_TYPE = "net.bravenix.pml.offlinemp3vol1.extra.PLAYER_TYPE";
    static final String EXTRA_SEEK_POSITION = "net.bravenix.pml.offlinemp3vol1.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "net.bravenix.pml.offlinemp3vol1.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "net.bravenix.pml.offlinemp3vol1.extra.ERROR_MESSAGE";

    private static final int NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_CHANNEL = "net.bravenix.pml.offlinemp3vol1.playback";
    private static final long POSITION_INTERVAL = 1000L;

    /**
     * Position in milliseconds at which the next prepared track starts. It is used once and then
     * goes back to 0.
     */
    int startPosition;

    PlaybackState state = PlaybackState.Stopped;
    PlayerControls player;
    AudioFocus audioFocus;
    Mode mode = Mode.NoFocus;

    private Playlist playlist;
    /**
     * The item loaded in the player; null while stopped.
     */
    private AudioItem currentItem;
    /**
     * Whether playback resumes by itself when audio focus comes back after a pause that the user
     * did not ask for.
     */
    private boolean autoResume;
    /**
     * A pause asked for while the track prepares: the prepared track then stays paused.
     */
    private boolean pauseWhenPrepared;
    private String notificationText = "";
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                int position = getCurrentPosition();
                Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, position);
                sendLocalBroadcast(intent);
                onTrackProgress(currentItem.uri, position);
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    /**
     * Asks for and gives back audio focus, and follows its changes: a passing loss pauses and
     * lets the gain resume, a lasting loss pauses for good.
     */
    class AudioFocus implements AudioManager.OnAudioFocusChangeListener {

        boolean requestFocus(int streamType) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.abandonAudioFocus(this);
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                mode = Mode.Focused;
                if (autoResume && state == PlaybackState.Paused) {
                    resume();
                }
            } else {
                mode = Mode.NoFocus;
                if (state == PlaybackState.Playing) {
                    pause(focusChange == AudioManager.AUDIOFOCUS_LOSS);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocus = new AudioFocus();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
                skipTrack();
            } else if (getPreviousAction().equals(action)) {
                previousTrack();
            } else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        if (mode == Mode.Focused) {
            audioFocus.abandonFocus();
            mode = Mode.NoFocus;
        }
        super.onDestroy();
    }

    //
    // Actions
    //

    /**
     * Plays the TRACK_INDEX item, or the playlist's current item when the intent has none. The
     * item already loaded is not started again: paused, it resumes; preparing or playing, it goes
     * on. A track started while shuffling draws a new play order, so every other track follows it.
     */
    void play(Intent intent) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        playlist.setCurrentIndex(index);
        if (state != PlaybackState.Stopped && AudioItem.isSame(playlist.getItem(index), currentItem)) {
            pauseWhenPrepared = false;
            if (state == PlaybackState.Paused) {
                resume();
            }
        } else {
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            playCurrentItem();
        }
    }

    /**
     * A pause the user asked for is not undone when audio focus comes back. Asked for while the
     * track prepares, the pause holds until it is prepared.
     */
    void pause(boolean userRequest) {
        if (state == PlaybackState.Preparing) {
            pauseWhenPrepared = true;
            autoResume = !userRequest;
        } else if (state == PlaybackState.Playing) {
            autoResume = !userRequest;
            setState(PlaybackState.Paused);
            setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            updateNotification();
        }
    }

    void pauseIfPlaying() {
        pause(true);
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    void stopPlayback() {
        handler.removeCallbacks(positionUpdater);
        currentItem = null;
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText();
        stopForeground(true);
        if (mode == Mode.Focused) {
            audioFocus.abandonFocus();
            mode = Mode.NoFocus;
        }
        stopSelf();
    }

    /**
     * Moves on to the next item as the playlist's modes say; at the end of the list playback
     * stops.
     */
    void skipTrack() {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playCurrentItem();
        } else {
            stopPlayback();
        }
    }

    void previousTrack() {
        if (playlist != null && playlist.previous()) {
            playCurrentItem();
        }
    }

    void rewind() {
        seekTo(0);
    }

    /**
     * Plays the playlist item whose uri is the intent's data.
     */
    void handleUrlIntent(Intent intent) {
        if (playlist != null) {
            int index = playlist.indexOfUri(intent.getDataString());
            if (index != -1) {
                playlist.setCurrentIndex(index);
                playCurrentItem();
            }
        }
    }

    public void seekTo(int position) {
        if (player != null && player.supportsAction(PlayerControls.Capability.SEEK_TO)) {
            player.seekTo(position);
        }
    }

    private void resume() {
        setState(PlaybackState.Playing);
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    /**
     * Loads the playlist's current item into a new player and prepares it; onPrepared starts it.
     */
    private void playCurrentItem() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        currentItem = playlist.getCurrentItem();
        pauseWhenPrepared = false;
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(getStreamType());
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String path = currentItem.uri;
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                mediaPlayer.setDataSource(currentItem.uri);
            }
        } catch (IOException | RuntimeException e) {
            mediaPlayer.release();
            stopPlayback();
            broadcastError(getString(R.string.audio_error_playback));
            return;
        }
        player = new PlayerControls(mediaPlayer, currentItem.streamType.isLiveStream(), this);
        sendLocalBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        onUrlChanged(currentItem.uri);
        setState(PlaybackState.Preparing);
        broadcastNowPlayingText();
        setNotificationText(getTitle());
        updateNotification();
        mediaPlayer.prepareAsync();
    }

    //
    // Player callbacks
    //

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (startPosition > 0 && player.supportsAction(PlayerControls.Capability.SEEK_TO)) {
            player.seekTo(startPosition);
        }
        startPosition = 0;
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setState(PlaybackState.Paused);
            setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
        } else {
            setState(PlaybackState.Playing);
            setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        }
        updateNotification();
    }

    /**
     * At a track's end the playlist's repeat and shuffle modes pick what follows; when they pick
     * nothing, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackCompleted();
        if (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playCurrentItem();
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        stopPlayback();
        broadcastError(getString(R.string.audio_error_playback));
        return true;
    }

    //
    // State
    //

    /**
     * Moves the player into the new state, calls the matching hook, records the state in the
     * playlist and broadcasts it.
     */
    void setState(PlaybackState newState) {
        PlaybackState oldState = state;
        state = newState;
        switch (newState) {
            case Playing:
                player.start();
                if (oldState == PlaybackState.Paused) {
                    onPlaybackResumed();
                }
                // Resuming asks for focus too, since a lasting loss paused the service without it.
                onPlaybackStarted();
                handler.post(positionUpdater);
                break;
            case Paused:
                handler.removeCallbacks(positionUpdater);
                // A track paused as soon as it is prepared has not started, so it cannot pause.
                if (oldState == PlaybackState.Playing) {
                    player.pause();
                }
                onPlaybackPaused();
                break;
            case Stopped:
                if (player != null) {
                    player.release();
                    player = null;
                }
                if (oldState != PlaybackState.Stopped) {
                    onPlaybackStopped();
                }
                break;
            default:
                break;
        }
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, getSourceType());
        sendLocalBroadcast(intent);
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /**
     * While a track is preparing or playing the service runs in the foreground with the
     * notification; paused, the notification stays but the service leaves the foreground.
     */
    void updateNotification() {
        Intent playIntent = new Intent(getPlayAction(), null, this, getClass());
        Intent pauseIntent = new Intent(getPauseAction(), null, this, getClass());
        Intent stopIntent = new Intent(getStopAction(), null, this, getClass());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTitle())
                .setContentText(notificationText)
                .setOnlyAlertOnce(true);
        if (state == PlaybackState.Paused) {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_notification_play),
                    servicePendingIntent(playIntent));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_notification_pause),
                    servicePendingIntent(pauseIntent));
        }
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_notification_stop),
                servicePendingIntent(stopIntent));
        Notification notification = builder.build();
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            startForeground(NOTIFICATION_ID, notification);
        } else {
            stopForeground(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        }
    }

    private PendingIntent servicePendingIntent(Intent intent) {
        return PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getTitle());
        sendLocalBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    //
    // Hooks
    //

    void onPlaybackStarted() {
        if (mode != Mode.Focused && audioFocus.requestFocus(getStreamType())) {
            mode = Mode.Focused;
        }
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackResumed() {
    }

    protected void onPlaybackCompleted() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onUrlChanged(String url) {
    }

    protected void onTrackProgress(String url, long progress) {
    }

    /**
     * The PLAYER_TYPE that state broadcasts carry.
     */
    int getSourceType() {
        return 0;
    }

    /**
     * The audio stream the player plays on and asks focus for.
     */
    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    public String getPlayAction() {
        return "net.bravenix.pml.offlinemp3vol1.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "net.bravenix.pml.offlinemp3vol1.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "net.bravenix.pml.offlinemp3vol1.audio.action.STOP";
    }

    public String getNextAction() {
        return "net.bravenix.pml.offlinemp3vol1.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "net.bravenix.pml.offlinemp3vol1.audio.action.PREVIOUS";
    }

    public String getSkipAction() {
        return "net.bravenix.pml.offlinemp3vol1.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "net.bravenix.pml.offlinemp3vol1.audio.action.REWIND";
    }

    //
    // What the screens read and set
    //

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the loaded item comes from a URL rather than from the app's assets.
     */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The loaded item's title, or "" while stopped.
     */
    public String getTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    /**
     * Milliseconds into the track, or -1 while no prepared track is loaded.
     */
    public int getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : -1;
    }

    /**
     * The track's length in milliseconds, or -1 while it is not known (not prepared, or live).
     */
    public int getDuration() {
        return player != null ? player.getDuration() : -1;
    }
}
