// Stand-in for ExoPlayer 2 (a renderer; no decoding): no tracks, so no invalidations.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {

    public interface InvalidationListener {
        void onTrackSelectionsInvalidated();
    }

    public final void init(InvalidationListener listener) {
    }
}
