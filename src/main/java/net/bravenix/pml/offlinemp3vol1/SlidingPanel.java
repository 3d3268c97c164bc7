package net.bravenix.pml.offlinemp3vol1;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * A panel that hides itself when its fade animation ends.
 *
 */
public class SlidingPanel extends LinearLayout {

    /** Duration read from the panel's attributes */
    private int duration = 300;

    /** Flag to keep track of whether the view is hidden or not */
    private boolean hidden = false;

    private Animation fadeAnimation = null;

    /**
     * Constructor used when inflating the view from XML. {@inheritDoc}
     */
    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Parse any attributes defined during inflation
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // 300 is kept when the attribute is absent from the XML.
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        // Recycle only after every read, because the TypedArray must not be used once it is
        // returned to the pool.
        a.recycle();

        // The fade is loaded once per panel and reused; animationListener is what turns the panel
        // GONE when it ends.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Fades the panel out over its duration; animationListener hides it when the fade ends.
     */
    public void hide() {
        hidden = true;
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
        startAnimation(fadeAnimation);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        // A panel still fading is saved as the hidden panel it is about to be.
        state.visibility = hidden ? View.GONE : getVisibility();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setVisibility(savedState.visibility);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {}
        @Override
        public void onAnimationRepeat(Animation animation) {}
        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so the hidden panel also stops taking layout space.
            setVisibility(View.GONE);
        }
    };

    /**
     * Saved state of the panel
     */
    static class SavedState extends BaseSavedState {

        /** For the parcelable behavior to work */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };

        /** Stored visibility value */
        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Must read in the same order writeToParcel writes: superclass state first, then this
            // int.
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // Written after the superclass state; the Parcel constructor depends on this order.
            out.writeInt(visibility);
        }
    }
}
