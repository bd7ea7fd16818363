/*
 * Draws the race course, any session shapes and an optional superline onto map tiles, with raw
 * longitude as x and projectLat of the latitude as y. Course and shapes are read from the
 * ybRaceSession singleton on each call. The superline is built once by addSuperLine into a
 * paint-to-path map and then drawn on every tile. Drawing runs course first, then superline, then
 * shapes, so shapes end up on top.
 */
package com.evmelio.raceviewer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.google.android.gms.maps.model.LatLng;
import com.evmelio.model.Poi;
import com.evmelio.model.Shape;
import com.evmelio.model.ybRaceSession;

import java.util.HashMap;
import java.util.Map;

public class OtherDrawer extends TileDrawer {

    Boolean isSuperline = false;
    HashMap superDraw;

    public OtherDrawer(float tileSize) {
        super(tileSize);
    }

    @Override
    public boolean shouldDraw(int x, int y, float zoom) {

        ybRaceSession session = ybRaceSession.getSession();

        // Tile position and zoom are not used; a tile is drawn whenever any of the three layers
        // has something to show.
        return (session.showCourse && session.coursePoints.size() > 0) || session.shapes.size() > 0 || isSuperline;
    }

    @Override
    public void draw(TileDrawerScope scope, float density, Canvas canvas) {
        ybRaceSession session = ybRaceSession.getSession();

        if(session.showCourse && session.coursePoints.size() > 0) {

            Paint coursePaint = new Paint();
            coursePaint.setColor(Color.RED);

            coursePaint.setStrokeWidth(2 * density);

            coursePaint.setStyle(Paint.Style.STROKE);
            coursePaint.setAntiAlias(true);

            Path p = null;
            Poi lastPoi = null;

            for(int i = 0; i < session.coursePoints.size(); i++) {

                Poi poi = session.coursePoints.get(i);

                if (lastPoi == null) {
                    p = new Path();
                    p.isEmpty();
                    p.moveTo((float) poi.position.longitude, (float) projectLat(poi.position.latitude));

                } else {
                    // Split the line where the course crosses the antimeridian
                    if (Math.signum(lastPoi.position.longitude) != Math.signum(poi.position.longitude) && Math.abs(lastPoi.position.longitude - poi.position.longitude) > 180) {

                        // Example: going from 179 to -179, the signs differ and the gap is 358, so
                        // offPoint is 360. The first path ends at 181, is drawn and cleared, and a
                        // new path starts at -181 and runs to -179, so each half leaves the map on
                        // its own side.
                        float offPoint = (lastPoi.position.longitude > poi.position.longitude)?360:-360;
                        p.lineTo((float)(poi.position.longitude + offPoint), (float)projectLat(poi.position.latitude));

                        canvas.drawPath(p,coursePaint);
                        p.reset();
                        p.moveTo((float) (lastPoi.position.longitude + (offPoint * -1f)), (float) projectLat(lastPoi.position.latitude));

                        p.lineTo((float) poi.position.longitude, (float) projectLat(poi.position.latitude));
                    } else {
                        p.lineTo((float) poi.position.longitude, (float) projectLat(poi.position.latitude));
                    }
                }

                // The path built so far is drawn after every point, not once at the end.
                canvas.drawPath(p,coursePaint);
                lastPoi = poi;
            }
        }

        // Each map key is its own Paint, so the stroke width is set per entry. The order of the
        // HashMap decides which segment is painted last.
        if(isSuperline){
            for (Object p : superDraw.entrySet()) {

                Map.Entry entry = (Map.Entry)p;

                Paint paint = (Paint)entry.getKey();

                paint.setStrokeWidth(3 * density);

                Path path = (Path)entry.getValue();

                canvas.drawPath(path,paint);

            }
        }

        for (Shape shape: session.shapes) {

            // A shape needs at least two points to form a line; shapes with fewer are skipped.
            if(shape.points.size() < 2){
                continue;
            }

            Path p = null;
            for (LatLng latLng: shape.points) {
                if(p == null){
                    p = new Path();
                    p.moveTo((float)latLng.longitude, (float)projectLat(latLng.latitude));
                } else {
                    p.lineTo((float)latLng.longitude, (float)projectLat(latLng.latitude));
                }
            }

            shape.strokePaint.setStrokeWidth(2 * density);
            // Polygons are closed and filled before stroking, so the outline sits over the fill.
            if(shape.polygon){
                p.close();
                canvas.drawPath(p, shape.fillPaint);
                canvas.drawPath(p, shape.strokePaint);
            } else {
                canvas.drawPath(p, shape.strokePaint);
            }
        }

    }

    /**
     * Splits the superline nodes into coloured paths by pc ranges. A node inside the current range
     * extends the current path. A node outside it first extends the current path to itself, so
     * consecutive segments meet, then starts a new path there, coloured by the first range
     * containing its pc. Example: with ranges 0–50 and 51–100 and nodes at pc 10, 40 and 60, node
     * 10 starts a path, 40 extends it, and 60 ends it and starts the second. Each new segment gets
     * a new Paint key, so a range entered twice gives two entries.
     */
    public HashMap processSuperline(SuperlineView source) {

        HashMap hashMap = new HashMap();
        Path p = null;
        SuperlineView.Range r = null;

        for(SuperlineView.Node node: source.getNodes()) {

            if(r == null || node.pc < r.pcFrom || node.pc > r.pcTo) {

                if (p != null) {
                    p.lineTo(node.lon, (float) projectLat(node.lat));
                }

                for (SuperlineView.Range range: source.getRanges()) {

                    if(node.pc >= range.pcFrom && node.pc <= range.pcTo) {

                        Paint paint = new Paint();
                        paint.setColor(IconFactory.colourFromHexAndAlpha(range.colourTrack, 1.0));
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setAntiAlias(true);

                        p = new Path();
                        p.moveTo(node.lon, (float) projectLat(node.lat));

                        hashMap.put(paint, p);

                        r = range;
                        break;
                    }
                }
            }

            // For a node that has just started a path, this adds a zero-length line to the same
            // point.
            p.lineTo(node.lon, (float) projectLat(node.lat));

        }

        return hashMap;

    }

    /**
     * Replaces any earlier superline. From then on shouldDraw returns true for every tile.
     */
    public void addSuperLine(SuperlineView source) {

        superDraw = processSuperline(source);
        isSuperline = true;

    }
}
