/*
 * Empty abstract base that Poi, Shape and Team extend to share one type.
 */
package com.evmelio.model;

public abstract class AtlasObject {
    public AtlasObject() { }
}
