// Stand-in for ExoPlayer 2.1's BandwidthMeter interface.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
