package com.evmelio.raceviewer;

import com.evmelio.model.Position;

/**
 * Geometry helpers for the map screen.
 */
public class AtlasUtils {

    /**
     * Initial great-circle bearing from the first fix to the second, in degrees clockwise from
     * north (0 to 360).
     */
    public static float getBearingBetweenPoints(Position from, Position to) {
        double lat1 = Math.toRadians(from.position.latitude);
        double lat2 = Math.toRadians(to.position.latitude);
        double dLon = Math.toRadians(to.position.longitude - from.position.longitude);

        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);

        // atan2 gives -180 to 180 degrees. Adding 360 and taking the remainder maps that to 0 to
        // 360, e.g. -90 becomes 270 (due west).
        return (float) ((Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0);
    }
}
