/*
 * Holds one tracked fix with its distance, lap, altitude and progress, and turns them into display
 * strings. The constructor builds the LatLng and a float Mercator latitude. The distance formatter
 * reads the current session's map unit, and toLatLng lets Guava transforms turn positions into
 * LatLngs.
 */
package com.evmelio.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.base.Function;

import java.util.Locale;

public class Position {

    public LatLng position;
    public float projLatitude;
    public float dtf;
    public int lap;
    public short altitude;
    public float progress;

    public Position(double latitude, double longitude, float dtf, int lap, short altitude, float progress) {
        position = new LatLng(latitude, longitude);
        projLatitude = projectLat(latitude);

        this.dtf = dtf;
        this.lap = lap;
        this.altitude = altitude;
        this.progress = progress;
    }

    private static float projectLat(double lat) {
        return (float) (Math.log(Math.tan(lat * (RAD / 180.0) / 2.0 + SPI4)) * (180.0 / RAD));
    }

    /**
     * Degrees are truncated toward zero and minutes come from the fractional part, so -33.5 gives
     * 33° 30.00 S. The format uses the default locale, so the decimal separator can be a comma.
     */
    public String getFormattedLatitude() {
        int deg = (int) position.latitude;
        String ori = position.latitude < 0 ? "S" : "N";
        double dec = Math.abs((position.latitude - deg) * 60);

        return Math.abs(deg) + "° " + String.format("%.2f", dec) + " " + ori;
    }

    public String getFormattedLongitude() {
        int deg = (int) position.longitude;
        String ori = position.longitude < 0 ? "W" : "E";
        double dec = Math.abs((position.longitude - deg) * 60);

        // Degrees are zero-padded to three digits, so 5.25 gives 005° 15.00 E.
        return String.format("%03d", Math.abs(deg)) + "° " + String.format("%.2f", dec) + " " + ori;
    }

    /**
     * dtf is read as metres: 18520 gives 10.0 NM, and 1609.344 gives 1.0 in the statute branch. An
     * unset or unmatched unit yields a dash.
     */
    public String getFormattedDistance() {
        if (ybRaceSession.getSession().mapUnit == ybMapUnit.MU_METRIC) {
            float nd = dtf / 1000f;
            return String.format(Locale.UK, "%.1f M", nd, nd);
        } else if (ybRaceSession.getSession().mapUnit == ybMapUnit.MU_NAUTICAL) {
            float nd = (dtf / 1000f) / 1.852f;
            return String.format(Locale.UK, "%.1f NM", nd);
        } else if (ybRaceSession.getSession().mapUnit == ybMapUnit.MU_STATUTE) {
            float nd = dtf * 0.0006213712f;
            return String.format(Locale.UK, "%.1f M", nd, nd);
        }
        return "-";
    }

    public String getFormattedAltitude() {


        return String.format(Locale.UK, "%d M", altitude);
    }


    public static final Function<Position, LatLng> toLatLng = new Function<Position, LatLng>() {
        public LatLng apply(Position arg) {
            return arg.position;
        }
    };


    private static double SPI4 = Math.PI / 4.0;
    private static double RAD = 3.141592653589793238463;
}
