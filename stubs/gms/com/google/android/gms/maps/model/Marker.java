/*
 * Stand-in for Google Play services / Maps SDK (stubs/gms): the real library needs the Play services
 * app on a device, which does not exist here. Only the members the app calls; it draws nothing.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    public LatLng position;
    public final String title;
    public BitmapDescriptor icon;
    public final float zIndex;
    public float rotation;
    public boolean visible = true;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        position = options.position;
        title = options.title;
        icon = options.icon;
        zIndex = options.zIndex;
    }

    public void setPosition(LatLng position) { this.position = position; }
    public void setRotation(float rotation) { this.rotation = rotation; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }

    /** Asks the map's adapter for the window's content, as the map does before drawing it. */
    public void showInfoWindow() {
        map.infoWindowMarker = this;
        map.infoWindow = null;
        // With no adapter, infoWindow stays null, where the real map draws its default window with
        // the title.
        if (map.infoWindowAdapter != null) {
            map.infoWindow = map.infoWindowAdapter.getInfoWindow(this);
            if (map.infoWindow == null) {
                map.infoWindow = map.infoWindowAdapter.getInfoContents(this);
            }
        }
    }

    public void hideInfoWindow() {
        if (map.infoWindowMarker == this) {
            map.infoWindowMarker = null;
            map.infoWindow = null;
        }
    }

    public void remove() {
        hideInfoWindow();
        map.markers.remove(this);
    }
}
