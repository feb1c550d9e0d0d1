// Stand-in for ExoPlayer 2.1's Timeline: the type handed to EventListener.onTimelineChanged.
package com.google.android.exoplayer2;

public abstract class Timeline {
}
