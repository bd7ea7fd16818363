/*
 * Supplies map tiles by drawing geographic shapes into bitmaps. getTile asks the subclass's
 * shouldDraw, makes a square bitmap of 256 × density pixels, applies getTransform so drawing uses
 * longitude and projected-latitude units, calls the subclass's draw, and returns the bitmap as
 * PNG. atPointInTime is set from outside through setPointInTime and read by subclasses.
 */
package com.evmelio.raceviewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;

public abstract class TileDrawer implements TileProvider {

	protected final int screenTileSize;
	protected final float scaleFactor;
	protected final float density;

	/**
	 * Geographic bounds of tile (x, y) at a zoom; e.g. zoom 1, x 0 gives west -180 and east 0.
	 */
	public static class TileDrawerScope {

		public TileDrawerScope(int x, int y, float zoom) {
			this.x = x;
			this.y = y;
			this.zoom = zoom;

			west  = getLonForX(x,     zoom);
			east  = getLonForX(x + 1, zoom);
			north = getLatForY(y,     zoom);
			south = getLatForY(y + 1, zoom);

			bounds = new RectF(west, north, east, south);
		}

        private float getLonForX(float x, float zoom)
        {
            return (float)((x / Math.pow(2, zoom) * 360 - 180));
        }

        /**
         * At zoom 0, y 0 gives n = π and about 85.05° north, the map's top edge.
         */
        private float getLatForY(float y, float zoom)
        {
            // Inverse Web Mercator: atan(sinh(n)) in degrees
            float n = (float)(Math.PI - y * (Math.PI * 2.0) / Math.pow(2, zoom));

            return (float)(Math.atan((Math.exp(n) - Math.exp(-n)) * 0.5) * (180.0 / Math.PI));
        }

		float zoom;
		int x;
		int y;

		float west;
		float east;
		float north;
		float south;
		RectF bounds;

		public String toString() {
			return "[" + west + "," + north + "] -> [" + east + "," + south + "]";
		}
	}

	protected int atPointInTime = 0;
	
	public TileDrawer(float density) {
		this.density = density;
		// Density 2 gives 512-pixel tiles.
		this.screenTileSize = (int)(256 * density);
		// 512/720 equals 256/360, so the 360 degrees of longitude span 256 units at zoom 0.
		this.scaleFactor = (512.0f / 720.0f);
	}

	public void setPointInTime(int time) {
		this.atPointInTime = time;
	}

	@Override
	public Tile getTile(int x, int y, int zoom) {

		if (!shouldDraw(x, y, zoom)) {
			return TileProvider.NO_TILE;
		}

		Bitmap tile = Bitmap.createBitmap(screenTileSize, screenTileSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tile);

		// After this the subclass draws in longitude and projected-latitude units, not pixels.
		canvas.concat(getTransform(x, y, zoom));


		double scaleX = Math.pow(2, zoom);
		// Cancels the canvas's 2^zoom scale so strokes keep a fixed width; zoom 3 gives 0.125.
		float strokeScale = (float)(1.0f / Math.pow(2, zoom));

		TileDrawerScope scope = new TileDrawerScope(x, y, zoom);

		// A failing draw is only printed; the tile is still returned with whatever was drawn.
		try {
			draw(new TileDrawerScope(x,y,zoom), strokeScale, canvas);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		tile.compress(Bitmap.CompressFormat.PNG, 100, output);

		return new Tile(screenTileSize, screenTileSize, output.toByteArray());
	}

	/**
	 * Worked point: longitude 0, projected latitude 0, zoom 0, tile (0,0), density 1: flip (0,0),
	 * shift (180,180), scale by 256/360 to (128,128), the tile centre.
	 */
	public Matrix getTransform(float x, float y, float zoom) {

		Matrix matrix = new Matrix();

		matrix.postScale(1f, -1f);
		matrix.postTranslate(180f, 180f);
		matrix.postScale(scaleFactor, scaleFactor);

		matrix.postScale((float)Math.pow(2, zoom), (float)Math.pow(2, zoom));
		matrix.postTranslate(-1 * 256 * x, -1 * 256 * y);
		matrix.postScale(this.density, this.density);

		return matrix;
	}

    public abstract void draw(TileDrawerScope scope, float zoomedStrokeWidth, Canvas canvas);

    public abstract boolean shouldDraw(int x, int y, float zoom);

	/**
	 * Mercator projection of a latitude, returned in degrees; latitude 0 gives 0.
	 */
	public double projectLat(double latOffset) {
		return Math.log(Math.tan((latOffset * (Math.PI / 180.0)) / 2 + Math.PI / 4)) * (180.0 / Math.PI);
	}

}
