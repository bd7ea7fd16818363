package com.evmelio.model;

/**
 * These are possible units to use on the map.
 */

public enum ybMapUnit {
    /**
     * Distances in nautical miles, speeds in knots.
     */
    MU_NAUTICAL,    // NM, knots
    /**
     * Distances in kilometres, speeds in km/h.
     */
    MU_METRIC,      // km, km/h
    /**
     * Distances in miles, speeds in mph.
     */
    MU_STATUTE      // miles, mph
}
