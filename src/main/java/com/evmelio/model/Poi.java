/*
 * Named map point; its Float coordinates are unboxed into a LatLng, so a null coordinate throws
 * NullPointerException.
 */
package com.evmelio.model;

import com.google.android.gms.maps.model.LatLng;

public class Poi extends AtlasObject {
    public LatLng position;
    public String title;


    public Poi(Float latitude, Float longitude, String title) {
        position = new LatLng(latitude, longitude);
        this.title = title;
    }

}
