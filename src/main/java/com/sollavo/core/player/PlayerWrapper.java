/*
 * Abstract base for the phone and cast players: it owns the current state, starting at IDLE, and a
 * single state listener, while subclasses supply playback, seeking, volume and connection
 * handling. setState logs each transition and then notifies the listener; writing _currentState
 * directly would skip both.
 */
package com.sollavo.core.player;

import android.content.Context;

import com.sollavo.core.utils.Logger;

/**
 * A player that PlaybackService drives: on the phone (ExoPlayerWrapper) or on a cast device
 * (CastPlayerWrapper). Each state change is logged and told to the state listener.
 */
public abstract class PlayerWrapper {

    public enum State {
        IDLE, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETE, ERROR, REDIRECT
    }

    public interface StateListener {
        void onStateChanged(State state);
    }

    protected Context _context;
    protected State _currentState = State.IDLE;
    protected boolean internetGone = false;
    /**
     * One listener at a time; setting null detaches it, as PlaybackService does before release.
     */
    private StateListener _stateListener;

    public PlayerWrapper(Context context) {
        _context = context;
    }

    public void setStateListener(StateListener listener) {
        _stateListener = listener;
    }

    public State getState() {
        return _currentState;
    }

    public void setState(State state) {
        setState(state, "");
    }

    /**
     * The old state is read for the log before it is overwritten; e.g. a move from PREPARING to
     * STARTED logs "ExoPlayerWrapper state PREPARING -> STARTED" followed by the reason.
     */
    public void setState(State state, String reason) {
        Logger.logD(getClass().getSimpleName() + " state " + _currentState + " -> " + state + " " + reason);
        _currentState = state;
        // Called after the field is updated, so getState() inside the callback already returns the
        // new state.
        if (_stateListener != null) {
            _stateListener.onStateChanged(state);
        }
    }

    public abstract void setDataSource(String url);

    public abstract String getDataSource();

    public abstract void prepareAsync();

    public abstract void changePlayedUrl(String url);

    public abstract boolean isPlaying();

    public abstract void seekTo(int ms);

    public abstract boolean isSeekEnabled();

    public abstract void pause();

    public abstract void start();

    public abstract void stop();

    public abstract void forcedStop();

    public abstract void setInternetLost(boolean isItLost);

    public abstract void reset();

    public abstract void release();

    public abstract void setPosition(int position);

    public abstract int getPosition();

    public abstract int getDuration();

    public abstract void setVolume(float volume, boolean isInfluenceSystemVolume);

    public abstract float getVolume();

    /**
     * PlaybackService's connectivity receiver calls this right after setInternetLost(true).
     */
    public abstract void bufferingOnLooseConnection();

    /**
     * PlaybackService's connectivity receiver calls this right after setInternetLost(false).
     */
    public abstract void connectionBack();
}
