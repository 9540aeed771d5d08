// Stand-in for Play services, for the Cast stand-in: a request in flight.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
    /** The callback is told the outcome on the main looper. */
    public abstract void setResultCallback(ResultCallbacks<? super R> callbacks);
}
