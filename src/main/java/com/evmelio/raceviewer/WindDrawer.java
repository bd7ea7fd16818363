/*
 * Draws wind arrows for GRIB records onto map tiles. setSlots stores the slot list and fills
 * iconCache with one arrow bitmap per distinct ratio among visible records. draw gathers the
 * visible records, maps their longitude and projected latitude through the canvas matrix to tile
 * pixels, and for each point near the tile draws its cached arrow rotated by the record's
 * direction. The fields are volatile and cache access is synchronized because the map requests
 * tiles on its own threads.
 */
package com.evmelio.raceviewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import com.google.common.collect.Lists;
import com.evmelio.model.GribRecord;
import com.evmelio.model.GribSlot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WindDrawer extends TileDrawer {
	/**
	 * Pixel margin, so arrows centred just outside the tile still draw the part that reaches into
	 * it.
	 */
	private static final Integer OVERDRAW = 20;

	private volatile List slots;
    private volatile HashMap iconCache;

	public WindDrawer(float density) {
		super(density);
        this.iconCache = new HashMap();
	}

	public void setSlots(List slots) {
		this.slots = slots;
        this.ensureIcons();
    }

	@Override
	public boolean shouldDraw(int x, int y, float zoom) {
        return slots != null && slots.size() > 0;
	}

	@Override
	public void draw(TileDrawerScope dest, float zoomedStrokeWidth, Canvas canvas) {

        try {
            if (this.slots==null)
                return;

            final ArrayList<GribRecord> points = Lists.newArrayList();

            for(Object o : this.slots) {
                GribSlot slot = (GribSlot)o;

                for (GribRecord p : (ArrayList<GribRecord>) slot.points) {
                    if (p.visible)
                        points.add(p);
                }
            }

            // Points interleaved as x then y, in the same order as points, so index i/2 finds the
            // record.
            float[] _floats = new float[points.size() * 2];
            if (points.size()>0) {
                for(int i = 0; i < points.size(); i++) {
                    _floats[i*2] = (float) points.get(i).position.longitude;
                    _floats[(i*2)+1] = (float) points.get(i).projectedLat;
                }
            }

            // This is the geographic transform from getTile; mapping through it gives tile pixels,
            // and it is restored after the per-arrow matrices replace it.
            Matrix m = canvas.getMatrix();

            m.mapPoints(_floats);

            // With density 2 (512-pixel tile) a point is kept only when -20 < x < 532 and -20 < y
            // < 532.
            final float minX = -OVERDRAW, minY = minX, maxX = screenTileSize + OVERDRAW, maxY = maxX;

            Paint paint = new Paint();

            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            for(int i = 0; i < _floats.length - 1; i+=2)
            {
                float x = _floats[i], y = _floats[i+1];

                if (x <= minX || y <= minY || x >= maxX || y >= maxY)
                {
                    continue;
                }

                int g = (i/2);

                Matrix localMatrix = new Matrix();
                // setMatrix replaces the geographic transform entirely, so each arrow is drawn in
                // pixels: scaled to 0.75, turned by 180° plus the wind direction, and moved to the
                // point.
                localMatrix.setScale(0.75f, 0.75f);
                localMatrix.preRotate(180.0f + (float) points.get(g).dir);
                localMatrix.postTranslate(_floats[i], _floats[i+1]);

                canvas.setMatrix(localMatrix);

                Bitmap bitmap = null;
                synchronized(iconCache) {
                    // A point whose ratio has no cached arrow is skipped.
                    bitmap = (Bitmap)iconCache.get(points.get(g).ratio);
                }
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap,-8.0f,-8.0f,paint);
                }
            }
            canvas.setMatrix(m);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an arrow only for ratios not yet cached; nothing here removes entries, so ratios from
     * earlier slots stay.
     */
    private void ensureIcons() {
        for(Object o : this.slots) {
            GribSlot slot = (GribSlot)o;
            for (GribRecord p : (ArrayList<GribRecord>) slot.points) {
                if (p.visible) {
                    if (!iconCache.containsKey(p.ratio)) {
                        Log.e("WindDrawer", "CREATING ARROW " + p.ratio);
                        synchronized(iconCache) {
                            iconCache.put(p.ratio,IconFactory.arrowForWind(p.ratio));
                        }
                    }
                }
            }
        }
        Log.e("WindDrawer","ARROWS " + iconCache.size());
    }
}
