// Stand-in for ExoPlayer 2.1's TrackSelector<T>: the track selector handed to ExoPlayerFactory.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector<T> {
}
