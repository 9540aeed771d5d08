// Stand-in for Play services' Cast (no cast device here): the stand-in receiver's player.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallbacks;
import com.google.android.gms.common.api.Status;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the loaded media, player state, position and volume. Status updates and load results are
 * posted to the main looper; if the session is no longer connected then, updates are dropped and
 * the load fails. Times in ms on SystemClock (the looper's clock under Robolectric); duration -1.
 */
public class RemoteMediaClient {

    public interface Listener {
        void onStatusUpdated();
        void onMetadataUpdated();
        void onQueueStatusUpdated();
        void onPreloadStatusUpdated();
        void onSendingRemoteMediaRequest();
    }

    public interface MediaChannelResult extends Result {
    }

    private final Session session;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private MediaInfo mediaInfo;
    private int playerState = MediaStatus.PLAYER_STATE_UNKNOWN;
    private long position;
    private long positionSetAt;
    private double volume = 1.0;

    public RemoteMediaClient(Session session) {
        this.session = session;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public PendingResult<MediaChannelResult> load(MediaInfo mediaInfo, boolean autoplay, long position) {
        this.mediaInfo = mediaInfo;
        setPosition(position);
        playerState = autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
        notifyStatusUpdated();
        return new PendingResult<MediaChannelResult>() {
            @Override
            public void setResultCallback(ResultCallbacks<? super MediaChannelResult> callbacks) {
                mainHandler.post(() -> {
                    if (session.isConnected()) {
                        MediaChannelResult result = () -> new Status("loaded");
                        callbacks.onSuccess(result);
                    } else {
                        callbacks.onFailure(new Status("session not connected"));
                    }
                });
            }
        };
    }

    /**
     * Returns nothing here, while Cast's play, pause, seek and setStreamVolume each return a
     * PendingResult.
     */
    public void play() {
        changePlayerState(MediaStatus.PLAYER_STATE_PLAYING);
    }

    public void pause() {
        changePlayerState(MediaStatus.PLAYER_STATE_PAUSED);
    }

    public void seek(long position) {
        if (mediaInfo != null) {
            setPosition(position);
            notifyStatusUpdated();
        }
    }

    public void setStreamVolume(double volume) {
        this.volume = volume;
        notifyStatusUpdated();
    }

    public int getPlayerState() {
        return playerState;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public boolean isPlaying() {
        return playerState == MediaStatus.PLAYER_STATE_PLAYING;
    }

    public boolean hasMediaSession() {
        return mediaInfo != null;
    }

    public long getApproximateStreamPosition() {
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            return position + SystemClock.elapsedRealtime() - positionSetAt;
        }
        return position;
    }

    public long getStreamDuration() {
        // Always -1 here; Cast's client reports the loaded media's duration.
        return -1;
    }

    public double getStreamVolume() {
        return volume;
    }

    // With nothing loaded the receiver has nothing to play or pause.
    private void changePlayerState(int state) {
        if (mediaInfo != null) {
            setPosition(getApproximateStreamPosition());
            playerState = state;
            notifyStatusUpdated();
        }
    }

    private void setPosition(long position) {
        this.position = position;
        positionSetAt = SystemClock.elapsedRealtime();
    }

    private void notifyStatusUpdated() {
        mainHandler.post(() -> {
            if (session.isConnected()) {
                listeners.forEach(Listener::onStatusUpdated);
            }
        });
    }
}
