package net.bravenix.pml.offlinemp3vol1;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this build does not include: no ad is requested or shown,
 * and the screens' ad slot stays empty.
 */
public final class AdManager
{
    private AdManager()
    {
    }

    /**
     * Would fill the screen's ad slot; the slot stays empty.
     */
    public static void loadContentAd( Activity activity, LinearLayout adLayout )
    {
    }

    /**
     * Would reload the ad when a screen comes back; there is none to reload.
     */
    public static void refresh()
    {
    }
}
