// Stand-in for ExoPlayer 2.1's LoadControl: the buffering policy handed to ExoPlayerFactory.
package com.google.android.exoplayer2;

public interface LoadControl {
}
