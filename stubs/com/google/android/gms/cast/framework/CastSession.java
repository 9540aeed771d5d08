// Stand-in for Play services' Cast (no cast device here): a session.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession extends Session {
    // A fresh stand-in receiver per session.
    private final RemoteMediaClient remoteMediaClient = new RemoteMediaClient(this);

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }
}
