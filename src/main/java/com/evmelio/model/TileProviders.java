package com.evmelio.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.google.common.collect.ImmutableMap;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * An abstract class with four predefined {@link TileProvider}s with the raster tiles of the different layer types.
 * Also contains a {@link com.google.common.collect.ImmutableMap} with these providers. Useful for quick access by
 * {@link ybMapType}.
 */

public abstract class TileProviders {

    /**
     * Returns a tile provider for a ybMapType.
     * @param type The map type.
     * @return The TileProvider of this type.
     */

    public static TileProvider providerForType(ybMapType type) {
        // Only the four LEAFLET types have entries; any other type, including the GOOGLE ones and
        // UNKNOWN, yields null here, so callers must handle a null provider.
        return (TileProvider) PROVIDER_MAP.get(type);
    }

    /**
     * Contains the providers of all native layers.
     */

    public static final TileProvider TP_LEAFLET_ROADS = new HdTileProvider() {
        @Override
        public String getTileUrl( int x, int y, int zoom ) {
            // Unlike the other providers, this source takes x, y and zoom as named query parts
            // rather than path segments.
            return String.format("https://tiles1.tracker.example/x=%d&y=%d&z=%d", x, y, zoom);
        }
    };

    public static final TileProvider TP_LEAFLET_SATELLITE = new HdTileProvider() {
        @Override
        public String getTileUrl( int x, int y, int zoom ) {
            // Path order is zoom, then y, then x; swapping x and y here would fetch the wrong tile
            // without any error.
            return String.format("https://tiles2.tracker.example/%d/%d/%d", zoom, y, x);
        }
    };

    public static final TileProvider TP_LEAFLET_TOPOGRAPHIC = new HdTileProvider() {
        @Override
        public String getTileUrl( int x, int y, int zoom ) {
            // This source uses zoom/x/y order, unlike the satellite and greyscale sources which
            // put y before x.
            return String.format("https://tiles4.tracker.example/%d/%d/%d.png", zoom, x, y);
        }
    };

    public static final TileProvider TP_LEAFLET_GREYSCALE = new HdTileProvider() {
        @Override
        public String getTileUrl( int x, int y, int zoom ) {
            // Same zoom/y/x order as the satellite source.
            return String.format("https://tiles3.tracker.example/%d/%d/%d", zoom, y, x);
        }
    };

    /**
     * Immutable map with the providers of all native layers.
     */

    private static final ImmutableMap PROVIDER_MAP = new ImmutableMap.Builder()
            .put(ybMapType.LEAFLET_NORMAL, TP_LEAFLET_ROADS)
            .put(ybMapType.LEAFLET_GREYSCALE, TP_LEAFLET_GREYSCALE)
            .put(ybMapType.LEAFLET_SATELLITE, TP_LEAFLET_SATELLITE)
            .put(ybMapType.LEAFLET_TOPOGRAPHIC, TP_LEAFLET_TOPOGRAPHIC)
            .build();

    /**
     * Adds the possibility to load 512x512 pixel tiles. Basically, this class fetches 4 real tiles
     * from the source and places them on one bitmap creating a HD tile.
     * Method {@link HdTileProvider#getTileUrl(int, int, int)} should be overridden to return the
     * detailed tile URL relevantly to the tile source. As an example, check the providers above.
     */

    public static abstract class HdTileProvider implements TileProvider {
        private Paint paint = new Paint();

        /*
        mTileProvider is mainly used to switch from URL to Tile type and is also responsible for download
        of the small tiles.
        */

        private TileProvider mTileProvider = new UrlTileProvider(256, 256) {
            @Override
            public URL getTileUrl(int x, int y, int zoom) {
                String url = HdTileProvider.this.getTileUrl(x, y, zoom);
                try {
                    return new URL(url);
                } catch (MalformedURLException e) {
                    // A null URL makes this provider report no tile for that position, which
                    // onDraw treats like a missing child tile.
                    return null;
                }
            }
        };

        /**
         * Queries the source for 4 small tiles and then places them on one 512x512 pixels bitmap.
         * Finally, converts it to byte array to return it in a Tile object.
         * If none of the small tiles exists, the tile is queried directly from the source.
         */

