/*
 * Android service that turns PLAY, PAUSE and STOP intents into calls on one PlayerWrapper, reading
 * the show from PlaybackDataStore at each command. PLAY resumes the current player only when it is
 * paused on the same stream URL; otherwise it releases any old player and builds a new one, cast
 * or phone depending on the cast session at that moment. A connectivity receiver registered in
 * onCreate forwards connection loss and return to the current player, and each handled action is
 * reported through ServerLogHelper when a show is set.
 */
package com.sollavo.core.player;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.utils.ServerLogHelper;

/**
 * The start of playback. Takes the PLAY, PAUSE and STOP actions and plays the played show of
 * PlaybackDataStore on a cast device when a cast session is connected, else on the phone. While
 * it lives, it tells its player when the connection goes and when it is back.
 */
public class PlaybackService extends Service implements PlayerWrapper.StateListener {

    public static final String ACTION_PLAY = "com.sollavo.core.player.action.PLAY";
    public static final String ACTION_PAUSE = "com.sollavo.core.player.action.PAUSE";
    public static final String ACTION_STOP = "com.sollavo.core.player.action.STOP";

    /**
     * Set in onCreate and cleared in onDestroy, so it is null while the service is not running.
     */
    private static PlaybackService instance;

    private PlayerWrapper _player;
    /**
     * True after STOP and false again after PLAY; PAUSE leaves it unchanged.
     */
    private boolean shouldStop = false;

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = ConnectionListener.getInstatnce(context).checkConnection();
            // Connectivity changes before the first PLAY are dropped, since no player exists yet
            // to tell.
            if (_player != null) {
                _player.setInternetLost(!connected);
                if (connected) {
                    _player.connectionBack();
                } else {
                    _player.bufferingOnLooseConnection();
                }
            }
        }
    };

    public static PlaybackService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(connectivityReceiver);
        if (_player != null) {
            // The listener is detached before release so a state change raised during release does
            // not call back into the dying service.
            _player.setStateListener(null);
            _player.release();
        }
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch and sends no log.
        String action = intent != null ? intent.getAction() : null;
        ShowModel show = PlaybackDataStore.getInstance().getPlayedShow();
        ServerLogHelper.PlayAction logAction = null;
        if (ACTION_PLAY.equals(action)) {
            shouldStop = false;
            PlaybackServiceHelper.setLastAction(action);
            // Example: paused on URL A with A still the played show resumes; if the played show is
            // now B, the next branch builds a fresh player for B.
            if (_player != null && _player.getState() == PlayerWrapper.State.PAUSED
                    && show != null && show.getStreamUrl().equals(_player.getDataSource())) {
                _player.start();
                logAction = ServerLogHelper.PlayAction.ACTION_RESUME;
            } else if (show != null) {
                // The old player is unhooked and released before being replaced, so only the new
                // one remains.
                if (_player != null) {
                    _player.setStateListener(null);
                    _player.release();
                }
                _player = createPlayer();
                _player.setStateListener(this);
                _player.setDataSource(show.getStreamUrl());
                _player.prepareAsync();
                logAction = ServerLogHelper.PlayAction.ACTION_PLAY;
            }
        } else if (ACTION_PAUSE.equals(action)) {
            PlaybackServiceHelper.setLastAction(action);
            if (_player != null) {
                _player.pause();
            }
            // PAUSE is logged even when no player exists, as long as a show is set.
            logAction = ServerLogHelper.PlayAction.ACTION_PAUSE;
        } else if (ACTION_STOP.equals(action)) {
            shouldStop = true;
            PlaybackServiceHelper.setLastAction(action);
            if (_player != null) {
                _player.stop();
            }
            logAction = ServerLogHelper.PlayAction.ACTION_STOP;
        }
        // Without a played show nothing is logged, not even STOP.
        if (logAction != null && show != null) {
            ServerLogHelper.getInstance(this).sendPlaybleLog(logAction, show.getStreamUrl(),
                    show.getName(), show.isLive());
        }
        // Not sticky: if the process is killed, the system does not restart the service on its
        // own.
        return START_NOT_STICKY;
    }

    private PlayerWrapper createPlayer() {
        // The cast choice is made only when a new player is built; a cast session that starts
        // later does not move an existing player.
        SessionManager sessionManager = CastContext.getSharedInstance(this).getSessionManager();
        CastSession session = sessionManager.getCurrentCastSession();
        if (session != null && session.isConnected()) {
            return new CastPlayerWrapper(this, sessionManager);
        }
        return new ExoPlayerWrapper(this);
    }

    @Override
    public void onStateChanged(PlayerWrapper.State state) {
        Logger.logD("PlaybackService: player state " + state);
    }

    public PlayerWrapper getPlayer() {
        return _player;
    }

    public boolean isPlaying() {
        return _player != null && _player.isPlaying();
    }

    public boolean getShouldStopFlag() {
        return shouldStop;
    }
}
