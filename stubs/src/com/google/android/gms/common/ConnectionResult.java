// Stand-in for Google Play services' ConnectionResult, which can't be had here: why a connection
// failed. The location stand-in never fails, so none is ever made.
package com.google.android.gms.common;

public class ConnectionResult {
}
