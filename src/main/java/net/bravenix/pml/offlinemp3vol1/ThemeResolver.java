package net.bravenix.pml.offlinemp3vol1;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * The theme's text colour, and the name the screens' "listening to" text falls back to.
 */
public final class ThemeResolver
{
    private ThemeResolver()
    {
    }

    /**
     * The theme's primary text colour (android:textColorPrimary).
     */
    public static int getDefaultTextColor( Context context )
    {
        TypedArray values = context.obtainStyledAttributes( new int[] { android.R.attr.textColorPrimary } );
        int color = values.getColor( 0, Color.BLACK );
        values.recycle();
        return color;
    }

    /**
     * The name shown for this app when there is no track to name: the app's label. The text
     * colour the screen resolved does not change the name.
     */
    public static String getColorName( Context context, int textColor )
    {
        return context.getApplicationInfo().loadLabel( context.getPackageManager() ).toString();
    }
}
