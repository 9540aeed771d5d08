// Stand-in for ExoPlayer 2 (a renderer; no decoding): one window.
package com.google.android.exoplayer2;

/**
 * One fixed window here, unlike ExoPlayer's abstract Timeline.
 */
public final class Timeline {
    private final boolean isSeekable;
    private final boolean isDynamic;

    Timeline(boolean isSeekable, boolean isDynamic) {
        this.isSeekable = isSeekable;
        this.isDynamic = isDynamic;
    }

    /** There is one window, so windowIndex is not looked at. */
    public Window getWindow(int windowIndex, Window window) {
        window.isSeekable = isSeekable;
        window.isDynamic = isDynamic;
        return window;
    }

    public static final class Window {
        public boolean isSeekable;
        public boolean isDynamic;
    }
}
