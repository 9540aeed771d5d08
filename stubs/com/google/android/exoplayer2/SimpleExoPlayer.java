// Stand-in for ExoPlayer 2 (a renderer; no decoding): reads its source as it plays; keeps state, position, volume.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Listeners are called on the main looper; the position runs on the JVM's clock. */
public class SimpleExoPlayer implements ExoPlayer {
    static final long RETRY_PAUSE_MS = 500;
    /** Duration guess for a known length: 128 kbit/s, i.e. 16 bytes per ms. */
    private static final long BYTES_PER_MS = 16;
    /** A playing stream is read this far ahead of the position, checked every READ_PAUSE_MS. */
    private static final long READ_AHEAD_MS = 1000;
    private static final long READ_PAUSE_MS = 50;

    private interface Event {
        void send(EventListener listener);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private float volume = 1f;
    private Timeline timeline;
    private long durationMs = C.TIME_UNSET;
    private long positionMs;
    private long positionClockMs;
    /** Bumped to cancel a load: it stops retrying and what it reports is dropped. */
    private volatile int loadId;

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    /** No decoding, no audio events. */
    public void setAudioDebugListener(AudioRendererEventListener listener) {
    }

    /** BUFFERING; a background thread opens the URI and reads a first chunk, then READY. */
    public void prepare(MediaSource source, boolean resetPosition, boolean resetState) {
        loadId++;
        if (resetPosition) {
            seekTo(0);
        }
        if (resetState) {
            timeline = null;
            durationMs = C.TIME_UNSET;
        }
        setPlaybackState(STATE_BUFFERING);
        int id = loadId;
        new Thread(() -> load(source, id)).start();
    }

    /**
     * A progressive source is read on as the position advances, and ENDS when the position reaches
     * its end; an adaptive one (HLS, DASH, SmoothStreaming) loads its manifest only, with no known
     * length. A failed open or read goes BUFFERING, is told to the source and is retried, up to
     * minLoadableRetryCount times in a row; then IDLE and a player error.
     */
    private void load(MediaSource source, int id) {
        boolean progressive = source instanceof ExtractorMediaSource;
        byte[] buffer = new byte[4096];
        for (int errors = 0; id == loadId; ) {
            DataSpec dataSpec = new DataSpec(source.uri);
            DataSource dataSource = source.dataSourceFactory.createDataSource();
            long start = SystemClock.elapsedRealtime();
            try {
                long length = dataSource.open(dataSpec);
                // The first byte read is at this position: the start, or now for a live stream.
                long startMs = length >= 0 ? 0 : getCurrentPosition();
                int read = dataSource.read(buffer, 0, buffer.length); // a first chunk, then READY
                long bytes = Math.max(read, 0);
                errors = 0;
                mainHandler.post(() -> onLoaded(id, progressive ? length : -1));
                while (progressive && id == loadId) {
                    long played = (getCurrentPosition() - startMs) * BYTES_PER_MS;
                    if (read >= 0 && bytes < played + READ_AHEAD_MS * BYTES_PER_MS) {
                        read = dataSource.read(buffer, 0, buffer.length);
                        bytes += Math.max(read, 0);
                    } else if (read < 0 && played >= bytes) {
                        postPlaybackState(id, STATE_ENDED);
                        break;
                    } else {
                        pause(READ_PAUSE_MS);
                    }
                }
                dataSource.close();
                return;
            } catch (Exception e) { // not only an IOException: a bad URI too
                dataSource.close();
                if (id != loadId) {
                    return;
                }
                IOException error = e instanceof IOException ? (IOException) e : new IOException(e);
                postPlaybackState(id, STATE_BUFFERING);
                source.notifyLoadError(dataSpec, error, SystemClock.elapsedRealtime() - start);
                if (errors++ >= source.minLoadableRetryCount) {
                    mainHandler.post(() -> onLoadFailed(id, error));
                    return;
                }
                pause(RETRY_PAUSE_MS);
            }
        }
    }

    /** Unless the load was cancelled meanwhile. */
    private void postPlaybackState(int id, int state) {
        mainHandler.post(() -> {
            if (id == loadId) {
                setPlaybackState(state);
            }
        });
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Nothing interrupts a loader: a cancelled load sees loadId change.
        }
    }

    private void onLoaded(int id, long length) {
        if (id == loadId) {
            Timeline loaded = new Timeline(length >= 0, length < 0);
            timeline = loaded;
            durationMs = length >= 0 ? length / BYTES_PER_MS : C.TIME_UNSET;
            notifyListeners(listener -> listener.onTimelineChanged(loaded, null));
            setPlaybackState(STATE_READY);
        }
    }

    private void onLoadFailed(int id, IOException cause) {
        if (id == loadId) {
            setPlaybackState(STATE_IDLE);
            ExoPlaybackException error = ExoPlaybackException.createForSource(cause);
            notifyListeners(listener -> listener.onPlayerError(error));
        }
    }

    private synchronized void setPlaybackState(int state) {
        updatePosition();
        if (state != playbackState) {
            playbackState = state;
            boolean play = playWhenReady;
            notifyListeners(listener -> listener.onPlayerStateChanged(play, state));
        }
    }

    private void notifyListeners(Event event) {
        mainHandler.post(() -> {
            for (EventListener listener : listeners) {
                event.send(listener);
            }
        });
    }

    private void updatePosition() {
        long now = System.nanoTime() / 1000000;
        if (playbackState == STATE_READY && playWhenReady) {
            positionMs += now - positionClockMs;
        }
        positionClockMs = now;
    }

    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        updatePosition();
        if (playWhenReady != this.playWhenReady) {
            this.playWhenReady = playWhenReady;
            int state = playbackState;
            notifyListeners(listener -> listener.onPlayerStateChanged(playWhenReady, state));
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public synchronized void seekTo(long positionMs) {
        updatePosition();
        this.positionMs = positionMs;
    }

    public synchronized long getCurrentPosition() {
        updatePosition();
        return positionMs;
    }

    public long getDuration() {
        return durationMs;
    }

    /** null until the source has loaded. */
    public Timeline getCurrentTimeline() {
        // ExoPlayer gives Timeline.EMPTY here instead of null.
        return timeline;
    }

    public int getCurrentWindowIndex() {
        // Always 0 here. ExoPlayer's value follows the window being played.
        return 0;
    }

    public void setVolume(float volume) {
        // Only stored here. ExoPlayer applies it to its audio renderers.
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public void stop() {
        loadId++;
        setPlaybackState(STATE_IDLE);
    }

    public void release() {
        loadId++;
        listeners.clear();
        playbackState = STATE_IDLE;
    }
}
