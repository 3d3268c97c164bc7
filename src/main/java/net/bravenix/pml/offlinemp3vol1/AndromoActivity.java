package net.bravenix.pml.offlinemp3vol1;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate puts the screen's layout in place through setContentView(),
 * so a screen finds its views right after super.onCreate, and sets the layout's toolbar up as the
 * action bar when the screen enables it. Once the screen has built its views, the toolbar's
 * colour is handed to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether a screen's parent can be reached for up navigation. The screen's
     * getParentClassNamesArray() lists its parents as "key:class name" entries. A parent is
     * reachable under a key when its entry names an activity of this app other than the screen.
     */
    public static class ParentChecker
    {
        public boolean isReachable( Activity activity, String key )
        {
            for ( String entry : ( (AndromoActivity) activity ).getParentClassNamesArray() )
            {
                int separator = entry.indexOf( ':' );
                if ( separator > 0 && entry.substring( 0, separator ).equals( key ) )
                {
                    String className = entry.substring( separator + 1 );
                    if ( !className.equals( activity.getClass().getName() ) )
                    {
                        try
                        {
                            activity.getPackageManager().getActivityInfo( new ComponentName( activity, className ), 0 );
                            return true;
                        }
                        catch ( PackageManager.NameNotFoundException e )
                        {
                            // Not an activity of this app: look at the next entry.
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Puts the screen's layout in place. Called by onCreate before the toolbar is looked up.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /**
     * A detail screen always offers up navigation; any other screen only when its parent is
     * reachable.
     */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * The "key:class name" entries ParentChecker reads.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * True when the window (status bar) takes the toolbar's colour.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The screen's type and title for analytics. This build sends no analytics; screens read the
     * title when reporting an event.
     */
    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView();

        if ( isToolbarEnabled() )
        {
            Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
            setSupportActionBar( toolbar );
            if ( isDetailActivity() || isParentReachable() )
            {
                getSupportActionBar().setDisplayHomeAsUpEnabled( true );
            }
        }
    }

    /**
     * The screen's onCreate has finished, so its views exist: the toolbar's background colour
     * (-1 without a toolbar or toolbar theme) is handed to the screen, and the text colour is left
     * to the screen to derive from the toolbar theme (-1).
     */
    @Override
    protected void onPostCreate( Bundle savedInstanceState )
    {
        super.onPostCreate( savedInstanceState );

        int swatchColor = -1;
        int toolbarTheme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
        if ( isToolbarEnabled() && toolbarTheme != 0 )
        {
            swatchColor = ThemeUtils.getThemeBackgroundColor( this, toolbarTheme );
        }
        if ( getHandleCustomWindowColor() && swatchColor != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            getWindow().setStatusBarColor( swatchColor );
        }
        onToolbarSwatchReady( swatchColor, -1 );
    }

    /**
     * Called once the toolbar's colour is known. -1 stands for "no colour" in both arguments.
     */
    protected void onToolbarSwatchReady( int swatchColor, int textColor )
    {
    }

    protected void setToolbarTitle( int titleResId )
    {
        setTitle( titleResId );
    }

    /**
     * Finishes the options menu the screen has inflated. Unless keepIconColors is set, the items'
     * icons take the toolbar's text colour so they read on the toolbar.
     */
    protected boolean onCreateOptionsMenu( MenuInflater inflater, Menu menu, boolean keepIconColors )
    {
        int toolbarTheme = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
        if ( !keepIconColors && toolbarTheme != 0 )
        {
            int iconColor = ThemeUtils.getContrastColor( ThemeUtils.getThemeBackgroundColor( this, toolbarTheme ) );
            for ( int i = 0; i < menu.size(); i++ )
            {
                Drawable icon = menu.getItem( i ).getIcon();
                if ( icon != null )
                {
                    icon.mutate().setColorFilter( iconColor, PorterDuff.Mode.SRC_IN );
                }
            }
        }
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        if ( item.getItemId() == android.R.id.home )
        {
            // Up leads back to the parent the screen was opened from.
            finish();
            return true;
        }
        return super.onOptionsItemSelected( item );
    }
}
