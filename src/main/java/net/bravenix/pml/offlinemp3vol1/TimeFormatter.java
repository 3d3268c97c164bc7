package net.bravenix.pml.offlinemp3vol1;

/**
 * Formats playback times for the player bar.
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /**
     * Milliseconds as minutes and two-digit seconds, e.g. 187000 gives "3:07" and 0 gives "0:00".
     */
    public static String format( long millis )
    {
        long seconds = millis / 1000;
        return String.format( java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60 );
    }
}
