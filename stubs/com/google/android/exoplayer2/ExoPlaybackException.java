// Stand-in for ExoPlayer 2.1's ExoPlaybackException: the error type handed to EventListener.onPlayerError.
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
}
