/*
 * Enumerates the marker shapes circle, square, cross and triangle.
 */
package com.evmelio.model;

public enum ybPolygonType {
    PT_CIRCLE,
    PT_SQUARE,
    PT_CROSS,
    PT_TRIANGLE
}
