/*
 * Holds an error message, which toString returns prefixed by "ErrorInfo: ".
 */
package com.sollavo.core.player.streamer;

public class ErrorInfo {

    private final String message;

    public ErrorInfo(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "ErrorInfo: " + message;
    }
}
