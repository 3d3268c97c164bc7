package net.bravenix.pml.offlinemp3vol1;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's stored playback settings.
 */
public final class PodcastPreferences
{
    static final String PLAYBACK_TYPE = "PLAYBACK_TYPE";

    private PodcastPreferences()
    {
    }

    /**
     * The stored playback type (the name of a PlaybackType constant), STREAM when none is stored.
     */
    public static PlaybackType getPlaybackType( Context context )
    {
        String name = PreferenceManager.getDefaultSharedPreferences( context ).getString( PLAYBACK_TYPE, PlaybackType.STREAM.name() );
        return PlaybackType.valueOf( name );
    }
}
