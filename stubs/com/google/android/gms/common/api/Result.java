// Stand-in for Play services, for the Cast stand-in: the outcome of a request.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
