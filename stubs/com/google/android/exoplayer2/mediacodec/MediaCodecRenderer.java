// Stand-in for ExoPlayer 2 (a renderer; no decoding).
package com.google.android.exoplayer2.mediacodec;

public abstract class MediaCodecRenderer {
}
