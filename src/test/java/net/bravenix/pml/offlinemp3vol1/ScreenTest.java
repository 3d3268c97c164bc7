/*
 * Launches each of the three screen activities with Robolectric against an AudioService created
 * through Host, then drives clicks, toolbar menus, long presses and recreation, idling the main
 * looper after each step so posted work and dialogs settle before assertions. SCREENS pairs each
 * activity class with its title string and its track-title array, and the screen tests loop over
 * all three rows, launching every screen in turn. Shuffle and repeat modes are read from a shared
 * preferences file that the mode tests clear first, because a later launch shows whatever it
 * holds. The last two tests cover BlinkTimer and TimeFormatter on their own.
 */
package net.bravenix.pml.offlinemp3vol1;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The three screens as a user meets them: launched, bound to the real AudioService, driven
 * through their controls, toolbar menu and the rows' context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Each row holds the activity class, the title string id and the track-titles array id, cast
     * back from Object where used.
     */
    private static final Object[][] SCREENS = {
        { Audio212900.class, R.string.Audio212900_activity_title, R.array.Audio212900_track_titles },
        { Audio212903.class, R.string.Audio212903_activity_title, R.array.Audio212903_track_titles },
        { Audio212904.class, R.string.Audio212904_activity_title, R.array.Audio212904_track_titles },
    };

    private final Application app = RuntimeEnvironment.getApplication();
    /** Held here: the binder only keeps a weak reference to it. */
    private AudioService service;

    /** Launches the screen bound to a fresh AudioService, as on a first start of the app. */
    @SuppressWarnings("unchecked")
    private ActivityController<? extends AppCompatActivity> launch(Object screen) {
        // A new Host per launch gives a fresh AudioService, so no service state carries over
        // between screens or restarts; setup then takes the activity through create, start, resume
        // and visible.
        service = new Host().bind(AudioService.class);
        ActivityController<? extends AppCompatActivity> controller =
                Robolectric.buildActivity((Class<? extends AppCompatActivity>) screen).setup();
        // Runs the main-looper tasks queued during setup, so the views and service state are
        // current when the test reads them.
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences modes() {
        // The screens' modes live in this preferences file under PLAYLIST_MODE and REPEAT_MODE,
        // which the tests read and clear directly.
        return app.getSharedPreferences("net.bravenix.pml.offlinemp3vol1.AudioActivity", Context.MODE_PRIVATE);
    }

    private static String rowTitle(AppCompatActivity activity, int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Reads a laid-out child of the RecyclerView, so row must be an index among the children
        // currently attached.
        return ((TextView) list.getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void eachScreenOpensWithTitleControlsAndList() {
        for (Object[] screen : SCREENS) {
            AppCompatActivity activity = launch(screen[0]).get();
            assertEquals(app.getString((Integer) screen[1]), activity.getSupportActionBar().getTitle());
            // A launcher has no parent, so no Up.
            assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
            // On launch nothing is playing yet, so Play must show and Pause be gone.
            assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
            String[] titles = app.getResources().getStringArray((Integer) screen[2]);
            RecyclerView list = activity.findViewById(R.id.recycler);
            assertEquals(titles.length, list.getAdapter().getItemCount());
            assertEquals(titles[0], rowTitle(activity, 0));
        }
    }

    @Test
    public void shuffleAndRepeatIndicatorsToggleWithToastAndTintAndSurviveRestart() {
        for (Object[] screen : SCREENS) {
            // Cleared so each screen starts with both modes off, whatever the previous screen
            // stored.
            modes().edit().clear().commit();
            AppCompatActivity activity = launch(screen[0]).get();
            ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
            ImageView repeat = activity.findViewById(R.id.indicator_repeat);
            // The repeat indicator's filter while repeat is off serves as the off tint for both
            // indicators.
            Object offTint = repeat.getColorFilter();

            shuffle.performClick();
            assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
            assertNotEquals(offTint, shuffle.getColorFilter());

            String[] toasts = { app.getString(R.string.repeating_current_song),
                    app.getString(R.string.repeating_all_songs), app.getString(R.string.repeat_is_off) };
            String[] stored = { "ONE_TRACK", "ALL_TRACKS", "OFF" };
            // Each click steps repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; only
            // the first two (i < 2) leave the tint different from off.
            for (int i = 0; i < 3; i++) {
                repeat.performClick();
                assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
                assertEquals(stored[i], modes().getString("REPEAT_MODE", null));
                assertEquals(i < 2, !offTint.equals(repeat.getColorFilter()));
            }

            // A fourth click turns repeat on again (ONE_TRACK) before relaunching, so the
            // restarted screen must show both indicators tinted from the stored modes alone.
            repeat.performClick();
            AppCompatActivity restarted = launch(screen[0]).get();
            assertNotEquals(offTint, ((ImageView) restarted.findViewById(R.id.indicator_shuffle)).getColorFilter());
            assertNotEquals(offTint, ((ImageView) restarted.findViewById(R.id.indicator_repeat)).getColorFilter());
        }
    }

    @Test
    public void toolbarMenuSharesListeningToAndSetsModesThroughItsSubmenus() {
        for (Object[] screen : SCREENS) {
            modes().edit().clear().commit();
            AppCompatActivity activity = launch(screen[0]).get();
            Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();

            // performIdentifierAction returns true only when the item is handled; the share item
            // must start ACTION_SEND with the listening_to text formatted with app_name.
            assertTrue(menu.performIdentifierAction(R.id.share, 0));
            Intent share = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)),
                    share.getStringExtra(Intent.EXTRA_TEXT));

            Menu repeatMenu = menu.findItem(R.id.repeat_mode).getSubMenu();
            // With cleared preferences the repeat submenu must start with Off checked.
            assertTrue(repeatMenu.findItem(R.id.repeat_mode_off).isChecked());
            repeatMenu.performIdentifierAction(R.id.repeat_mode_all, 0);
            assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
            menu.findItem(R.id.shuffle_mode).getSubMenu().performIdentifierAction(R.id.shuffle_mode_on, 0);
            assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));

            // Invalidating and idling rebuilds the toolbar menu, so the menu is fetched again and
            // its checks must reflect the modes just chosen.
            activity.invalidateOptionsMenu();
            idle();
            menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
            assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());
            assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        }
    }

    @Test
    public void longPressOnRowOffersTrackActionsAndSharesThatTrack() {
        for (Object[] screen : SCREENS) {
            AppCompatActivity activity = launch(screen[0]).get();
            RecyclerView list = activity.findViewById(R.id.recycler);
            // Row 1 is long-pressed; the dialog must list five actions in a fixed order, the last
            // of them Share.
            assertTrue(list.getChildAt(1).performLongClick());
            idle();

            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ListAdapter entries = dialog.getListView().getAdapter();
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < entries.getCount(); i++) {
                titles.add(entries.getItem(i).toString());
            }
            assertEquals(List.of(app.getString(R.string.audio_context_menu_track_info),
                    app.getString(R.string.audio_context_menu_ringtone),
                    app.getString(R.string.audio_context_menu_notification_sound),
                    app.getString(R.string.audio_context_menu_alarm_sound),
                    app.getString(R.string.audio_context_menu_share)), titles);

            // Index 4 is Share, and the text it sends must contain that row's title.
            shadowOf(dialog).clickOnItem(4);
            Intent share = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(rowTitle(activity, 1)));
        }
    }

    @Test
    public void gotoCurrentTrackBringsThePlayingRowIntoViewElseSaysThereIsNone() {
        for (Object[] screen : SCREENS) {
            AppCompatActivity activity = launch(screen[0]).get();
            Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
            // Before any track has been picked, going to the current track only shows the
            // no_current_track toast.
            assertTrue(menu.performIdentifierAction(R.id.goto_current_track, 0));
            assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

            RecyclerView list = activity.findViewById(R.id.recycler);
            int last = list.getAdapter().getItemCount() - 1;
            // Clicking the last row makes it the track the later goto must reach.
            list.getChildAt(last).performClick();
            // A list one row high, as on a turned screen, shows the first row only.
            list.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, list.getChildAt(0).getHeight()));
            idle();
            LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
            // Row 0 being the last fully visible row confirms the list is one row high before the
            // jump.
            assertEquals(0, rows.findLastCompletelyVisibleItemPosition());

            ShadowToast.reset();
            assertTrue(menu.performIdentifierAction(R.id.goto_current_track, 0));
            idle();
            // After goto the last row is the first fully visible one, and no toast appears now
            // that a current track exists.
            assertEquals(last, rows.findFirstCompletelyVisibleItemPosition());
            assertEquals(0, ShadowToast.shownToastCount());
        }
    }

    /** The track-info dialog's title, once the lookup behind its progress dialog has ended. */
    private static String trackInfoTitle() throws InterruptedException {
        // Polls up to 100 times 50 ms, about 5 seconds, while a ProgressDialog is the latest
        // dialog; sleeping lets the lookup progress and idle delivers what it posted.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
            Thread.sleep(50);
            idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void turningTheDeviceKeepsTheTrackInfoDialogAndThePlayerBarTitle() throws InterruptedException {
        for (Object[] screen : SCREENS) {
            ActivityController<? extends AppCompatActivity> controller = launch(screen[0]);
            // Sent before the dialog opens, so the player bar already shows Song A when the
            // activity is recreated.
            app.sendBroadcast(new Intent("net.bravenix.pml.offlinemp3vol1.broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra("net.bravenix.pml.offlinemp3vol1.extra.NOW_PLAYING_TEXT", "Song A"));
            RecyclerView list = controller.get().findViewById(R.id.recycler);
            list.getChildAt(1).performLongClick();
            idle();
            // Item 0 of the row's context menu is track info.
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
            idle();
            String title = trackInfoTitle();
            assertTrue(title.startsWith(rowTitle(controller.get(), 1)));

            // recreate destroys and rebuilds the activity as a device turn does; the latest dialog
            // must then be showing again with the same title, and the bar must still read Song A.
            controller.recreate();
            idle();
            assertEquals(title, trackInfoTitle());
            assertEquals("Song A", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());
        }
    }

    @Test
    public void blinkTimerKeepsOneSteadyBeatUntilStopped() {
        int[] ticks = { 0 };
        BlinkTimer timer = new BlinkTimer(() -> ticks[0]++);
        // Starting twice must not add a second beat: 2000 ms must give exactly 4 ticks, one every
        // 500 ms.
        timer.start();
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(4, ticks[0]);
        timer.stop();
        // After stop, a further 2000 ms must add no tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(4, ticks[0]);
    }

    @Test
    public void timeIsMinutesAndTwoDigitSeconds() {
        // Input is milliseconds and only whole seconds are shown: 59999 ms truncates to 0:59,
        // 187000 ms is 3 min 7 s, and minutes never roll into hours, so 3661000 ms is 61:01.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("3:07", TimeFormatter.format(187000));
        assertEquals("61:01", TimeFormatter.format(3661000));
    }
}
