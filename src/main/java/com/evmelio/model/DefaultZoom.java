/*
 * Three named zoom choices, with no data or behavior of their own.
 */
package com.evmelio.model;

public enum DefaultZoom {
    DZ_ALL_TRACKERS,
    DZ_RACE_AREA,
    DZ_LEAD_3_TRACKERS
}
