// Stand-in for Play services' Cast (no cast device here): the process's cast context.
package com.google.android.gms.cast.framework;

import android.content.Context;

public class CastContext {
    private static final CastContext SHARED_INSTANCE = new CastContext();

    private final SessionManager sessionManager = new SessionManager();

    private CastContext() {
    }

    public static CastContext getSharedInstance(Context context) {
        return SHARED_INSTANCE;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
