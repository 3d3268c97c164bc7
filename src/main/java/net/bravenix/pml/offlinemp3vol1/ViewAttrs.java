package net.bravenix.pml.offlinemp3vol1;

/**
 * Attribute sets of the custom views that are read by index rather than through an R.styleable.
 */
final class ViewAttrs {

    static final class Styleable {
        /**
         * In the order AspectRatioImageView reads them: adjust mask, parent view id, width ratio,
         * height ratio. obtainStyledAttributes needs ascending ids, which aapt gives them by
         * their order in attrs_views.xml.
         */
        static final int[] AspectRatioImageView = {
                R.attr.adjustToMatch,
                R.attr.parentViewId,
                R.attr.widthRatio,
                R.attr.heightRatio
        };
    }
}
