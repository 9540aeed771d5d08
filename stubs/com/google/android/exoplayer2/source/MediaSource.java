// Stand-in for ExoPlayer 2 (a renderer; no decoding): what the player loads; tells of failed loads.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

/**
 * An abstract class here; in ExoPlayer 2 MediaSource is an interface without these fields.
 */
public abstract class MediaSource {
    public final Uri uri;
    public final DataSource.Factory dataSourceFactory;
    /** Retries of a failed load before the player gives up. */
    public final int minLoadableRetryCount;
    private final Handler eventHandler;
    private final ExtractorMediaSource.EventListener extractorListener;
    private final AdaptiveMediaSourceEventListener adaptiveListener;

    protected MediaSource(Uri uri, DataSource.Factory dataSourceFactory, int minLoadableRetryCount,
            Handler eventHandler, ExtractorMediaSource.EventListener extractorListener,
            AdaptiveMediaSourceEventListener adaptiveListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.minLoadableRetryCount = minLoadableRetryCount;
        this.eventHandler = eventHandler;
        this.extractorListener = extractorListener;
        this.adaptiveListener = adaptiveListener;
    }

    /** Posts the failed load to the listener (adaptive: data type 4, the manifest). */
    public void notifyLoadError(DataSpec dataSpec, IOException error, long loadDurationMs) {
        long now = SystemClock.elapsedRealtime();
        if (eventHandler != null && extractorListener != null) {
            eventHandler.post(() -> extractorListener.onLoadError(error));
        } else if (eventHandler != null && adaptiveListener != null) {
            eventHandler.post(() -> adaptiveListener.onLoadError(dataSpec, 4, -1, null, 0, null,
                    C.TIME_UNSET, C.TIME_UNSET, now, loadDurationMs, 0, error, false));
        }
    }
}
