// Stand-in for ExoPlayer 2.1's DefaultTrackSelector, built from an event handler and a video TrackSelection.Factory.
package com.google.android.exoplayer2.trackselection;

import android.os.Handler;

public final class DefaultTrackSelector extends MappingTrackSelector {

    public DefaultTrackSelector(Handler eventHandler, TrackSelection.Factory videoTrackSelectionFactory) {
    }
}
