/*
 * Drives each of the three playlist managers through EXPAND, SAVE, LOAD and CANCEL intents,
 * running every intent on a fresh Robolectric IntentService and reading the outcome from the
 * broadcasts the application recorded. The managers keep their playlist in static state, so seed
 * and current reach it through the class itself. Within one manager the steps build on each other
 * in order: the expanded playlist is saved, saved again, then loaded back and compared. Actions,
 * extras, file name and resource names are all derived from the screen name, so one loop body
 * serves all three managers.
 */
package net.bravenix.pml.offlinemp3vol1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.util.List;

/**
 * Each screen's playlist manager answering the intents its screen sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Prefix of every extra key the test writes and reads; each key is this prefix plus an
	 * upper-case name such as FILENAME, STATUS or PLAYLIST_ID.
	 */
	private static final String EXTRA = "net.bravenix.pml.offlinemp3vol1.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();

	private Intent intent(String screen, String action, String filename) {
		// The action is screen-specific: screen Audio212900 with action LOAD gives
		// net.bravenix.pml.offlinemp3vol1.Audio212900.PlaylistManager.action.LOAD; the filename
		// extra is put even when null, as for CANCEL.
		Intent intent = new Intent("net.bravenix.pml.offlinemp3vol1." + screen + ".PlaylistManager.action." + action);
		intent.putExtra(EXTRA + "FILENAME", filename);
		return intent;
	}

	private int array(String name) {
		// The array names are assembled per screen, so the id is looked up at run time;
		// getIdentifier gives 0 when no such array exists.
		return app.getResources().getIdentifier(name, "array", app.getPackageName());
	}

	/** Runs the intent on a new manager, as its worker thread does; returns the last broadcast. */
	private Intent handle(Class<? extends IntentService> manager, Intent intent) {
		// handleIntent runs the intent synchronously on the test thread, so its broadcasts are
		// already recorded when lastBroadcast reads them.
		Robolectric.buildIntentService(manager, intent).create().handleIntent();
		return lastBroadcast();
	}

	private Intent lastBroadcast() {
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// Throws IndexOutOfBoundsException when nothing has been broadcast yet.
		return broadcasts.get(broadcasts.size() - 1);
	}

	private static void assertBroadcast(String screen, String what, Intent broadcast) {
		assertEquals("net.bravenix.pml.offlinemp3vol1." + screen + ".PlaylistManager.broadcast." + what, broadcast.getAction());
	}

	private static void seed(Class<?> manager, Playlist playlist) {
		// The setters differ by class (Audio212904 uses setLastPlaylist), so each class is matched
		// explicitly; any class other than the first two falls through to Audio212904.
		if (manager == Audio212900_PlaylistManager.class)
			Audio212900_PlaylistManager.setCurrentPlaylist(playlist);
		else if (manager == Audio212903_PlaylistManager.class)
			Audio212903_PlaylistManager.setCurrentPlaylist(playlist);
		else
			Audio212904_PlaylistManager.setLastPlaylist(playlist);
	}

	private static Playlist current(Class<?> manager) {
		if (manager == Audio212900_PlaylistManager.class)
			return Audio212900_PlaylistManager.getCurrentPlaylist();
		if (manager == Audio212903_PlaylistManager.class)
			return Audio212903_PlaylistManager.getCurrentPlaylist();
		return Audio212904_PlaylistManager.getLastPlaylist();
	}

	private PlaylistStatus status(Class<?> manager) throws Exception {
		// readStatus is static and takes a ContextWrapper, so it is invoked reflectively with a
		// null receiver; the Application is passed as that ContextWrapper.
		return (PlaylistStatus) manager.getDeclaredMethod("readStatus", ContextWrapper.class).invoke(null, app);
	}

	@Test
	public void managersExpandSaveLoadAndCancel() throws Exception {
		Class<?>[] managers = { Audio212900_PlaylistManager.class, Audio212903_PlaylistManager.class,
				Audio212904_PlaylistManager.class };
		for (Class<?> c : managers) {
			@SuppressWarnings("unchecked")
			Class<? extends IntentService> manager = (Class<? extends IntentService>) c;
			// Audio212903_PlaylistManager gives screen Audio212903, file Audio212903_playlist.json
			// and key Audio212903/playlist.
			String screen = c.getSimpleName().replace("_PlaylistManager", "");
			String file = screen + "_playlist.json";
			String key = screen + "/playlist";

			// EXPAND: the screen seeds the manager with an empty playlist and sends its arrays
			Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
			template.key = key;
			seed(manager, template.build());
			Intent expand = intent(screen, "EXPAND", file);
			for (String name : new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" })
				expand.putExtra(EXTRA + name + "_RES_ID", array(screen + "_track_" + name.toLowerCase().replace("track_", "")));
			expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
			// With SAVE_AFTER_EXPANDING the last broadcast is PLAYLIST_SAVED and the one before it
			// PLAYLIST_EXPANDED, which carries the playlist key.
			assertBroadcast(screen, "PLAYLIST_SAVED", handle(manager, expand));
			List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
			Intent expanded = broadcasts.get(broadcasts.size() - 2);
			assertBroadcast(screen, "PLAYLIST_EXPANDED", expanded);
			assertEquals(key, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
			Playlist built = current(manager);
			assertEquals(3, built.size());
			assertEquals(screen, built.folder);
			assertEquals(PlaylistStatus.SAVED, status(manager));
			assertTrue(new File(app.getFilesDir(), file).isFile());

			// SAVE writes the manager's playlist
			seed(manager, null);
			// With no playlist seeded, SAVE must answer with an ERROR broadcast whose STATUS is
			// ERROR_SAVING.
			Intent noPlaylist = handle(manager, intent(screen, "SAVE", file));
			assertBroadcast(screen, "ERROR", noPlaylist);
			assertEquals("ERROR_SAVING", noPlaylist.getStringExtra(EXTRA + "STATUS"));
			seed(manager, built);
			assertBroadcast(screen, "PLAYLIST_SAVED", handle(manager, intent(screen, "SAVE", file)));

			// LOAD: a fresh file gives the playlist, an old or missing one does not
			seed(manager, null);
			assertBroadcast(screen, "PLAYLIST_LOADED", handle(manager, intent(screen, "LOAD", file)));
			assertTrue(current(manager).matches(built));
			// The sleep makes the saved file at least 5 ms old, so a MAX_AGE_MILLISECS of 1 is
			// exceeded and the load must report STALE.
			Thread.sleep(5);
			Intent stale = intent(screen, "LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
			Intent notLoaded = handle(manager, stale);
			assertBroadcast(screen, "PLAYLIST_NOT_LOADED", notLoaded);
			assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
			notLoaded = handle(manager, intent(screen, "LOAD", "missing.json"));
			assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

			// CANCEL reaches the manager before the load it queued behind
			IntentServiceController<? extends IntentService> controller =
					Robolectric.buildIntentService(manager, intent(screen, "LOAD", file)).create();
			// CANCEL is delivered through onStartCommand before handleIntent runs the LOAD the
			// controller was built with, so the LOAD must end as ERROR with CANCELLED_LOADING.
			controller.get().onStartCommand(intent(screen, "CANCEL", null), 0, 1);
			controller.handleIntent();
			assertBroadcast(screen, "ERROR", lastBroadcast());
			assertEquals("CANCELLED_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
		}
	}
}
