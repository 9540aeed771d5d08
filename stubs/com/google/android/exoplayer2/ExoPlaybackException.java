// Stand-in for ExoPlayer 2 (a renderer; no decoding).
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

    private ExoPlaybackException(IOException cause) {
        super(cause); // the message is cause.toString(), so it carries the cause's message
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(cause);
    }

    public IOException getSourceException() {
        return (IOException) getCause();
    }
}
