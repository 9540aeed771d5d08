// Stand-in for ExoPlayer 2 (a renderer; no decoding).
package com.google.android.exoplayer2;

/**
 * TIME_UNSET is -1 here. ExoPlayer uses Long.MIN_VALUE + 1.
 */
public final class C {
    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;
    /** An unknown time or duration; negative, also once cast to int. */
    public static final long TIME_UNSET = -1;
}
