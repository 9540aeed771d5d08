// Stand-in for ExoPlayer 2 (a renderer; no decoding).
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class ExtractorMediaSource extends MediaSource {
    public interface EventListener {
        void onLoadError(IOException error);
    }

    /**
     * The extractors factory and cache key are ignored, unlike in ExoPlayer.
     */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
            DefaultExtractorsFactory extractorsFactory, int minLoadableRetryCount,
            Handler eventHandler, EventListener eventListener, String customCacheKey) {
        super(uri, dataSourceFactory, minLoadableRetryCount, eventHandler, eventListener, null);
    }
}
