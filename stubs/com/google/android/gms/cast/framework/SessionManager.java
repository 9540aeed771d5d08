// Stand-in for Play services' Cast (no cast device here): sessions with the stand-in receiver.
package com.google.android.gms.cast.framework;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** Listeners are called at once, on the calling thread (the main one). */
public class SessionManager {
    private final CopyOnWriteArrayList<SessionManagerListener<Session>> listeners = new CopyOnWriteArrayList<>();
    private CastSession currentSession;

    public CastSession getCurrentCastSession() {
        return currentSession;
    }

    public void addSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.remove(listener);
    }

    /** Stand-in only (no device to pick): connects a new session to a fresh stand-in receiver. */
    public CastSession startSession() {
        CastSession session = new CastSession();
        listeners.forEach(l -> l.onSessionStarting(session));
        session.connected = true;
        currentSession = session;
        String sessionId = UUID.randomUUID().toString();
        listeners.forEach(l -> l.onSessionStarted(session, sessionId));
        return session;
    }

    /** The stand-in receiver goes with the session, whether or not casting stops. */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = currentSession;
        if (session != null) {
            listeners.forEach(l -> l.onSessionEnding(session));
            session.connected = false;
            currentSession = null;
            listeners.forEach(l -> l.onSessionEnded(session, 0));
        }
    }

    /** Stand-in only: the link drops; the session stays current but is no longer connected. */
    public void suspendCurrentSession(int reason) {
        CastSession session = currentSession;
        session.connected = false;
        listeners.forEach(l -> l.onSessionSuspended(session, reason));
    }
}
