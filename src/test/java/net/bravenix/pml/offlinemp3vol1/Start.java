/*
 * Launches, under Robolectric, every activity the manifest registers for MAIN with the LAUNCHER
 * category in the app's package, after binding AudioService through Host so the screens can reach
 * it. For each screen it prints the action bar title, then one line per list row, built by texts
 * from the row's non-empty TextView texts joined with " | ".
 */
package net.bravenix.pml.offlinemp3vol1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, with Robolectric as its host: each launcher screen of the manifest goes
 * through create, start and resume, and what it shows (its title and its list rows) is printed.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launchEachScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Host host = new Host();
        // The service is bound before any screen is built, so each screen finds it on start.
        host.bind(AudioService.class);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(main, 0)) {
            // The copy keeps the action and category and names the resolved class; the same name
            // is loaded by reflection and cast to Activity.
            Intent intent = new Intent(main).setClassName(context, info.activityInfo.name);
            Class<? extends Activity> screen = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // visible() attaches the window so the list is laid out and has child rows to print.
            AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(screen, intent)
                    .create().start().resume().visible().get();
            // Services started during launch are delivered, then the main looper runs posted work
            // before the screen is read.
            host.deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== " + activity.getSupportActionBar().getTitle());
            RecyclerView list = activity.findViewById(R.id.recycler);
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  " + texts(list.getChildAt(i)));
            }
        }
    }

    /**
     * Recurses through the view tree. A TextView yields its own text, empty or not, and any other
     * view that is not a group yields "". For example, children "Tone A", "" and "0:03" give "Tone
     * A | 0:03".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder line = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i));
                if (!text.isEmpty()) {
                    // The separator is added only once the line already holds text, so empty
                    // children leave no stray " | ".
                    line.append(line.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return line.toString();
    }
}
