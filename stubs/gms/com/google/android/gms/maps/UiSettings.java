/*
 * Stand-in for Google Play services / Maps SDK (stubs/gms): the real library needs the Play services
 * app on a device, which does not exist here. Only the members the app calls; it draws nothing.
 */
package com.google.android.gms.maps;

/** The map's controls; the stand-in shows none, so the settings change nothing. */
public final class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) { }
    public void setRotateGesturesEnabled(boolean enabled) { }
    public void setMapToolbarEnabled(boolean enabled) { }
    public void setCompassEnabled(boolean enabled) { }
    public void setTiltGesturesEnabled(boolean enabled) { }
}
