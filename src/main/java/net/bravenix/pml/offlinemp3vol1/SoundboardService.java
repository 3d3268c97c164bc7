/*
 * Routes incoming intent actions to the playback methods inherited from AudioService and plays
 * soundboard clips through it. onStartCommand matches each action string against the constants
 * below, and the get…Action methods hand back those same strings. State and player are shared with
 * the base class: play restarts a clip that is already playing, onPrepared marks playback as
 * Playing and refreshes the notification, and onPlaybackStarted takes audio focus.
 */
package net.bravenix.pml.offlinemp3vol1;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    final String ACTION_PLAY = "net.bravenix.pml.offlinemp3vol1.soundboard.action.PLAY";
    final String ACTION_PAUSE = "net.bravenix.pml.offlinemp3vol1.soundboard.action.PAUSE";
    final String ACTION_REWIND = "net.bravenix.pml.offlinemp3vol1.soundboard.action.REWIND";
    final String ACTION_SKIP = "net.bravenix.pml.offlinemp3vol1.soundboard.action.SKIP";
    final String ACTION_STOP = "net.bravenix.pml.offlinemp3vol1.soundboard.action.STOP";
    final String ACTION_URL = "net.bravenix.pml.offlinemp3vol1.soundboard.action.URL";
    final String ACTION_PAUSE_IF_PLAYING = "net.bravenix.pml.offlinemp3vol1.soundboard.action.PAUSE_IF_PLAYING";
    final String ACTION_PLAY_IF_PAUSED = "net.bravenix.pml.offlinemp3vol1.soundboard.action.PLAY_IF_PAUSED";

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        setState(PlaybackState.Playing);
        // Builds text such as "Title (playing)", using the title and the localized playing label,
        // before the notification is refreshed.
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent does nothing, and an action that matches none of the constants falls
        // through with no effect.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause(true);
            } else if (ACTION_SKIP.equals(action)) {
                skipTrack();
            } else if (ACTION_STOP.equals(action)) {
                stopPlayback();
            } else if (ACTION_REWIND.equals(action)) {
                rewind();
            } else if (ACTION_URL.equals(action)) {
                handleUrlIntent(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY means the system does not restart this service by itself if it is
        // killed while idle.
        return START_NOT_STICKY;
    }

    @Override
    final void onPlaybackStarted() {
        // Request audio focus for playback
        if (mode != Mode.Focused
                && audioFocus != null
                && audioFocus.requestFocus(AudioManager.STREAM_MUSIC)) {
            mode = Mode.Focused;
        }
    }

    /**
     * The pause, resume, complete and stop hooks are left empty on purpose.
     */
    @Override
    protected final void onPlaybackPaused() {}
    @Override
    protected final void onPlaybackResumed() {}
    @Override
    protected final void onPlaybackCompleted() {}

    @Override
    protected final void onPlaybackStopped() {}

    @Override
    final void play(Intent intent) {
        // When a clip is already playing and the player can seek, it is moved back to position 0
        // first. A repeated play request therefore restarts the clip from the beginning.
        if (state == PlaybackState.Playing && player != null
                && player.supportsAction(PlayerControls.Capability.SEEK_TO)) {
            player.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    protected final void onUrlChanged(String url) {
        // Nothing to do here for the soundboard
    }

    @Override
    protected final void onTrackProgress(String url, long progress) {
        // Nothing to do here for the soundboard
    }

    @Override
    public final String getPlayAction() {
        return ACTION_PLAY;
    }

    @Override
    public final String getPauseAction() {
        return ACTION_PAUSE;
    }

    @Override
    public final String getStopAction() {
        return ACTION_STOP;
    }

    @Override
    public final String getSkipAction() {
        return ACTION_SKIP;
    }

    @Override
    public final String getRewindAction() {
        return ACTION_REWIND;
    }

    @Override
    final int getSourceType() {
        return 1;
    }

    @Override
    final int getStreamType() {
        return AudioManager.STREAM_RING;
    }
}
