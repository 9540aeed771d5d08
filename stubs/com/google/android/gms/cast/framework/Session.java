// Stand-in for Play services' Cast (no cast device here): a session (base type).
package com.google.android.gms.cast.framework;

public abstract class Session {
    boolean connected;

    public boolean isConnected() {
        return connected;
    }
}
