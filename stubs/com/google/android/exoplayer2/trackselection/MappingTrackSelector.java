// Stand-in for ExoPlayer 2.1's MappingTrackSelector: a TrackSelector typed by its MappedTrackInfo.
package com.google.android.exoplayer2.trackselection;

public abstract class MappingTrackSelector extends TrackSelector<MappingTrackSelector.MappedTrackInfo> {

    public static final class MappedTrackInfo {
    }
}
