package com.evmelio.model;

/**
 * An enum which determines possible map types.
 */

public enum ybMapType {

    /**
     * Android's own map types.
     */

    GOOGLE_ROADMAP,
    GOOGLE_SATELLITE,
    GOOGLE_HYBRID,
    GOOGLE_TERRAIN,
    /**
     * Values up to here are drawn by the map itself; TileProviders has no provider for them.
     */
    GOOGLE_CUSTOM_CSS,

    /**
     * Native tile layers.
     */

    LEAFLET_NORMAL,
    LEAFLET_GREYSCALE,
    LEAFLET_SATELLITE,
    LEAFLET_TOPOGRAPHIC,

    /**
     * Fallback value.
     */

    UNKNOWN

}
