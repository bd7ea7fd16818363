/*
 * Drawable map shape whose points and polygon flag are filled in by callers, with its paints set
 * up once in the constructor.
 */
package com.evmelio.model;

import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

// has a name and an array of points
// the positions are LatLng
public class Shape extends AtlasObject {

    public Boolean polygon = false;
    public final ArrayList<LatLng> points = new ArrayList<LatLng>();
    public String name;
    public ybPolygonType polygonType;
    public final Paint strokePaint;
    public final Paint fillPaint;

    public Shape() {
        // Fill is red at alpha 128 of 255, about half transparent, and the stroke is opaque red, 4
        // px wide; both paints are final references but remain mutable Paint objects.
        fillPaint = new Paint();
        fillPaint.setColor(Color.argb(128, 255, 0, 0));
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        strokePaint = new Paint();
        strokePaint.setColor(Color.RED);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(4.0f);
        strokePaint.setStyle(Paint.Style.STROKE);

    }
}
