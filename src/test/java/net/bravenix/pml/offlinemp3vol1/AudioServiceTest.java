/*
 * Tests AudioService and SoundboardService by sending their start intents and idling the main
 * looper, then checking the playback state, the media player shadow and the broadcasts the screens
 * listen to. Two tests go through the screens instead: a Host binds the service, and rows and
 * buttons are clicked on Audio212900, Audio212903 or Audio212904. Every media player the code
 * creates is recorded in players, so lastPlayer is the most recently created one. The test
 * playlist has two asset tracks and one stream at STREAM_URL, and several tests change the shared
 * media info provider, which sets each track's length and preparation delay.
 */
package net.bravenix.pml.offlinemp3vol1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService and SoundboardService driven by their start intents, over Robolectric's
 * MediaPlayer: every data source is a 10 s track that prepares at once.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The shadow player serves every data source, so this address is only a key for the playlist
     * item and for addException.
     */
    private static final String STREAM_URL = "http://127.0.0.1:9/three.mp3";

    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Application app;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // 10000 ms long with a preparation delay of 0, so a player is prepared as soon as the
        // looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        playlist = new Playlist("Audio212900/test", "Test", new ArrayList<>(Arrays.asList(
                new AudioItem("track01.wav", "One", "", AudioItem.StreamType.ASSET),
                new AudioItem("track02.wav", "Two", "", AudioItem.StreamType.ASSET),
                new AudioItem(STREAM_URL, "Three", "", AudioItem.StreamType.STREAM))));
        playlist.folder = "Audio212900";
    }

    /**
     * The playlist is set before any intent, so a track index sent later refers to it.
     */
    private <T extends AudioService> T service(Class<T> serviceClass) {
        T service = Robolectric.buildService(serviceClass).create().get();
        service.setPlaylist(playlist);
        return service;
    }

    /**
     * A trackIndex below 0 sends no EXTRA_TRACK_INDEX, as the notification's buttons do; the idle
     * runs the prepared callback and the broadcasts it posts.
     */
    private void send(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action);
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> broadcastValues(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                // String.valueOf turns int extras into text, so the player type 0 compares as "0",
                // and a missing extra gives "null".
                values.add(String.valueOf(intent.getExtras().get(extra)));
            }
        }
        return values;
    }

    private ShadowMediaPlayer lastPlayer() {
        return players.get(players.size() - 1);
    }

    @Test
    public void playingATrackStartsItAndTellsTheScreens() {
        AudioService service = service(AudioService.class);
        send(service, service.getPlayAction(), 1);

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer().getState());
        assertEquals("Two", service.getTitle());
        assertEquals(10000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        // Preparing comes before Playing, and AudioService marks both broadcasts with player type
        // 0, where the soundboard uses 1.
        assertEquals(Arrays.asList("Preparing", "Playing"),
                broadcastValues(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_STATE));
        assertEquals(Arrays.asList("0", "0"),
                broadcastValues(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_PLAYER_TYPE));
        assertEquals(Arrays.asList("Two"),
                broadcastValues(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.EXTRA_NOW_PLAYING_TEXT));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertNotNull(shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest());

        // After 2500 ms of playback, at least one position update must have been broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(broadcastValues(AudioService.BROADCAST_POSITION_CHANGED, AudioService.EXTRA_SEEK_POSITION).isEmpty());
    }

    @Test
    public void tappingARowOnEachScreenPlaysItAndTheScreenFollows() {
        Class<?>[] screens = { Audio212900.class, Audio212903.class, Audio212904.class };
        for (Class<?> screen : screens) {
            // Each screen gets its own Host and service, so no state carries over from the screen
            // tested before.
            Host host = new Host();
            AudioService service = host.bind(AudioService.class);
            AppCompatActivity activity = Robolectric.buildActivity(screen.asSubclass(AppCompatActivity.class)).setup().get();
            host.deliverStartedServices();
            RecyclerView list = activity.findViewById(R.id.recycler);
            // The title is read from the row itself, so the test does not depend on the strings a
            // screen shows.
            String title = ((TextView) list.getChildAt(1).findViewById(R.id.row_title)).getText().toString();
            list.getChildAt(1).performClick();
            host.deliverStartedServices();

            assertEquals(screen.getSimpleName(), AudioService.PlaybackState.Playing, service.getPlaybackState());
            assertEquals(title, service.getTitle());
            assertEquals(title, ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
            // 10000 ms formats as 0 minutes and 10 seconds, "0:10".
            assertEquals("0:10", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
            assertEquals(10000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            int progress = ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress();
            // After 3000 ms the seek bar has moved at least 2000 ms, which leaves room for the
            // update interval.
            assertTrue(progress >= 2000);
            assertEquals(TimeFormatter.format(progress), ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
            assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

            activity.findViewById(R.id.pause).performClick();
            host.deliverStartedServices();
            assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

            // A track paused while it prepares still brings its own length to the player bar.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 500));
            list.getChildAt(0).performClick();
            activity.findViewById(R.id.pause).performClick();
            host.deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
            // The 6000 ms length arrives once the track is prepared, even though it stays paused,
            // and formats as "0:06".
            assertEquals("0:06", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
            assertEquals(6000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
            // Restores the 10 s tracks and stops playback, so the next screen starts from the same
            // state.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
            service.stopPlayback();
        }
    }

    @Test
    public void pauseResumesTheSameTrackAndStopUnloadsIt() {
        AudioService service = service(AudioService.class);
        send(service, service.getPlayAction(), 0);
        send(service, service.getPauseAction(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(ShadowMediaPlayer.State.PAUSED, lastPlayer().getState());
        // Pausing takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Play without a track index, as the notification sends it, resumes the loaded player.
        send(service, service.getPlayAction(), -1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // Still one player: resuming reuses the loaded player instead of loading the track again.
        assertEquals(1, players.size());

        send(service, service.getStopAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertFalse(service.hasCurrentTrack());
        // With no track loaded the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
        // END means the player was released on stop.
        assertEquals(ShadowMediaPlayer.State.END, lastPlayer().getState());
        List<String> texts = broadcastValues(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED,
                AudioService.EXTRA_NOW_PLAYING_TEXT);
        // The last now-playing text is empty, which clears it on the screens.
        assertEquals("", texts.get(texts.size() - 1));
        assertNotNull(shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAbandonedAudioFocusListener());
    }

    @Test
    public void audioFocusLossPausesAndOnlyAPassingLossResumes() {
        AudioService service = service(AudioService.class);
        send(service, service.getPlayAction(), 0);
        ShadowAudioManager audioManager = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        AudioManager.OnAudioFocusChangeListener listener = audioManager.getLastAudioFocusRequest().listener;

        // A passing loss pauses playback, and the next gain resumes it.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        // A lasting loss pauses too, but a later gain does not resume.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
    }

    @Test
    public void aPauseWhilePreparingHoldsAndPlayAfterALastingLossAsksForFocusAgain() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 500));
        AudioService service = service(AudioService.class);
        // Index 2 is the stream, which now takes 500 ms to prepare.
        send(service, service.getPlayAction(), 2);
        // ASSERT makes any call the player's state does not allow fail the test, so the service
        // may not pause a player that is still preparing.
        lastPlayer().setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        send(service, service.getPauseAction(), -1);
        // The pause is held while preparing and applied once the player is prepared.
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(ShadowMediaPlayer.State.PREPARED, lastPlayer().getState());
        // No Playing comes between Preparing and Paused, so the track never starts.
        assertEquals(Arrays.asList("Preparing", "Paused"),
                broadcastValues(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_STATE));
        List<Notification> notifications = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // While paused, the notification's first action is the play button.
        assertEquals(app.getString(R.string.audio_notification_play), notifications.get(0).actions[0].title);

        send(service, service.getPlayAction(), -1);
        assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer().getState());
        ShadowAudioManager audioManager = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        ShadowAudioManager.AudioFocusRequest focus = audioManager.getLastAudioFocusRequest();
        // A lasting focus loss makes the next play request focus again, shown by a new focus
        // request object.
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        send(service, service.getPlayAction(), -1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertNotSame(focus, audioManager.getLastAudioFocusRequest());
    }

    @Test
    public void nextPreviousAndTrackEndsFollowThePlaylistModes() {
        AudioService service = service(AudioService.class);
        send(service, service.getPlayAction(), 0);
        send(service, service.getNextAction(), -1);
        assertEquals("Two", service.getTitle());
        send(service, service.getPreviousAction(), -1);
        assertEquals("One", service.getTitle());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK repeat, the end of a track plays the same track again.
        lastPlayer().invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("One", service.getTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service, service.getPlayAction(), 2);
        // With ALL_TRACKS repeat, the end of the last track (index 2) wraps to the first.
        lastPlayer().invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("One", service.getTitle());

        // Shuffled, each track plays once; after the last one playback stops.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<String> titles = new ArrayList<>();
        // The loop ends when playback stops after the last shuffled track.
        while (service.isPlaying()) {
            titles.add(service.getTitle());
            lastPlayer().invokeCompletionListener();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, titles.size());
        assertTrue(titles.containsAll(Arrays.asList("One", "Two", "Three")));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void aTrackThatCannotBeLoadedStopsAndReportsTheError() {
        // Setting the stream as a data source now throws, as an unreachable URL would.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM_URL), new IOException("unreachable"));
        AudioService service = service(AudioService.class);
        send(service, service.getPlayAction(), 2);

        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // No current item is kept after the failed load, and a single error broadcast carries the
        // playback error text.
        assertNull(service.getCurrentItem());
        assertEquals(Arrays.asList(app.getString(R.string.audio_error_playback)),
                broadcastValues(AudioService.BROADCAST_ERROR, AudioService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void soundboardRestartsASoundPlayedAgainAndRewinds() {
        SoundboardService service = service(SoundboardService.class);
        send(service, service.getPlayAction(), 0);
        service.seekTo(4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4000, service.getCurrentPosition());

        // Playing the sound that is loaded again restarts it from 0 on the same player instead of
        // creating another one.
        send(service, service.getPlayAction(), 0);
        assertEquals(0, service.getCurrentPosition());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(1, players.size());

        service.seekTo(4000);
        shadowOf(Looper.getMainLooper()).idle();
        send(service, service.getRewindAction(), -1);
        assertEquals(0, service.getCurrentPosition());

        send(service, service.ACTION_PAUSE_IF_PLAYING, -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        send(service, service.ACTION_PLAY_IF_PAUSED, -1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // Every state broadcast of the soundboard carries player type 1.
        assertEquals(Arrays.asList("1", "1", "1", "1"),
                broadcastValues(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_PLAYER_TYPE));
    }

    @Test
    public void aRowTappedWhileShufflingIsFollowedByEveryOtherTrack() {
        Host host = new Host();
        AudioService service = host.bind(AudioService.class);
        AppCompatActivity activity = Robolectric.buildActivity(Audio212904.class).setup().get();
        host.deliverStartedServices();
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(2).performClick();
        host.deliverStartedServices();
        // Shuffle is turned on while the last row plays, so that row heads the drawn order.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        list.getChildAt(0).performClick();
        host.deliverStartedServices();

        List<String> titles = new ArrayList<>();
        // At most four rounds, so a track played twice shows up as a fourth title instead of
        // looping forever.
        for (int i = 0; i < 4 && service.isPlaying(); i++) {
            titles.add(service.getTitle());
            lastPlayer().invokeCompletionListener();
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<String> rows = Arrays.asList(app.getResources().getStringArray(R.array.Audio212904_track_titles));
        assertEquals(3, titles.size());
        // The tapped row plays first, and together with the count of 3 every row plays exactly
        // once before playback stops.
        assertEquals(rows.get(0), titles.get(0));
        assertTrue(titles.containsAll(rows));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }
}
