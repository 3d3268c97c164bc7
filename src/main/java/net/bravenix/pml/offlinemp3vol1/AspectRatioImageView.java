/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio inside the space its measure
 * spec offers, and can also cap that space at a fraction of a named ancestor's size. The
 * constructor reads the adjust flags, ancestor id and ratios once from styled attributes.
 * onMeasure first works out the content width and height left after padding, then shrinks them to
 * the ancestor limit. It then builds EXACTLY specs according to which adjust flags are set. With
 * no drawable, no flag set, or an unusable intrinsic size, it leaves measuring to ImageView.
 */
package net.bravenix.pml.offlinemp3vol1;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

//This extension of ImageView provides the ability to scale the underlying bitmap image to fit uniformly within
//the bounds of its enclosing layout.

public class AspectRatioImageView extends ImageView {

    private final boolean widthAdjust;

    private final boolean heightAdjust;

    /**
     * Resource id of the ancestor whose layout or measured size caps the content area.
     */
    private final int parentViewId;

    /**
     * Share of the ancestor's width allowed for this view, 1.0 by default; heightRatio plays the
     * same part for height.
     */
    private final double widthRatio;

    private final double heightRatio;

    /**
     * Delegates with a defStyle of 0, so no default style attribute is applied.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // adjustToMatch is a bit mask: 1 sets widthAdjust, 2 sets heightAdjust, and 3 sets both.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        int adjustToMatch = ta.getInt(R.styleable.AspectRatioImageView_adjustToMatch, 0);
        this.widthAdjust = (adjustToMatch & 1) == 1;
        this.heightAdjust = (adjustToMatch & 2) == 2;
        // NO_ID means no ancestor is named, which turns the ancestor limit in onMeasure off.
        this.parentViewId = ta.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        this.widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Every attribute is read into a final field before the TypedArray is returned to the
        // pool.
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        // Content box from the spec size in any mode; for example a 400 spec with 16 px padding on
        // each side gives 368.
        double maxWidth = widthSize - hPadding;
        double maxHeight = heightSize - vPadding;
        // A named ancestor has no effect while both ratios are still 1.0.
        if (this.parentViewId != View.NO_ID && (this.widthRatio != 1.0d || this.heightRatio != 1.0d)) {
            View v = (View) getParent();
            // Climbs the parent chain until the id matches or a parent that is not a View ends the
            // walk with null.
            while (v != null) {
                if (v.getId() == this.parentViewId) {
                    double widthLimit;
                    double heightLimit;
                    ViewGroup.LayoutParams params = v.getLayoutParams();
                    if (params != null) {
                        // A positive params size is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative and fall back to the ancestor's last measured
                        // size. Example: fixed width 600, ratio 0.5, hPadding 20 gives a
                        // widthLimit of 280.
                        if (params.width > 0) {
                            widthLimit = params.width * this.widthRatio;
                        } else {
                            widthLimit = v.getMeasuredWidth() * this.widthRatio;
                        }
                        widthLimit -= hPadding;
                        if (params.height > 0) {
                            heightLimit = params.height * this.heightRatio;
                        } else {
                            heightLimit = v.getMeasuredHeight() * this.heightRatio;
                        }
                        heightLimit -= vPadding;
                        // The limit can only shrink the available size; a non-positive limit, such
                        // as an unmeasured ancestor minus padding, is ignored.
                        if (heightLimit > 0.0d && maxHeight > heightLimit) {
                            maxHeight = heightLimit;
                        }
                        if (widthLimit > 0.0d && maxWidth > widthLimit) {
                            maxWidth = widthLimit;
                        }
                    }
                    // Only the first matching ancestor counts, and one with null layout params
                    // applies no limit.
                    break;
                } else {
                    v = v.getParent() instanceof View ? (View) v.getParent() : null;
                }
            }
        }
        Drawable d = getDrawable();
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (this.widthAdjust && this.heightAdjust) {
            double drawableWidth = d.getIntrinsicWidth();
            double drawableHeight = d.getIntrinsicHeight();
            // Drawables with no intrinsic size report a non-positive width or height, so no ratio
            // can be formed.
            if (drawableWidth <= 0.0d || drawableHeight <= 0.0d) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
            // The smaller scale makes both sides fit: 368x300 available and a 200x100 drawable
            // give scales 1.84 and 3.0, so 1.84 is used and the content becomes 368x184 before
            // padding is added back.
            double scale = Math.min(Math.abs(maxWidth / drawableWidth), Math.abs(maxHeight / drawableHeight));
            // Adding 0.5 before the int cast rounds to nearest.
            super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((drawableWidth * scale) + 0.5d)) + hPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) ((drawableHeight * scale) + 0.5d)) + vPadding, MeasureSpec.EXACTLY));
        } else if (this.widthAdjust) {
            double drawableWidth = d.getIntrinsicWidth();
            if (drawableWidth > 0.0d) {
                double drawableHeight = d.getIntrinsicHeight();
                // The incoming width spec is kept and only the height is forced; 368 available
                // width and a 200x100 drawable give 184 plus vertical padding.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (((maxWidth * drawableHeight) / drawableWidth) + 0.5d)) + vPadding, MeasureSpec.EXACTLY));
                return;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (this.heightAdjust) {
            double drawableHeight = d.getIntrinsicHeight();
            if (drawableHeight > 0.0d) {
                double drawableWidth = d.getIntrinsicWidth();
                // Mirrors the width case: 300 available height and a 200x100 drawable give a width
                // of 600 plus horizontal padding.
                super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (((drawableWidth * maxHeight) / drawableHeight) + 0.5d)) + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                return;
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
