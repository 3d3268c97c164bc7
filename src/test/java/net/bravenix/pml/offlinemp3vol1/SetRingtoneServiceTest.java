/*
 * Tests that SetRingtoneService, given a track, an asset folder and a sound type as PREFIX-named
 * extras, puts the track's audio in the media store, makes it the default sound of that type, and
 * broadcasts RINGTONE_SET, or broadcasts ERROR when it cannot read the source. setSound runs the
 * service once on the test thread and returns the action of the latest broadcast. The service
 * tests then check that action against the content resolver's recorded inserts and the default
 * sound URI. The last test reaches the same service from three screens: long-press a row, pick a
 * sound type, answer the write-settings dialog and the storage prompt, then hand the started
 * service to Host and wait for its broadcast.
 */
package net.bravenix.pml.offlinemp3vol1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

/**
 * SetRingtoneService started with the extras the screens' context menu sends.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Every extra name and broadcast action the service uses starts with this prefix, so tests
     * build them as PREFIX + "AUDIO_ITEM" and compare actions with PREFIX + "RINGTONE_SET" or
     * PREFIX + "ERROR".
     */
    private static final String PREFIX = "net.bravenix.pml.offlinemp3vol1.SetRingtoneService.";
    // An asset track of the app: FOLDER + "/" + TRACK under src/main/assets.
    private static final String FOLDER = "Audio212900";
    private static final String TRACK = "track01.wav";

    /**
     * The shadows of this application record every broadcast and every content insert within a
     * test, so helpers read the last entry to see the newest.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * handleIntent runs the service on the calling thread, so its broadcast is already recorded
     * when this returns. If no broadcast was sent, get(-1) throws instead of returning.
     */
    private String setSound(String uri, AudioItem.StreamType streamType, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        // For ASSET items the uri is a file name inside FOLDER; for STREAM items it is a URL. The
        // title "Track" is what the TITLE column is later checked against.
        intent.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(uri, "Track", "", streamType));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        return broadcasts.get(broadcasts.size() - 1).getAction();
    }

    @Test
    public void assetTrackBecomesDefaultSoundOfEachType() throws Exception {
        // The three arrays are aligned by index: types[i] must land in dirs[i] with only flags[i]
        // set.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        // The asset bytes are read once and used as the expected content for all three types.
        byte[] track = read(app.getAssets().open(FOLDER + "/" + TRACK));
        for (int i = 0; i < types.length; i++) {
            assertEquals(PREFIX + "RINGTONE_SET", setSound(TRACK, AudioItem.StreamType.ASSET, types[i]));

            // Inserts accumulate over the loop, one per call, so the last one belongs to this
            // iteration.
            List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
            ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
            assertEquals(dirs[i], values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals(TRACK, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            assertEquals("Track", values.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals("audio/x-wav", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            for (int j = 0; j < flags.length; j++) {
                // Only the current type's flag is true: for i = 1 (notification), IS_RINGTONE and
                // IS_ALARM must be false and IS_NOTIFICATION true. The flag name is the failure
                // message.
                assertEquals(flags[j], i == j, values.getAsBoolean(flags[j]));
            }
            // The default sound of the type is the media store entry holding the track's audio.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertArrayEquals(track, read(app.getContentResolver().openInputStream(sound)));
        }
    }

    @Test
    public void trackAtAUrlIsCopiedFromThere() throws Exception {
        byte[] served = read(app.getAssets().open(FOLDER + "/" + TRACK));
        // Port 0 lets the system pick a free loopback port; backlog 0 takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tones/", exchange -> {
            // Answers any path under /tones/ with status 200, the exact body length and the asset
            // bytes.
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.start();
        try {
            // The display name is expected to be the URL's last path segment, "tone1.wav".
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tones/tone1.wav";
            assertEquals(PREFIX + "RINGTONE_SET", setSound(url, AudioItem.StreamType.STREAM, RingtoneManager.TYPE_RINGTONE));
            List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
            // This test makes only one insert, so the first statement is the service's.
            assertEquals("tone1.wav", inserts.get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
            assertArrayEquals(served, read(app.getContentResolver().openInputStream(sound)));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    /**
     * Drains the stream in 8192-byte chunks until read returns -1, then closes it.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void missingAssetBroadcastsErrorAndSetsNothing() {
        // No such file exists under FOLDER, so the service broadcasts ERROR instead of
        // RINGTONE_SET.
        assertEquals(PREFIX + "ERROR", setSound("missing.wav", AudioItem.StreamType.ASSET, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // A failed copy leaves no media store row behind.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }

    /**
     * Holds AudioService, bound once, for the screens built in the last test.
     */
    private final Host host = new Host();

    private void allowWriteSettings(boolean allowed) {
        // MODE_ERRORED stands for refusal and MODE_ALLOWED for a grant on the system page; the
        // mode is set for this process's uid and package.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Long-presses row 1, chooses entry 1 ringtone, 2 notification or 3 alarm; returns the row's track. */
    private static AudioItem choose(Activity screen, int entry) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The long press opens the context menu dialog; idling runs the posted work so the dialog
        // is showing before its item is clicked.
        list.getChildAt(1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
        shadowOf(Looper.getMainLooper()).idle();
        return ((AudioListAdapter) list.getAdapter()).getItem(1);
    }

    /** Answers the write-settings question; after OK the system page grants or not. */
    private void answerWriteSettings(Activity screen, int button, boolean granted) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling lets the button's handler run before the grant is modelled.
        shadowOf(Looper.getMainLooper()).idle();
        // Only OK leads to the system settings page, so only then is there an activity result to
        // deliver.
        if (button == Dialog.BUTTON_POSITIVE) {
            // The app op is set before the result arrives, so the screen's check on return sees
            // the answer. RESULT_OK is sent either way, and the op mode alone carries grant or
            // refusal.
            allowWriteSettings(granted);
            shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void eachScreenMakesTheLongPressedTrackEachSoundOnlyOnceAllowed() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // The wait loop below watches this list's size grow as broadcasts arrive.
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // External storage is mounted so that the copy has somewhere to go.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.bind(AudioService.class);
        // Each screen class is checked in turn against the same bound service.
        for (Class<? extends Activity> type : List.of(Audio212900.class, Audio212903.class, Audio212904.class)) {
            // Both permissions are reset per screen, so every screen first meets the
            // write-settings question and the storage prompt.
            allowWriteSettings(false);
            shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Activity screen = Robolectric.buildActivity(type).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // Services the screen started while being set up go to the host before the menu is
            // used.
            host.deliverStartedServices();
            // Write-settings refused, by Cancel or on the system page: nothing starts.
            AudioItem track = choose(screen, 1);
            answerWriteSettings(screen, Dialog.BUTTON_NEGATIVE, false);
            choose(screen, 1);
            answerWriteSettings(screen, Dialog.BUTTON_POSITIVE, false);
            assertNull(shadowOf(app).peekNextStartedService());

            // Entries 1 to 3 map to ringtone, notification and alarm. Only the first choice meets
            // the questions, because the grants made then stay in place.
            for (int i = 0; i < types.length; i++) {
                choose(screen, 1 + i);
                if (i == 0) {
                    answerWriteSettings(screen, Dialog.BUTTON_POSITIVE, true);
                    // The storage permission prompt, answered as a user who allows it.
                    ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
                    shadowOf(app).grantPermissions(request.requestedPermissions);
                    // The result is handed to the screen directly, as the user's answer to the
                    // storage prompt.
                    screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                            new int[] {PackageManager.PERMISSION_GRANTED});
                }
                // peek leaves the start queued, so deliverStartedServices below still hands it to
                // the host.
                Intent start = shadowOf(app).peekNextStartedService();
                assertEquals(track.uri, ((AudioItem) start.getParcelableExtra(PREFIX + "AUDIO_ITEM")).uri);
                assertEquals(types[i], start.getIntExtra(PREFIX + "RINGTONE_TYPE", -1));
                // The expected source is the folder extra joined to the track's uri by "/".
                String asset = start.getStringExtra(PREFIX + "AUDIO_FOLDER") + "/" + track.uri;
                // The service works off the test thread, so the loop polls for up to 500 × 10 ms,
                // about 5 s, for a broadcast beyond this count.
                int sent = broadcasts.size();
                host.deliverStartedServices();
                for (int wait = 0; wait < 500 && broadcasts.size() == sent; wait++) {
                    Thread.sleep(10);
                }
                // The first broadcast after delivery is the one this choice caused.
                Intent done = broadcasts.get(sent);
                assertEquals(PREFIX + "RINGTONE_SET", done.getAction());
                Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
                assertArrayEquals(read(app.getAssets().open(asset)), read(app.getContentResolver().openInputStream(sound)));
                // The screen must have registered its own nested SetRingtoneReceiver, matched by
                // class name, for the done broadcast.
                assertTrue(shadowOf(app).getReceiversForIntent(done).stream()
                        .anyMatch(r -> r.getClass().getName().equals(type.getName() + "$SetRingtoneReceiver")));
            }

            // The same row marked as a live stream: choosing alarm only shows a toast naming the
            // alarm sound, and starts no service.
            track.streamType = AudioItem.StreamType.LIVE_STREAM;
            choose(screen, 3);
            assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(app).peekNextStartedService());
        }
    }
}
