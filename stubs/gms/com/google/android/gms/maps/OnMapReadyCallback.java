/*
 * Stand-in for Google Play services / Maps SDK (stubs/gms): the real library needs the Play services
 * app on a device, which does not exist here. Only the members the app calls; it draws nothing.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
