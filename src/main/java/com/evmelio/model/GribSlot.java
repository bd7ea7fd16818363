/*
 * Describes one grid time slot with its points and geographic bounds. create fills in the numbers
 * and an empty point list but leaves bounds null; intersect gives the overlap box that GribData
 * uses to hide duplicate points.
 */
package com.evmelio.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.common.collect.Lists;

import java.util.ArrayList;

public class GribSlot {

    public long at;
    public double lon;
    public double lat;
    public double space;
    public double wrap;
    public int num;
    public ArrayList points;
    public LatLngBounds bounds;

    private GribSlot() {

    }

    public static GribSlot create(long at, double lat, double lon, double space, double wrap, int num) {
        GribSlot slot = new GribSlot();

        slot.at = at;
        slot.lat = lat;
        slot.lon = lon;
        slot.space = space;
        slot.wrap = wrap;
        slot.num = num;
        slot.points = Lists.newArrayList();


        return slot;
    }


    /**
     * Takes the larger south-west and the smaller north-east corner on each axis; for example,
     * longitudes 0 to 10 and 5 to 15 overlap from 5 to 10. Strict greater-than returns null for
     * boxes that only touch along an edge.
     */
    public static LatLngBounds intersect(LatLngBounds a, LatLngBounds b) {
        // lng
        double leftX = Math.max(a.southwest.longitude, b.southwest.longitude);
        double rightX = Math.min(a.northeast.longitude, b.northeast.longitude);

        if (rightX > leftX) {
            // lat
            double bottomY = Math.max(a.southwest.latitude, b.southwest.latitude);
            double topY = Math.min(a.northeast.latitude, b.northeast.latitude);

            if (topY > bottomY) {
                return new LatLngBounds(new LatLng(bottomY, leftX), new LatLng(topY, rightX));
            }
        }

        return null;
    }

    public LatLngBounds intersection(GribSlot b) {
        return intersect(bounds, b.bounds);
    }
}
