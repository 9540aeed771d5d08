/*
 * Plays streaming audio by wrapping an ExoPlayer 2 SimpleExoPlayer behind the PlayerWrapper state
 * machine. prepareAsync builds the track selector, load control and OkHttp-backed data sources,
 * picks a media source type from the URL's extension, and starts playback. ExoPlayer and
 * media-source callbacks turn player events into wrapper states and server log reports. A watchdog
 * Runnable, posted on a Handler once a second, counts seconds spent buffering or in load error; it
 * restarts the player once and, for live shows, stops and releases it after a further stall. The
 * URL is set in IDLE, then prepareAsync is called, and release or reset frees the player and
 * cancels the watchdog.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.utils.ServerLogHelper;
import com.bralevio.v2.rc.R;

import java.io.IOException;
import java.util.EnumSet;

import okhttp3.OkHttpClient;

public class ExoPlayerWrapper extends PlayerWrapper implements ExoPlayer.EventListener,
        AudioRendererEventListener, AdaptiveMediaSourceEventListener,
        ExtractorMediaSource.EventListener, TrackSelector.InvalidationListener {

    private static final String TAG = "ExoPlayerWrapper";

    public static final String PLAYBACK_ACTION = "playbackAction";
    /**
     * Static, so every instance shares one meter. Adaptive track selection reads it, and the chunk
     * data sources built with useBandwidthMeter true feed it.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * Counts consecutive watchdog ticks in which ExoPlayer reported STATE_BUFFERING. It is reset
     * on any tick that is not buffering.
     */
    private int bufferingSecsCount = 0;
    /**
     * Counts watchdog ticks spent in a load-error state while the internet is present. It only
     * advances for live shows.
     */
    private int errorBufferingSecCount = 0;
    /**
     * Set by both onLoadError callbacks, to true only when the played show is live, and cleared
     * when playback reaches READY.
     */
    private boolean isError = false;
    /**
     * Set through setInternetLost. While true, the watchdog suspends its counters and buffering is
     * reported as PREPARING.
     */
    private boolean internetLost = false;
    /**
     * Number of watchdog restarts in this stall. prepareAsync zeroes it, and the watchdog
     * increments it just after restartPlayer returns, so it ends up at 1.
     */
    private int reInitCount = 0;

    /**
     * Restarts allowed before a live stall ends in stop; with 1, exactly one restart is attempted.
     */
    private static int MIN_RELOAD_COUNT = 1;

    private String _streamUrl;
    private SimpleExoPlayer _player;
    private float _currentVolume;
    private boolean isKillListener = false;

    private String userAgent;
    private OkHttpClient okHttpClient;
    private DataSource.Factory mediaDataSourceFactory;
    private DefaultTrackSelector trackSelector;
    private Handler mainHandler;

    private MediaCodecRenderer _audioTrackRenderer;

    /**
     * Passed to DefaultLoadControl as the buffer needed to start playback, in ms; the constructor
     * may overwrite it.
     */
    private static int MIN_PLAYABLE_DURATION = 6000;
    /**
     * Computed once when the class loads from the default 6000 ms: 6000 * 3 / 1000 = 18 watchdog
     * ticks, about 18 seconds. The constructor does not recompute it.
     */
    private static int MIN_BUFFERING_TIME = (MIN_PLAYABLE_DURATION * 3) / 1000;


    /**
     * These static buffer values are shared by all instances, so a server override applied in one
     * constructor holds for every later player.
     */
    private static int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static int MIN_BUFFER_MS = 15000;
    private static int MAX_BUFFER_MS = 30000;
    private static int BUFFER_SEGMENT_COUNT = 256;
    /**
     * Passed to the HLS and extractor media sources as their minimum load retry count.
     */
    private static int MIN_LOAD_RETRY_COUNT = 5;

    /**
     * Buffer, in ms, that must be refilled before playback resumes after a rebuffer.
     */
    private static int MIN_PLAYABLE_DURATION_AFTER_REBUFFER = 1500;

    /**
     * Watchdog tick period in ms; every counter above is measured in these ticks.
     */
    private static int TIME_INTERVAL = 1000;

    // Runs every TIME_INTERVAL ms; restarts or stops a player stuck in buffering or error.
    private Runnable bufferingListener = new Runnable() {
        public void run() {
            // isKillListener is set by removeBufferingListener, so a tick that has already been
            // dequeued stops here without reposting.
            if (!isKillListener) {
                boolean doRepost = true;
                if (isError || internetLost) {
                    // Buffering seconds are not counted while an error or lost connection is
                    // flagged, so a restart is not triggered by an outage.
                    bufferingSecsCount = 0;
                    reInitCount = 0;
                    // Only a load error with the internet present is timed; a lost connection just
                    // keeps the watchdog ticking.
                    if (isError && !internetLost) {
                        if (PlaybackDataStore.getInstance().isPlayedShowLive()) {
                            errorBufferingSecCount++;
                            // For example, after 18 ticks of a live load error the player is
                            // stopped, released, and the user is told of the connection error.
                            if (errorBufferingSecCount >= MIN_BUFFERING_TIME) {
                                Log.d(TAG, "No need re-init player any more. Stop it and release");
                                stop();
                                // Records ACTION_STOP as the last action so the service layer
                                // treats this as a stop rather than a pause.
                                PlaybackServiceHelper.setLastAction(PlaybackService.ACTION_STOP);
                                release();
                                errorBufferingSecCount = 0;
                                // release has already removed callbacks; clearing doRepost keeps
                                // this tick from re-arming the watchdog.
                                doRepost = false;
                                String message = LocaleUtils.getInstance().getString(
                                        R.string.connection_error_message);
                                try {
                                    Toast.makeText(SollavoApplication.getAppContext(), message,
                                            Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            Log.d(TAG, "Played show isn't live. Do not need to use auto stopper");
                        }
                    }
                } else {
                    errorBufferingSecCount = 0;
                    // Only ExoPlayer's own buffering state counts; READY, IDLE or ENDED reset both
                    // counters.
                    if (_player != null
                            && _player.getPlaybackState() == ExoPlayer.STATE_BUFFERING) {
                        bufferingSecsCount++;
                    } else {
                        bufferingSecsCount = 0;
                        errorBufferingSecCount = 0;
                    }
                    if (bufferingSecsCount >= MIN_BUFFERING_TIME) {
                        // First stall: restartPlayer stops, releases and re-prepares, and
                        // prepareAsync posts a fresh watchdog, so this instance must not repost or
                        // two would run.
                        if (reInitCount < MIN_RELOAD_COUNT) {
                            Log.d(TAG, "Player in buffering already 10 seconds. Start re-init player.");
                            restartPlayer();
                            doRepost = false;
                            reInitCount++;
                            bufferingSecsCount = 0;
                        } else {
                            // Second stall: live shows are stopped and released. For non-live
                            // shows the counter is not reset, so this branch only logs on each
                            // later tick.
                            if (PlaybackDataStore.getInstance().isPlayedShowLive()) {
                                Log.d(TAG, "No need re-init player any more. Stop it and release");
                                stop();
                                PlaybackServiceHelper.setLastAction(PlaybackService.ACTION_STOP);
                                release();
                                reInitCount = 0;
                                bufferingSecsCount = 0;
                                doRepost = false;
                                String message = LocaleUtils.getInstance().getString(
                                        R.string.connection_error_message);
                                Toast.makeText(SollavoApplication.getAppContext(), message,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                Log.d(TAG, "Played show isn't live. Do not need to use auto stopper");
                            }
                        }
                    }
                }
                if (doRepost) {
                    // Reposts on the handler created with this object, so ticks run on that
                    // thread's looper.
                    handler.postDelayed(this, TIME_INTERVAL);
                }
            }
        }
    };

    /**
     * Created during field initialization, so it binds to the looper of the thread constructing
     * the wrapper.
     */
    private Handler handler = new Handler();

    /**
     * Reads server-provided ExoPlayer settings; each value is applied only when it is positive, so
     * a zero or missing setting keeps the default (for example exoMinBufferMs 0 keeps 15000).
     */
    public ExoPlayerWrapper(Context context) {
        super(context);
        if (SollavoDataStore.getInstance().getClientFeatures() != null) {
            ClientFeaturesModel.ExoplayerSettings settings = SollavoDataStore.getInstance()
                    .getClientFeatures().getExoplayerSettings();
            if (settings != null) {
                if (settings.getExoMinBufferMs() > 0) {
                    MIN_BUFFER_MS = settings.getExoMinBufferMs();
                }
                if (settings.getExoMaxBufferMs() > 0) {
                    MAX_BUFFER_MS = settings.getExoMaxBufferMs();
                }
                if (settings.getExoBufferForPlaybackMs() > 0) {
                    MIN_PLAYABLE_DURATION = settings.getExoBufferForPlaybackMs();
                }
                if (settings.getExoBufferForPlaybackAfterRebufferMs() > 0) {
                    MIN_PLAYABLE_DURATION_AFTER_REBUFFER = settings
                            .getExoBufferForPlaybackAfterRebufferMs();
                }
                if (settings.getExoIndividualAllocationSize() > 0) {
                    BUFFER_SEGMENT_SIZE = settings.getExoIndividualAllocationSize();
                }
                if (settings.getExoInitialAllocationCount() > 0) {
                    BUFFER_SEGMENT_COUNT = settings.getExoInitialAllocationCount();
                }
            }
        }
    }

    @Override
    public void setDataSource(String url) {
        // The URL is accepted only in IDLE; in any other state it is ignored and logged, so reset
        // must come first.
        if (_currentState == State.IDLE) {
            _streamUrl = url;
        } else {
            Logger.logD("ExoPlayer: Can't set stream URL while player in state " + _currentState);
        }
    }

    /**
     * The order matters: stop moves the state to STOPPED, release frees the player and cancels the
     * watchdog, then prepareAsync builds a new player from the same _streamUrl.
     */
    private void restartPlayer() {
        Log.d(TAG, "1) Stop current playing");
        stop();
        Log.d(TAG, "2) Release current player");
        release();
        Log.d(TAG, "3) Re-init player");
        prepareAsync();
    }

    /**
     * Wraps the HTTP factory in DefaultDataSourceFactory so non-HTTP URIs also resolve; the meter
     * is attached only when asked.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return new DefaultDataSourceFactory(_context, useBandwidthMeter ? BANDWIDTH_METER : null,
                buildHttpDataSourceFactory(useBandwidthMeter));
    }

    /**
     * Reads okHttpClient and userAgent, so it may only be called after prepareAsync has assigned
     * them.
     */
    private HttpDataSource.Factory buildHttpDataSourceFactory(boolean useBandwidthMeter) {
        return new OkHttpDataSourceFactory(okHttpClient, userAgent, useBandwidthMeter ? BANDWIDTH_METER
                : null);
    }

    @Override
    public String getDataSource() {
        return _streamUrl;
    }

    @Override
    public void prepareAsync() {
        // An empty or null URL is only logged; no player is built and the state stays unchanged.
        if (TextUtils.isEmpty(_streamUrl)) {
            Logger.logE("ExoPlayer: stream url cannot be null");
        } else {
            // Counters start at zero, and isKillListener is cleared so the watchdog posted next is
            // allowed to repost itself.
            bufferingSecsCount = 0;
            reInitCount = 0;
            isKillListener = false;
            handler.postDelayed(bufferingListener, TIME_INTERVAL);
            // Media source events are delivered through this handler on the calling thread.
            mainHandler = new Handler();

            TrackSelection.Factory audioTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);
            trackSelector = new DefaultTrackSelector(audioTrackSelectionFactory);
            // Registers this wrapper to receive onTrackSelectionsInvalidated.
            trackSelector.init(this);
            Context context;
            if (_context != null) {
                context = _context;
            } else {
                context = SollavoApplication.getAppContext();
            }

            // The first argument makes the allocator trim its memory on reset. BUFFER_SEGMENT_SIZE
            // is the size of each allocation, 64 KiB, and BUFFER_SEGMENT_COUNT the number made at
            // once, 256, unless the server overrides them.
            DefaultAllocator allocator = new DefaultAllocator(true,
                    BUFFER_SEGMENT_SIZE, BUFFER_SEGMENT_COUNT);

            LoadControl loadControl = new DefaultLoadControl(allocator, MIN_BUFFER_MS,
                    MAX_BUFFER_MS, MIN_PLAYABLE_DURATION,
                    MIN_PLAYABLE_DURATION_AFTER_REBUFFER);

            // Reports the effective buffer settings, after any server overrides, to the server
            // log.
            ServerLogHelper.getInstance(context).sendExoplayerLog(MIN_BUFFER_MS, MAX_BUFFER_MS,
                    MIN_PLAYABLE_DURATION, MIN_PLAYABLE_DURATION_AFTER_REBUFFER);

            _player = ExoPlayerFactory.newSimpleInstance(context, trackSelector, loadControl);
            _player.addListener(this);

            _player.setAudioDebugListener(this);
            // Playback starts as soon as enough is buffered; the STARTED state is only set later,
            // from onPlayerStateChanged.
            _player.setPlayWhenReady(true);

            _currentVolume = 1f;

            userAgent = Util.getUserAgent(context, "ExoPlayerWrapper");
            // okHttpClient and userAgent must exist before mediaDataSourceFactory is built, and
            // that factory must exist before buildMediaSource uses it for chunk sources.
            okHttpClient = new OkHttpClient.Builder().retryOnConnectionFailure(true)
                    .followRedirects(true)
                    .build();
            mediaDataSourceFactory = buildHttpDataSourceFactory(true);

            MediaSource audioTrackSource = buildMediaSource(Uri.parse(_streamUrl), null);
            // Both flags true reset position and state, so the new source plays from the start.
            _player.prepare(audioTrackSource, true, true);

            setState(State.PREPARING, TAG + "prepareAsync");
        }
    }

    /**
     * The content type comes from the override extension with a dot prepended, or from the URI's
     * last path segment. For example, a segment ending in .m3u8 gives TYPE_HLS and one ending in
     * .mpd gives TYPE_DASH. Manifests and playlists load without the bandwidth meter, while SS and
     * DASH chunks go through mediaDataSourceFactory, which has it.
     */
    private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
        int type = Util.inferContentType(!TextUtils.isEmpty(overrideExtension) ? "." + overrideExtension
                : !TextUtils.isEmpty(uri.getLastPathSegment()) ? uri.getLastPathSegment() : "");
        MediaSource mediaSource;
        switch (type) {
            case C.TYPE_SS:
                mediaSource = new SsMediaSource(uri, buildHttpDataSourceFactory(false),
                        new DefaultSsChunkSource.Factory(mediaDataSourceFactory), mainHandler,
                        this);
                break;
            case C.TYPE_DASH:
                mediaSource = new DashMediaSource(uri, buildHttpDataSourceFactory(false),
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory), mainHandler,
                        this);
                break;
            case C.TYPE_HLS:
                mediaSource = new HlsMediaSource(uri, buildHttpDataSourceFactory(false),
                        MIN_LOAD_RETRY_COUNT, mainHandler, this);
                break;
            case C.TYPE_OTHER:
                mediaSource = new ExtractorMediaSource(uri, buildHttpDataSourceFactory(false),
                        new DefaultExtractorsFactory(), MIN_LOAD_RETRY_COUNT, mainHandler,
                        this, null);
                break;
            default: {
                // Any type not handled above throws instead of returning a null source.
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
        return mediaSource;
    }

    @Override
    public void onAudioEnabled(DecoderCounters counters) {
        Log.d(TAG, "Exoplayer V2. onAudioEnabled");
    }

    @Override
    public void onAudioSessionId(int sessionId) {
        Log.d(TAG, "Exoplayer V2. onAudioSessionId");
    }

    @Override
    public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs,
                                          long initializationDurationMs) {
        Log.d(TAG, "Exoplayer V2. onAudioDecoderInitialized");
    }

    @Override
    public void onAudioInputFormatChanged(Format format) {
        Log.d(TAG, "Exoplayer V2. onAudioInputFormatChanged");
    }

    @Override
    public void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        Log.e(TAG, "Exoplayer V2. onAudioTrackUnderrun(). Buffer size = " + bufferSize
                + ", bufferSizeMs = " + bufferSizeMs + "elapsedSinceLastFeedMs = " + elapsedSinceLastFeedMs);
    }

    @Override
    public void onAudioDisabled(DecoderCounters counters) {
        Log.d(TAG, "Exoplayer V2. onAudioDisabled");
    }

    @Override
    public void changePlayedUrl(String newUrl) {
        // The new URL is stored even when the player is then rebuilt from scratch through
        // prepareAsync.
        _streamUrl = newUrl;
        if (_player != null && !TextUtils.isEmpty(_streamUrl)) {
            MediaSource audioTrackSource = buildMediaSource(Uri.parse(_streamUrl), null);
            // Stopping and seeking to 0 before prepare, with resetPosition false, starts the new
            // source at position 0 on the existing player while keeping the wrapper's listeners.
            _player.stop();
            _player.seekTo(0);
            _player.prepare(audioTrackSource, false, true);
            _player.setPlayWhenReady(true);
            Log.d(TAG, ". Changed ondemand show and as a result, changed played URL.");
            setState(State.PREPARING, TAG + ". Changed ondemand show and as a result, changed played URL.");
        } else {
            prepareAsync();
        }
    }

    @Override
    public boolean isPlaying() {
        // True only while ExoPlayer is READY with playWhenReady set and the wrapper is not in
        // ERROR, so a paused or buffering player counts as not playing.
        return _player != null &&
                _currentState != State.ERROR && _player.getPlaybackState() == ExoPlayer.STATE_READY
                && _player.getPlayWhenReady();
    }

    @Override
    public void seekTo(int ms) {
        // Seeks are ignored outside these states, which excludes IDLE, PREPARING and STOPPED.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED,
                State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _player.seekTo(ms);
        }
    }

    @Override
    public boolean isSeekEnabled() {
        boolean seekEnabled = false;
        Timeline currentTimeline = _player.getCurrentTimeline();
        if (currentTimeline != null) {
            int windowIdx = _player.getCurrentWindowIndex();
            Timeline.Window timelineWindow = currentTimeline.getWindow(windowIdx, new Timeline.Window());
            // Dynamic windows, such as live streams, are never reported as seekable; for static
            // windows ExoPlayer's isSeekable decides.
            if (!timelineWindow.isDynamic) {
                seekEnabled = timelineWindow.isSeekable;
            }
        }
        return seekEnabled;
    }

    @Override
    public void pause() {
        // Pausing only clears playWhenReady; the loaded media and position are kept for start.
        if (EnumSet.of(State.STARTED, State.PAUSED).contains(_currentState)) {
            _player.setPlayWhenReady(false);
            Log.d(TAG, "playing was paused manually");
            setState(State.PAUSED, TAG + "playing was paused manually");
        }
    }

    @Override
    public void start() {
        Logger.logE("ERROR: start() with State = " + _currentState);
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE)
                    .contains(_currentState)) {
            // Resumes by setting playWhenReady; the wrapper state becomes STARTED at once, without
            // waiting for READY.
            _player.setPlayWhenReady(true);
            setState(State.STARTED);
        }
    }

    @Override
    public void forcedStop() {
        if (_player != null) {
            // Stops ExoPlayer but does not release it or cancel the watchdog, and sets STOPPED
            // whatever the current state was.
            _player.stop();
        }
        setState(State.STOPPED, TAG + ". Forced stop player.");
    }

    @Override
    public void setInternetLost(boolean isItLost) {
        internetLost = isItLost;
    }

    @Override
    public void stop() {
        Logger.logD("stop()");
        Logger.logE("ERROR: stop() with State = " + _currentState);
        // PREPARING is included, so loading can be stopped. Rewinding to 0 means a later start
        // begins from the beginning, and the log text captures the state before it changes.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED,
                State.PAUSED, State.PLAYBACK_COMPLETE, State.PREPARING).contains(
                _currentState)) {
            if (_player != null) {
                _player.stop();
                _player.seekTo(0);
            }
            setState(State.STOPPED, TAG + ". Was stopped with state" + _currentState);
        }
    }

    @Override
    public void reset() {
        // Releasing then moving to IDLE lets setDataSource accept a new URL.
        if (!_currentState.equals(State.IDLE)) {
            Log.d(TAG, "reset() the player");
            release();
            setState(State.IDLE, "reset the player");
        }
    }

    private void removeBufferingListener() {
        if (handler != null && bufferingListener != null) {
            // Set before removing callbacks, so a tick already running also stops reposting.
            isKillListener = true;
            try {
                handler.removeCallbacks(bufferingListener);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void release() {
        // Only a live player is released; when _player is already null the watchdog is left as it
        // is.
        if (_player != null) {
            _player.removeListener(this);
            _player.release();
            Logger.logE("ERROR: ExoPlayer. 'release' Remove buffering position listener");
            // Nulling the player makes the null-guarded getters return -1 until prepareAsync
            // builds a new one.
            _player = null;
            trackSelector = null;
            removeBufferingListener();
        }
        Logger.logD("release()");
    }

    @Override
    public void setPosition(int position) {
        Logger.logV("MPS setPosition position: " + position + " player=" + _player + " _currentState=" + _currentState);
        // Unlike seekTo, this also allows STOPPED and guards against a null player; a seek
        // exception is logged rather than thrown.
        if (_player != null &&
                EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED,
                        State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            try {
                _player.seekTo(position);
            } catch (Exception ex) {
                Logger.logV("MPS seekTo exception: " + ex);
            }
        }
    }

    @Override
    public int getPosition() {
        // Returns -1 outside the listed states, when there is no player, or when reading the
        // position throws.
        if (_player != null &&
                EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED,
                        State.PAUSED, State.PLAYBACK_COMPLETE)
                        .contains(_currentState)) {
            int duration = getDuration();
            // Once playback completes with a known duration, the duration is returned instead of
            // the current position; a -1 duration falls back to the current position.
            if (_currentState != State.PLAYBACK_COMPLETE || duration < 0) {
                try {
                    return (int) _player.getCurrentPosition();
                } catch (Exception ex) {
                }
            } else {
                return duration;
            }
        }
        return -1;
    }

    @Override
    public int getDuration() {
        if (_player != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED,
                State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            try {
                // ExoPlayer reports milliseconds as a long; the value is cast to int.
                return (int) _player.getDuration();
            } catch (Exception ex) {
            }
        }
        return -1;
    }

    @Override
    public void setVolume(float leftChannelVolume, boolean isInfluenceSystemVolume) {
        Logger.logD(TAG + " setVolume volume=" + leftChannelVolume);

        // A single volume is applied to the whole player. The value is stored even without a
        // player, but prepareAsync sets the stored value back to 1f.
        if (_player != null) {
            _player.setVolume(leftChannelVolume);
        }
        _currentVolume = leftChannelVolume;
    }

    @Override
    public float getVolume() {
        return _currentVolume;
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Log.e(TAG, "onLoadingChanged(). Is loading = " + isLoading);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The first READY with playWhenReady ends the watchdog, so stalls after playback has begun
        // are not timed until prepareAsync runs again.
        if (playWhenReady && playbackState == ExoPlayer.STATE_READY) {
            Log.e(TAG, "onPlayerStateChanged() set state to STARTED. Remove buffering listener");
            setState(State.STARTED);
            bufferingSecsCount = 0;
            isError = false;
            removeBufferingListener();
            ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog("ExoPlayer.STATE_READY");
        }
        // STATE_ENDED maps to PLAYBACK_COMPLETE, which getPosition uses to report the full
        // duration.
        if (playbackState == ExoPlayer.STATE_ENDED) {
            setState(State.PLAYBACK_COMPLETE, TAG + ". Playing complete for " + _streamUrl);
            Log.e(TAG, "onPlayerStateChanged() set state to STATE_ENDED(STATE_COMPLETE");
            ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog("ExoPlayer.STATE_ENDED");
        }

        boolean buffering = playbackState == ExoPlayer.STATE_BUFFERING;
        // Buffering while internetLost is set shows as PREPARING; buffering with the internet
        // present only logs and keeps the current state.
        if (buffering & internetLost) {
            Log.e(TAG, "onPlayerStateChanged() set state to PREPARING");
            setState(State.PREPARING, TAG + " is loading the data");
            ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog("ExoPlayer.STATE_BUFFERING. Internet gone");
        } else if (playbackState == ExoPlayer.STATE_BUFFERING) {
            Log.e(TAG, "onPlayerStateChanged(). playbackState is buffering: " + buffering);
            ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog("ExoPlayer.STATE_BUFFERING. Internet exists");
        }

        if (playbackState == ExoPlayer.STATE_IDLE) {
            ServerLogHelper.getInstance(_context).sendExoplayerStateChangedLog("ExoPlayer.STATE_IDLE");
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        Log.e(TAG, "onTracksChanged" + trackSelections);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Log.e(TAG, "onPlaybackParametersChanged" + playbackParameters);
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Every error is reported to the server, but state changes are skipped while the
        // internetGone flag set by bufferingOnLooseConnection is on.
        ServerLogHelper.getInstance(_context).sendExoplayerErrorLog(getState(), error);

        if (!internetGone) {
            if (PlaybackService.getInstance().getShouldStopFlag()) {
                PlaybackServiceHelper.stop(_context, PlaybackDataStore.getInstance().isPlayedShowLive());
            }
            // An error message containing 429 maps to REDIRECT rather than ERROR.
            if (error != null && !TextUtils.isEmpty(error.getMessage()) && error.getMessage().contains("429")) {
                setState(State.REDIRECT, TAG + ". Should make redirect to WEB. ERROR:" + error.getMessage());
            } else {
                try {
                    // Uses the error's own message, falling back to its source exception's
                    // message; if that lookup throws, the catch below records the error object
                    // itself.
                    String message = error != null ? !TextUtils.isEmpty(error.getMessage()) ? error
                            .getMessage() : error.getSourceException().getMessage() : "UNKNOWN";
                    setState(State.ERROR, TAG + ". Playing error: " + message);
                } catch (Exception e) {
                    setState(State.ERROR, TAG + ". Playing error: " + error);
                }
            }
        }
    }

    @Override
    public void onPositionDiscontinuity() {
        Log.d(TAG, "ExoPlayerWrapper:  onPositionDiscontinuity");
    }

    @Override
    public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData,
                              long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs) {
        Log.d(TAG, "ExoPlayerWrapper:  onLoadStarted");
    }

    @Override
    public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
        Log.d(TAG, "ExoPlayerWrapper:  onLoadCompleted");
    }

    @Override
    public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
        Log.d(TAG, "ExoPlayerWrapper:  onLoadCanceled");
    }

    @Override
    public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled) {
        ServerLogHelper.getInstance(_context).sendExoplayerErrorLog(getState(), error);
        String message = error != null ? error.getMessage() : "UNKNOWN";
        setState(State.PREPARING, TAG + ". Load Error: " + message);
        Log.d(TAG, "ExoPlayerWrapper: AdaptiveMediaSourceEvents.onLoadError " + message);

        isError = PlaybackDataStore.getInstance().isPlayedShowLive();
    }

    @Override
    public void bufferingOnLooseConnection() {
        Logger.logD("Internet connection gone");
        Logger.logE("ERROR: Exoplayer. Internet connection gone. Player state: " + getState());
        if (!EnumSet.of(State.PREPARING, State.ERROR).contains(getState())) {
            internetGone = true;
            setState(State.PREPARING);
        }
    }

    @Override
    public void connectionBack() {
        internetGone = false;
    }

    @Override
    public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {
        Log.d(TAG, "ExoPlayerWrapper:  onUpstreamDiscarded");
    }

    @Override
    public void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs) {
        Log.d(TAG, "ExoPlayerWrapper:  onDownstreamFormatChanged");
    }

    @Override
    public void onLoadError(IOException error) {
        ServerLogHelper.getInstance(_context).sendExoplayerErrorLog(getState(), error);
        String message = error != null ? error.getMessage() : "UNKNOWN";
        if (!isPlaying()) {
            setState(State.PREPARING, TAG + ". Load Error: " + message);
        }
        Logger.logE("ERROR: ExtractorMediaSourcesEvents. onLoadError: " + message);

        isError = PlaybackDataStore.getInstance().isPlayedShowLive();
    }

    @Override
    public void onTrackSelectionsInvalidated() {
        Log.d(TAG, "ExoPlayerWrapper:  onTrackSelectionsInvalidated()");
    }
}
