// Stand-in for ExoPlayer 2 (a renderer; no decoding).
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class HlsMediaSource extends MediaSource {
    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory,
            int minLoadableRetryCount, Handler eventHandler,
            AdaptiveMediaSourceEventListener eventListener) {
        super(manifestUri, dataSourceFactory, minLoadableRetryCount, eventHandler, null,
                eventListener);
    }
}
