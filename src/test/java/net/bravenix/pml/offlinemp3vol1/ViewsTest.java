/*
 * Builds AspectRatioImageView, TintableImageView and SlidingPanel from attribute sets, as
 * inflating a layout would, and checks their measuring, tint by pressed state, and fade-out with
 * saved state. spec makes AT_MOST measure specs, so each size is an upper bound the view may
 * shrink below.
 */
package net.bravenix.pml.offlinemp3vol1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Each custom view built from the attributes a layout would give it.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static int spec(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST);
    }

    @Test
    public void aspectRatioImageViewKeepsDrawableRatioWithinSpecAndAncestorShare() {
        FrameLayout ancestor = new FrameLayout(context);
        // parentViewId "@android:id/content" names this 400×300 ancestor; ratios of 0.5 give it a
        // 200×150 share.
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        FrameLayout parent = new FrameLayout(context);
        ancestor.addView(parent);
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustToMatch, "width|height")
                .addAttribute(R.attr.parentViewId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5")
                .build());
        parent.addView(view);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        // A 200×100 drawable sets a 2:1 ratio that every measured size keeps.
        view.setImageDrawable(drawable);

        // The ancestor's share, 200x150, is the tighter bound: 200x100.
        view.measure(spec(1000), spec(1000));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
        // The spec's height is the tighter bound: 100x50.
        view.measure(spec(1000), spec(50));
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewWithoutNamedAncestorInWindowKeepsSpecBounds() {
        // No view with @android:id/list exists in this window, so the named ancestor is never
        // found.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustToMatch, "width|height")
                .addAttribute(R.attr.parentViewId, "@android:id/list")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        activity.setContentView(view);

        // The walk up ends at the window's root instead of failing there.
        view.measure(spec(300), spec(300));
        // With only the 300×300 spec bounding it, the 2:1 drawable gives 300 wide and 150 high.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintFollowsState() {
        // The tint is a color state list, so the filter changes with the view's drawable state.
        TintableImageView view = new TintableImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@color/abc_hint_foreground_material_light")
                .build());
        view.setImageDrawable(new GradientDrawable());
        ColorFilter normal = view.getColorFilter();
        assertNotNull(normal);

        view.setPressed(true);
        assertNotEquals(normal, view.getColorFilter());
        view.setPressed(false);
        // Releasing the press brings back a filter equal to the unpressed one.
        assertEquals(normal, view.getColorFilter());
    }

    @Test
    public void slidingPanelFadesOverItsDurationAndStaysHiddenAfterRestore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.duration, "500")
                .build());
        // Hierarchy state is saved and restored by view id, so both panels get id 1.
        panel.setId(1);
        activity.setContentView(panel);

        panel.hide();
        // hide starts a 500 ms fade and keeps the panel visible until the animation ends.
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(500, panel.getAnimation().getDuration());
        // Running the clock 600 ms, past the 500 ms duration, ends the fade and makes the panel
        // GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, panel.getVisibility());

        SparseArray<Parcelable> state = new SparseArray<>();
        panel.saveHierarchyState(state);
        SlidingPanel restored = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        restored.setId(1);
        // The restored panel has no attributes of its own and takes GONE from the saved state
        // alone.
        restored.restoreHierarchyState(state);
        assertEquals(View.GONE, restored.getVisibility());
    }
}
