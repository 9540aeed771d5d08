// Stand-in for Play services, for the Cast stand-in: a request's callbacks.
package com.google.android.gms.common.api;

public abstract class ResultCallbacks<R extends Result> {
    public abstract void onSuccess(R result);

    public abstract void onFailure(Status status);
}
