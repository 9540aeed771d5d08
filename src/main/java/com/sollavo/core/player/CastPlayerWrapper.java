/*
 * Plays a show on a Cast receiver through the PlayerWrapper interface. The constructor listens for
 * session events and attaches to the remote media client of the current cast session. A caller
 * sets the URL while the player is IDLE and then calls prepareAsync, which builds a MediaInfo from
 * the played show and station data and loads it at a resume position. The load result and the
 * receiver's status updates both move the shared _currentState through setState. Start, pause,
 * seek and stop act only in certain states, and any session failure, end or suspension forces a
 * stop.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallbacks;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.player.streamer.StreamingConsts;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.EnumSet;

public class CastPlayerWrapper extends PlayerWrapper
        implements SessionManagerListener<Session>, RemoteMediaClient.Listener {

    private static final String TAG = "CastPlayerWrapper";

    /**
     * URL loaded on the receiver; createMediaInfo also uses its extension to pick the content
     * type, so it must be set before any load.
     */
    private String _streamUrl;
    private float _currentVolume;
    private SessionManager _sessionManager;
    private RemoteMediaClient _remoteMediaClient;
    /**
     * True while a load is in flight or the receiver reports buffering. It lets onStatusUpdated
     * read a receiver IDLE report as PREPARING rather than IDLE.
     */
    private boolean internalLoading = false;
    /**
     * Passed to load as the autoplay flag; pause() clears it only around its own prepareAsync
     * call.
     */
    private boolean autoplay = true;
    private StreamingConsts.StreamType _initialPathType;

    private Context context;

    /**
     * Registers this object both for session events and as a listener of the current session's
     * RemoteMediaClient, so a cast session must already exist when it is built.
     */
    public CastPlayerWrapper(Context context, SessionManager _sessionManager) {
        super(context);
        this.context = context;
        this._sessionManager = _sessionManager;

        if(_sessionManager != null) {
            _sessionManager.addSessionManagerListener(this);
        }

        _remoteMediaClient = _sessionManager.getCurrentCastSession().getRemoteMediaClient();
        _remoteMediaClient.addListener(this);

        internalLoading = false;
    }

    /**
     * Session listening follows the state listener: a null listener unregisters from the session
     * manager, and a non-null one registers again.
     */
    @Override
    public void setStateListener(StateListener listener) {
        super.setStateListener(listener);

        if(listener == null) {
            if(_sessionManager != null) {
                _sessionManager.removeSessionManagerListener(this);
            }
        } else {
            if(_sessionManager != null) {
                _sessionManager.addSessionManagerListener(this);
            }
        }
    }

    @Override
    public void setDataSource(String path) {
        // The URL can change only while IDLE; in any other state the call is logged and ignored.
        // changePlayedUrl is the way to switch streams during playback.
        if (_currentState == State.IDLE) {
            _streamUrl = path;
        } else {
            Log.d(TAG, "Can't set stream URL while player in state " + _currentState);
        }
    }

    @Override
    public void bufferingOnLooseConnection() {
        internetGone = true;
    }

    @Override
    public void connectionBack() {
        internetGone = false;
    }

    @Override
    public String getDataSource() {
        return _streamUrl;
    }

    /**
     * Needs a URL, a session manager and a current cast session. When no show is being played, it
     * goes straight to STOPPED instead of loading.
     */
    @Override
    public void prepareAsync() {
        if (_streamUrl != null && _sessionManager != null &&
                _sessionManager.getCurrentCastSession() != null) {
            try {
                _currentVolume = 1.0f;
                if (_remoteMediaClient != null) {
                    ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();

                    if (playedShow != null) {
                        boolean isLive = false;

                        // Only a show that is both endless and live counts as live; live shows
                        // always start at position 0.
                        if (playedShow.isEndless() && playedShow.isLive()) {
                            isLive = true;
                        }

                        // The resume position is the larger of the saved preference position and
                        // the receiver's current position. For example, a saved 30000 ms and a
                        // receiver at 45000 ms give 45000. Failing to read the receiver position
                        // keeps the saved value.
                        int playedPosition = 0;
                        if (!isLive) {
                            playedPosition = PreferenceSettings.getInstance().getShowPosition(playedShow.getStreamUrl());
                            if (_remoteMediaClient.getMediaInfo() != null) {
                                try {
                                    if (_remoteMediaClient.getApproximateStreamPosition() > playedPosition) {
                                        playedPosition = (int) _remoteMediaClient.getApproximateStreamPosition();
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "Could not get position from remote player");
                                }
                            }
                        }

                        startRemotePlaying(playedShow, playedPosition);

                    } else {
                        setState(PlayerWrapper.State.STOPPED);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "prepareAsync() error - " + e);
            }
        } else {
            if (_streamUrl == null) {
                Log.e(TAG, "Stream url cannot be null");
            }
            if (_sessionManager == null) {
                Log.e(TAG, "Chromecast does not connected. SasstionManager is null.");
            }
            if (_sessionManager.getCurrentCastSession() == null) {
                Log.e(TAG, "Chromecast does not connected. Current session is null. Please make connection");
            }
        }
    }

    private void startRemotePlaying(ShowModel playedShow, int playedPosition) {
        // The start position is in milliseconds and, unless pause() loads the stream, autoplay is
        // true, so the receiver begins playing once loaded without a separate start().
        final boolean playing = autoplay;
        // internalLoading is raised right after the request is sent, so IDLE reports that arrive
        // during the load are read as PREPARING.
        PendingResult<RemoteMediaClient.MediaChannelResult> results = _remoteMediaClient.load(createMediaInfo(playedShow), playing, playedPosition);
        internalLoading = true;

        results.setResultCallback(new ResultCallbacks<RemoteMediaClient.MediaChannelResult>() {
            @Override
            public void onSuccess(@NonNull RemoteMediaClient.MediaChannelResult mediaChannelResult) {
                Log.d(TAG, "Chromecast connected successfully");
                // Captured at load time, the flag decides the final state: an autoplay load ends
                // in STARTED, and the paused reload from pause() ends in PAUSED.
                setState(playing ? State.STARTED : State.PAUSED);

                // Records PLAY as the service's last action after a successful autoplay load,
                // unless PLAY is already recorded.
                if(playing && !PlaybackServiceHelper.getLastAction().equals(PlaybackService.ACTION_PLAY)) {
                    PlaybackServiceHelper.setLastAction(PlaybackService.ACTION_PLAY);
                }

                internalLoading = false;
            }

            @Override
            public void onFailure(@NonNull Status status) {
                Log.e(TAG, "Chromecast connection failed." + status.getStatusMessage());
                internalLoading = false;
                setState(State.STOPPED);
            }
        });

        // PREPARING is set after the callback is registered; onSuccess or onFailure then move the
        // state to STARTED, PAUSED or STOPPED.
        setState(State.PREPARING);
    }

    /**
     * Live shows use the station name, strapline and station logo. Other shows use their own name,
     * image and summary, or their description when the summary is empty. The same title and
     * subtitle also fill the album artist and album title keys.
     */
    private MediaInfo createMediaInfo(ShowModel show) {
        boolean isLive = false;

        if (show.isEndless() && show.isLive()) {
            isLive = true;
        }

        String imageUrl = "";
        String castTitle = SollavoDataStore.getInstance().getCurrentStationName();
        String subTitle = SollavoDataStore.getInstance().getCurrentStationInfo().getStrapline();

        try {
            imageUrl = SollavoDataStore.getInstance().getClientFeatures().getStatioLogoUrl();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!isLive) {
            if (show != null) {
                imageUrl = show.getImageUrl();
            } else {
                imageUrl = SollavoDataStore.getInstance().getClientFeatures().getStatioLogoUrl();
            }
            castTitle = show.getName();

            if (TextUtils.isEmpty(show.getSummary())) {
                subTitle = show.getDescription();
            } else {
                subTitle = show.getSummary();
            }
        }

        int streamType = isLive ? MediaInfo.STREAM_TYPE_LIVE :MediaInfo.STREAM_TYPE_BUFFERED;
        // The type comes from the text after the last dot. "live.m3u8" gives the HLS type and
        // "show.mp3" gives audio/mpeg. With no dot at all, lastIndexOf returns -1, the whole URL
        // is compared, and the result is audio/mpeg.
        String mediaContentType =
                _streamUrl.substring(_streamUrl.lastIndexOf(".") + 1).equals("m3u8") ?
                        "application/x-mpegURL" : "audio/mpeg";
        MediaMetadata md = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        md.putString(MediaMetadata.KEY_TITLE , castTitle);
        md.putString(MediaMetadata.KEY_SUBTITLE, subTitle);
        md.putString(MediaMetadata.KEY_ALBUM_ARTIST, castTitle);
        md.putString(MediaMetadata.KEY_ALBUM_TITLE, subTitle);
        md.addImage(new WebImage(Uri.parse(imageUrl)));
        md.addImage(new WebImage(Uri.parse(imageUrl)));
        return new MediaInfo.Builder(_streamUrl)
                .setContentType(mediaContentType)
                .setStreamType(streamType)
                .setMetadata(md)
                .build();
    }

    @Override
    public boolean isPlaying() {
        // Requires a live connection, a session and a non-ERROR local state as well as the
        // receiver's own playing flag. A stale remote client alone therefore cannot report
        // playback.
        return isConnected() && _remoteMediaClient != null&&
                _sessionManager != null &&
                _sessionManager.getCurrentCastSession() != null &&
                _currentState != State.ERROR && _remoteMediaClient.isPlaying();
    }

    @Override
    public void seekTo(int msec) {
        // Seeks only once media has been loaded; in IDLE, PREPARING, STOPPED or ERROR the call
        // does nothing.
        if(EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _remoteMediaClient.seek(msec);
        }
    }

    @Override
    public boolean isSeekEnabled() {
        return true;
    }

    @Override
    public void pause() {
        try {
            if(EnumSet.of(State.STARTED, State.PAUSED).contains(_currentState)) {
                // Without a media session there is nothing to pause, so the stream is loaded again,
                // paused, for start() to play; the state becomes PAUSED either way.
                if(_remoteMediaClient.hasMediaSession()) {
                    _remoteMediaClient.pause();
                    internalLoading = false;
                } else {
                    autoplay = false;
                    prepareAsync();
                    autoplay = true;
                }
                Log.d(TAG, "pause pressed");
                setState(State.PAUSED);
            }
        } catch (Exception e) {
            Log.e(TAG, "pause error - " + e);
        }
    }

    /**
     * Connected means the current cast session exists and reports itself connected; the result is
     * logged on every call.
     */
    public boolean isConnected() {
        boolean isCastConnected = _sessionManager != null &&
                _sessionManager.getCurrentCastSession() != null &&
                _sessionManager.getCurrentCastSession().isConnected();

        Log.d(TAG, "Is Case Connected = " + isCastConnected);

        return isCastConnected;
    }

    @Override
    public void start() {
        Log.d(TAG, "start() with State = " + _currentState);
        // Resumes the receiver from any state in which media has been loaded, PLAYBACK_COMPLETE
        // included. It never loads media itself, so prepareAsync must come first.
        if(EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _remoteMediaClient.play();
            setState(State.STARTED);
        }
    }

    @Override
    public void stop() {
        if(isConnected()) {
            Log.d(TAG, "Cast player wrapper. stop()");
            // Stop pauses the receiver rather than unloading the media, so a later start() can
            // resume the same stream. When the session is not connected, only the local state
            // becomes STOPPED.
            if(EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE, State.PREPARING)
                    .contains(_currentState)) {

                _remoteMediaClient.pause();
                Log.d(TAG, "CastPlayerWrapper.stop() with State = " + _currentState);

                setState(State.STOPPED);
            }
        } else {
            setState(State.STOPPED);
        }

        internalLoading = false;
    }

    @Override
    public void changePlayedUrl(String streamUrl) {
        Log.d(TAG, "Change stream url");
        _streamUrl = streamUrl;
        ShowModel playedShow = PlaybackDataStore.getInstance().getPlayedShow();
        boolean isLive = false;

        if (playedShow.isEndless() && playedShow.isLive()) {
            isLive = true;
        }

        int playedPosition = 0;
        if (!isLive) {
            playedPosition = PreferenceSettings.getInstance().getShowPosition(playedShow.getStreamUrl());
        }

        startRemotePlaying(playedShow, playedPosition);
    }

    @Override
    public void forcedStop() {
        // Pauses the receiver only when still connected, but always sets STOPPED and records STOP
        // as the last action. Session callbacks depend on this even after the connection is gone.
        if(_remoteMediaClient != null && isConnected()) {
            _remoteMediaClient.pause();
        }
        Log.e(TAG, "Forced stop");
        setState(State.STOPPED);
        PlaybackServiceHelper.setLastAction(PlaybackService.ACTION_STOP);
    }

    @Override
    public void setInternetLost(boolean isItLost) {

    }

    @Override
    public void reset() {
        // Does nothing when already IDLE. Otherwise release detaches this object from the remote
        // client before the state returns to IDLE, which is what allows setDataSource again.
        if(!_currentState.equals(State.IDLE)) {
            Log.d(TAG, "reset()");
            release();
            setState(State.IDLE);
        }
    }

    @Override
    public void release() {
        if (_remoteMediaClient != null) {
            _remoteMediaClient.removeListener(this);
        }
        Log.d(TAG, "release()");
    }

    @Override
    public void setPosition(int position) {
        Log.d(TAG, "MPS setPosition position: " + position + " player=" + _remoteMediaClient  + " _currentState=" + _currentState);
        // Unlike seekTo, this also allows STOPPED, since stop() only pauses the receiver and the
        // media stays loaded.
        if (_remoteMediaClient != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE)
                .contains(_currentState)) {
            try {
                _remoteMediaClient.seek(position);
            } catch (Exception ex) {
                Log.e(TAG, "MPS seekTo exception: " + ex);
            }
        }
        seekTo(position);
    }

    @Override
    public int getPosition() {
        if (_remoteMediaClient != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE)
                .contains(_currentState)) {
            int duration = getDuration();
            // After completion, the position reported is the full duration, so a progress display
            // shows the end. The stream position is read only in the other states, and -1 means it
            // cannot be read.
            if(_currentState == State.PLAYBACK_COMPLETE && duration >= 0) {
                return duration;
            }

            try {
                return (int)_remoteMediaClient.getApproximateStreamPosition();
            } catch (Exception e) {
                return -1;
            }
        }

        return -1;
    }

    @Override
    public int getDuration() {

        if (_remoteMediaClient != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE)
                .contains(_currentState)) {
            try {
                return (int)_remoteMediaClient.getStreamDuration();
            } catch (Exception e) {
                return -1;
            }
        } else {
            return -1;
        }
    }

    @Override
    public void setVolume(float volume, boolean influenceSystemVolume) {
        // The volume goes to the receiver's stream volume; the local copy is what getVolume
        // returns, and prepareAsync resets it to 1.0.
        _remoteMediaClient.setStreamVolume(volume);
        _currentVolume = volume;
    }

    @Override
    public float getVolume() {
        return _currentVolume;
    }

    @Override
    public void onStatusUpdated() {
        // Maps the receiver's player state onto local states. Playing clears internalLoading and
        // buffering sets it; a receiver pause also records PAUSE as the service's last action.
        switch (_remoteMediaClient.getPlayerState()) {
            case MediaStatus.PLAYER_STATE_UNKNOWN:
                setState(State.IDLE);
                Log.d(TAG, "Current State is UNKNOWN");
                break;
            case MediaStatus.PLAYER_STATE_PLAYING:
                setState(State.STARTED);
                internalLoading = false;
                Log.d(TAG, "Current State is PLAYING");
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                Log.d(TAG, "Current Cast state is PAUSED");
                setState(State.PAUSED);
                PlaybackServiceHelper.setLastAction(PlaybackService.ACTION_PAUSE);
                Log.d(TAG, "Current player state is PAUSED");
                break;
            case MediaStatus.PLAYER_STATE_IDLE:
                // An IDLE report is ignored while PREPARING. Otherwise it counts as PREPARING if
                // the service is buffering or playing or a load is in flight, so a short idle
                // between loads does not reset the player to IDLE.
                if (getState() != State.PREPARING) {
                    if (!(PlaybackServiceHelper.isBuffering() || PlaybackServiceHelper.isPlaying() || internalLoading)) {
                        setState(State.IDLE);
                        Log.d(TAG, "Current State is IDLE");
                    } else {
                        setState(State.PREPARING);
                        Log.d(TAG, "Current State is PREPARING");
                    }
                }
                break;
            case MediaStatus.PLAYER_STATE_BUFFERING:
                setState(State.PREPARING);
                internalLoading = true;
                Log.d(TAG, "Current State is PREPARING");
                break;
        }
    }

    @Override
    public void onMetadataUpdated() {
        Log.e(TAG, "onMetadataUpdated = " + _remoteMediaClient.getMediaInfo());
    }

    @Override
    public void onQueueStatusUpdated() {

    }

    @Override
    public void onPreloadStatusUpdated() {

    }

    @Override
    public void onSendingRemoteMediaRequest() {

    }

    @Override
    public void onSessionStarting(Session session) {

    }

    @Override
    public void onSessionStarted(Session session, String s) {

    }

    /**
     * A failed start, an ending session, a failed resume and a suspension all route through
     * forcedStop. Each records STOP as the last action, even when the receiver can no longer be
     * paused.
     */
    @Override
    public void onSessionStartFailed(Session session, int i) {
        forcedStop();
    }

    @Override
    public void onSessionEnding(Session session) {
        forcedStop();
    }

    @Override
    public void onSessionEnded(Session session, int i) {

    }

    @Override
    public void onSessionResuming(Session session, String s) {

    }

    @Override
    public void onSessionResumed(Session session, boolean b) {

    }

    @Override
    public void onSessionResumeFailed(Session session, int i) {
        forcedStop();
    }

    @Override
    public void onSessionSuspended(Session session, int i) {
        forcedStop();
    }
}
