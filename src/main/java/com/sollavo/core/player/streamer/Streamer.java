/*
 * Holds only the nested UiState enum of six playback states.
 */
package com.sollavo.core.player.streamer;

public class Streamer {

    public enum UiState {
        IDLE, LOADING, PLAYING, PAUSED, STOPPED, ERROR
    }
}
