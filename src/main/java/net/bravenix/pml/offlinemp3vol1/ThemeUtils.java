package net.bravenix.pml.offlinemp3vol1;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours the screens take from their theme and from the toolbar's theme.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The resource an attribute of the context's theme points at (e.g. the toolbar theme's style),
     * or 0 when the theme does not set it.
     */
    public static int getAttrResourceId( Context context, int attr )
    {
        TypedValue value = new TypedValue();
        if ( context.getTheme().resolveAttribute( attr, value, true ) )
        {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The colour a theme attribute holds, or 0 (transparent) when the theme does not set it.
     */
    public static int getAttrColor( Context context, int attr )
    {
        TypedArray values = context.obtainStyledAttributes( new int[] { attr } );
        int color = values.getColor( 0, 0 );
        values.recycle();
        return color;
    }

    /**
     * The background colour (android:colorBackground) the given theme style sets.
     */
    public static int getThemeBackgroundColor( Context context, int themeResId )
    {
        TypedArray values = context.obtainStyledAttributes( themeResId, new int[] { android.R.attr.colorBackground } );
        int color = values.getColor( 0, Color.BLACK );
        values.recycle();
        return color;
    }

    /**
     * Near-black on light colours, white on dark ones, so text and icons read on the colour.
     */
    public static int getContrastColor( int color )
    {
        double luminance = ( 0.299 * Color.red( color ) + 0.587 * Color.green( color ) + 0.114 * Color.blue( color ) ) / 255;
        return ( luminance > 0.5 ) ? 0xDE000000 : Color.WHITE;
    }

    /**
     * The colour halfway between color and background: for things that are off, still visible on
     * the background but clearly weaker than color.
     */
    public static int getMutedColor( int background, int color )
    {
        return Color.rgb( ( Color.red( background ) + Color.red( color ) ) / 2,
            ( Color.green( background ) + Color.green( color ) ) / 2,
            ( Color.blue( background ) + Color.blue( color ) ) / 2 );
    }
}
