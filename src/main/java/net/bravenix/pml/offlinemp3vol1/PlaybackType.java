package net.bravenix.pml.offlinemp3vol1;

/**
 * How remote tracks are played.
 */
public enum PlaybackType {
	STREAM
}