        @Override
        public Tile getTile(int x, int y, int zoom) {
            // The bitmap is rendered and compressed even when no child exists, so a failed lookup
            // still pays for one encode.
            Bitmap b = getNewBitmap();
            boolean ok = onDraw(new Canvas(b), zoom, x, y);
            byte[] tileData = bitmapToByteArray(b);
            // Recycled only after compression, since the byte array is the sole output kept from
            // the bitmap.
            b.recycle();
            // When no child tile exists at zoom + 1, the plain 256x256 tile at the requested zoom
            // is used instead, which also covers the deepest zoom a source serves.
            return ok ? new Tile(512, 512, tileData) : mTileProvider.getTile(x, y, zoom);
        }

        /**
         * Method onDraw gets called after getNewBitmap().
         * Draws the 4 child tiles of the next zoom level onto the 512x512 canvas.
         * @param mCanvas The canvas of the 512x512 bitmap to draw on.
         * @param zoom The zoom level.
         * @param x The X tile coordinate.
         * @param y The Y tile coordinate.
         * @return False if none of the 4 child tiles exists, true otherwise.
         */

        private boolean onDraw(Canvas mCanvas, int zoom, int x, int y) {
            // Each tile splits into four at the next zoom: tile (3, 5) at zoom 4 covers children x
            // 6-7 and y 10-11 at zoom 5.
            int xx = 2 * x;
            int yy = 2 * y;
            Tile tile1 = mTileProvider.getTile(xx, yy, zoom + 1);
            Tile tile2 = mTileProvider.getTile(xx, yy + 1, zoom + 1);
            Tile tile3 = mTileProvider.getTile(xx + 1, yy, zoom + 1);
            Tile tile4 = mTileProvider.getTile(xx + 1, yy + 1, zoom + 1);
            // A child that failed to download comes back null and counts as missing, like NO_TILE.
            if (tile1 == null) tile1 = NO_TILE;
            if (tile2 == null) tile2 = NO_TILE;
            if (tile3 == null) tile3 = NO_TILE;
            if (tile4 == null) tile4 = NO_TILE;
            if (tile1 == NO_TILE && tile2 == NO_TILE && tile3 == NO_TILE && tile4 == NO_TILE) return false;
            if (tile1 != NO_TILE) {
                Bitmap child = BitmapFactory.decodeByteArray(tile1.data, 0, tile1.data.length);
                mCanvas.drawBitmap(child, 0, 0, paint);
                child.recycle();
            }
            if (tile2 != NO_TILE) {
                Bitmap child = BitmapFactory.decodeByteArray(tile2.data, 0, tile2.data.length);
                // The second child is one row lower (yy + 1), so it goes in the bottom-left
                // quarter; the offset must follow the child's x/y, not the fetch order.
                mCanvas.drawBitmap(child, 0, 256, paint);
                child.recycle();
            }
            if (tile3 != NO_TILE) {
                Bitmap child = BitmapFactory.decodeByteArray(tile3.data, 0, tile3.data.length);
                // The third child is one column right (xx + 1), so it goes in the top-right
                // quarter.
                mCanvas.drawBitmap(child, 256, 0, paint);
                child.recycle();
            }
            if (tile4 != NO_TILE) {
                Bitmap child = BitmapFactory.decodeByteArray(tile4.data, 0, tile4.data.length);
                mCanvas.drawBitmap(child, 256, 256, paint);
                child.recycle();
            }
            return true;
        }

        /**
         * Takes a new fully transparent 512x512 bitmap.
         * @return The bitmap.
         */

        private Bitmap getNewBitmap() {
            Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
            // Missing children leave their quarter transparent instead of showing stale pixels.
            bitmap.eraseColor(Color.TRANSPARENT);
            return bitmap;
        }

        /**
         * Converts a bitmap to byte array.
         * @param bitmap The source bitmap.
         * @return Its byte array representation.
         */

        private byte[] bitmapToByteArray(Bitmap bitmap) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG keeps the transparency of missing quarters; the quality value has no effect for
            // this lossless format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            try {
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return byteArray;
        }

        /**
         * Abstract method which should return the URL of the tile source, relevantly to the
         * coordinates and zoom level.
         * @param x The X coordinate of the tile.
         * @param y The Y coordinate of the tile.
         * @param zoom The zoom level.
         * @return The tile URL.
         */

        public abstract String getTileUrl(int x, int y, int zoom);
    }
}
