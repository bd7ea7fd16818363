/*
 * Stand-in for Google Play services / Maps SDK (stubs/gms): the real library needs the Play services
 * app on a device, which does not exist here. Only the members the app calls; it draws nothing.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
