/*
 * Stand-in for Google Play services / Maps SDK (stubs/gms): the real library needs the Play services
 * app on a device, which does not exist here. Only the members the app calls; it draws nothing.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class TileOverlay {
    private final GoogleMap map;
    public final TileProvider tileProvider;
    public final float zIndex;
    private boolean visible = true;

    public TileOverlay(GoogleMap map, TileOverlayOptions options) {
        this.map = map;
        tileProvider = options.tileProvider;
        zIndex = options.zIndex;
    }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean visible) { this.visible = visible; }
    /** The stand-in keeps no tiles, so there is nothing to drop. */
    public void clearTileCache() { }

    public void remove() {
        map.tileOverlays.remove(this);
    }
}
