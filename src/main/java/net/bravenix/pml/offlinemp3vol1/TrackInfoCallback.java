package net.bravenix.pml.offlinemp3vol1;

/**
 * Receives the tags a track info lookup read, on the UI thread; null when the track has none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
