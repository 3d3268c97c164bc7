package net.bravenix.pml.offlinemp3vol1;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that tints its drawable with a state-dependent color.
 */
public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // A state that matches no entry falls back to TRANSPARENT, which under the default
            // SRC_IN mode draws the image fully transparent.
            setColorFilter(tintList.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
        }
    }

    /**
     * Load any tint attribute specified in the view XML.
     * @param context       The context used to read the attribute value.
     * @param attributeSet  The attributes of the XML element.
     * @param defStyleAttr  The default style attribute.
     */
    private void loadAttributes(Context context, AttributeSet attributeSet, int defStyleAttr) {

        try {
            // With a null context nothing is read, and tintList stays null, leaving the image
            // untinted.
            if (context != null) {
                TintTypedArray a =
                        TintTypedArray.obtainStyledAttributes(
                            context,
                            attributeSet,
                            R.styleable.TintableImageView,
                            defStyleAttr,
                            0);

                // If a tint is specified as an attribute, it will have a resource id
                int tintResId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (tintResId != 0) {
                    // Get the ColorStateList for this resource
                    tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintResId);
                } else {
                    // If there is no resource, there may be a color value
                    tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
                }

                a.recycle();
                // Applied right away so the first draw already uses the tint for the current
                // state.
                applyTint();
            }
        } catch (Resources.NotFoundException e) {
            // Failing to load the tint should not be fatal. Do nothing
        }
    }

    /**
     * Sets a tinted color applied to this image view as an overlay.
     * @param tint          The list of colors to apply. Might be null.
     * @param tintMode      Blend mode used to apply the tint.
     */
    public final void setImageTint(ColorStateList tint, PorterDuff.Mode tintMode) {
        this.tintList = tint;
        this.tintMode = tintMode;
        if (tint != null) {
            super.setColorFilter(tint.getColorForState(getDrawableState(), Color.TRANSPARENT), tintMode);
            invalidate();
        } else {
           // With a null tint, drawableStateChanged no longer reapplies a filter.
           super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Update the tinted color when the state changes
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
