package com.google.android.gms.common;

/** Stand-in for Google Play services' ConnectionResult: the one result code StartActivity reads. */
public class ConnectionResult {

    /** Play services are available. */
    public static final int SUCCESS = 0;
}
