/*
 * Static helpers around the running PlaybackService: the last action it handled, buffering and
 * playing checks that answer false when no service runs, and a STOP sender.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.content.Intent;

public class PlaybackServiceHelper {

    /**
     * Starts empty and holds one of the ACTION_ strings once the service handles PLAY, PAUSE or
     * STOP.
     */
    private static String lastAction = "";

    public static String getLastAction() {
        return lastAction;
    }

    public static void setLastAction(String action) {
        lastAction = action;
    }

    public static boolean isBuffering() {
        PlaybackService service = PlaybackService.getInstance();
        return service != null && service.getPlayer() != null
                && service.getPlayer().getState() == PlayerWrapper.State.PREPARING;
    }

    public static boolean isPlaying() {
        return PlaybackService.getInstance() != null && PlaybackService.getInstance().isPlaying();
    }

    /**
     * Sends STOP to PlaybackService; a live show and an on-demand one are stopped alike.
     */
    public static void stop(Context context, boolean isLive) {
        Intent intent = new Intent(context, PlaybackService.class);
        intent.setAction(PlaybackService.ACTION_STOP);
        context.startService(intent);
    }
}
