/*
 * Process-wide singleton holding the show being played; PlaybackService reads it on each command,
 * so a PLAY sent while it is null does nothing.
 */
package com.sollavo.core.clients;

import com.sollavo.core.models.ShowModel;

/**
 * Holds the show being played (null when none).
 */
public class PlaybackDataStore {

    private static final PlaybackDataStore instance = new PlaybackDataStore();

    private volatile ShowModel playedShow;

    public static PlaybackDataStore getInstance() {
        return instance;
    }

    public ShowModel getPlayedShow() {
        return playedShow;
    }

    public void setPlayedShow(ShowModel playedShow) {
        this.playedShow = playedShow;
    }

    public boolean isPlayedShowLive() {
        // Copied to a local first so the null check and isLive() read the same show, even if
        // another thread replaces it in between.
        ShowModel show = playedShow;
        return show != null && show.isLive();
    }
}
