/*
 * Holds one grid point's direction, speed, ratio and visibility. It is built through create, which
 * also stores a Mercator-projected latitude for the position.
 */
package com.evmelio.model;

import com.google.android.gms.maps.model.LatLng;

public class GribRecord {
    public LatLng position;
    public double dir;
    public double speed;
    public double projectedLat;
    public Float ratio;
    public boolean visible;


    private GribRecord() {


    }

    public static GribRecord create(LatLng position, double dir, double speed, float ratio, boolean visible) {
        GribRecord record = new GribRecord();

        record.dir = dir;
        record.speed = speed;
        record.ratio = ratio;
        record.visible = visible;

        record.projectedLat = projectLat(position.latitude);

        record.position = position;

        return record;
    }

    /**
     * Mercator formula ln(tan(lat/2 + π/4)) in degrees, with RAD holding pi: lat 0 gives
     * ln(tan(π/4)) = 0, and values grow without bound toward the poles.
     */
    private static double projectLat(double lat) {
        return (Math.log(Math.tan(lat * (RAD / 180.0) / 2.0 + SPI4)) * (180.0 / RAD));
    }


    private static double SPI4 = Math.PI / 4.0;
    private static double RAD = 3.141592653589793238463;
}
