// Stand-in for Google Play services' ConnectionResult, which can't be had here: why a connection
// failed. The location stand-in never fails, so it carries only the error code.
package com.google.android.gms.common;

public class ConnectionResult {

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
