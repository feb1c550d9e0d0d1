// Stand-in for ExoPlayer 2.1's MediaSource. getUri() is the stand-in's own member: the stand-in player
// reads the address it plays from it.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public interface MediaSource {
    Uri getUri();
}
