package net.bravenix.pml.offlinemp3vol1;

import android.media.MediaPlayer;

/**
 * The MediaPlayer of one track. It knows whether the track is prepared and whether it is a live
 * stream, which decides what the player may be asked to do. Position and duration read -1 while
 * nothing can be told.
 */
class PlayerControls implements MediaPlayer.OnPreparedListener {

    enum Capability {
        SEEK_TO
    }

    private final MediaPlayer mediaPlayer;
    private final boolean liveStream;
    private final MediaPlayer.OnPreparedListener listener;
    private boolean prepared;

    /**
     * The listener hears of the end of preparation after this object has marked the track
     * prepared.
     */
    PlayerControls(MediaPlayer mediaPlayer, boolean liveStream, MediaPlayer.OnPreparedListener listener) {
        this.mediaPlayer = mediaPlayer;
        this.liveStream = liveStream;
        this.listener = listener;
        mediaPlayer.setOnPreparedListener(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        listener.onPrepared(mp);
    }

    /**
     * A live stream has no fixed timeline, so it cannot seek.
     */
    boolean supportsAction(Capability capability) {
        return prepared && !liveStream;
    }

    void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    int getDuration() {
        return prepared && !liveStream ? mediaPlayer.getDuration() : -1;
    }

    void release() {
        mediaPlayer.release();
    }
}
