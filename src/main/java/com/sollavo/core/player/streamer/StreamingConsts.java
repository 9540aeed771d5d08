/*
 * Holds only the StreamType enum, telling a live stream from an on-demand one.
 */
package com.sollavo.core.player.streamer;

public class StreamingConsts {

    public enum StreamType {
        LIVE, ON_DEMAND
    }
}
