/*
 * Fetches and decodes wind grids for a race day. The constructor builds a URL from the endpoint,
 * the session name and the reference time's yyyy-MM-dd date, and request starts the fetch.
 * processFromUrl queues a RawGribRequest whose parseNetworkResponse calls the static parse while
 * Volley parses the response. parse turns the byte stream into GribData made of areas, each
 * holding time slots of gridded wind records. The FutureCallback receives either the result or the
 * Volley error.
 */
package com.evmelio.parser;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.common.util.concurrent.FutureCallback;
import com.evmelio.model.GribArea;
import com.evmelio.model.GribData;
import com.evmelio.model.GribRecord;
import com.evmelio.model.GribSlot;
import com.evmelio.model.ybRaceSession;
import com.evmelio.raceviewer.AtlasApplication;

import java.nio.ByteBuffer;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class GribRequest extends YbRequest {

    private static final DateTimeFormatter GRIB_DATE_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd");
    private String url;
    private FutureCallback callback;
    private long referenceTime;

    public GribRequest(String endpoint, String session, long refTime, FutureCallback callback) {
        // Only the date of refTime in the default time zone enters the URL, so any time on the
        // same day gives the same request.
        this.url = endpoint + "/BIN/" + session + "/Grib2/" + new DateTime(refTime).toString(GRIB_DATE_FORMATTER);
        this.callback = callback;
        this.referenceTime = refTime;
        tag = "WIND";
    }

    public GribRequest request() {
        processFromUrlWithRetries(url);
        return this;
    }

    public static class RawGribRequest extends Request<GribData> {

        private final Response.Listener<GribData> listener;
        /**
         * Always true here, so parse always rounds the grid origin.
         */
        private boolean snap = true;
        private long referenceTime;

        public RawGribRequest(String url, long referenceTime, Response.Listener<GribData> listener, Response.ErrorListener errorListener) {
            super(Method.GET, url, errorListener);
            this.listener = listener;
            this.referenceTime = referenceTime;
        }

        @Override
        protected Response<GribData> parseNetworkResponse(NetworkResponse response) {
            if (response.statusCode == 200) {
                // parse can throw IllegalArgumentException on a malformed page.
                return Response.success(parse(response.data), HttpHeaderParser.parseCacheHeaders(response));
            } else {
                // Any status other than 200 is reported to the error listener as a ParseError.
                return Response.error(new ParseError());
            }
        }

        @Override
        protected void deliverResponse(GribData response) {
            listener.onResponse(response);
        }

        private GribData parse(byte[] data) {
            return GribRequest.parse(data, referenceTime, snap);
        }
    }


    @Override
    protected void processFromUrl(String url, RetryPolicy policy) {
        cancel();

        Response.Listener<GribData> listener = new Response.Listener<GribData>() {
            @Override
            public void onResponse(GribData message) {
                callback.onSuccess(message);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onFailure(error);
            }
        };

        Log.e("GribParser", "REQ: " + url);
        // The reference passed to parse is the session start multiplied by 1000, giving
        // milliseconds for page times.
        request = new RawGribRequest(url, ybRaceSession.getSession().start * 1000L, listener, errorListener);
        request.setTag(tag);
        request.setRetryPolicy(policy);
        AtlasApplication.getRequestQueue().add(request);
    }

    /**
     * The stream starts with a byte holding the area count. Each area has an unsigned 32-bit id, a
     * page-count byte and its pages, and each page has a header followed by two bytes per point.
     * Areas that end up with no pages are left out of the result.
     */
    static public GribData parse(byte[] data, long aTime, boolean snap) {
        Log.e("GribParser", "REF: " + aTime + " " + new DateTime(aTime));

        ByteBuffer buff = ByteBuffer.wrap(data);

        GribData gribData = new GribData();

        // First byte tells us the number of areas
        byte numAreas = buff.get();
        Log.i("GribParser", "Hello " + numAreas + " gribAreas");

        for (int idx = 0; idx < numAreas; ++idx) {
            long areaId = getUnsignedInt(buff);
            byte numPages = buff.get();

            // construct the area
            GribArea gribArea = new GribArea((int) areaId);

            Log.i("GribParser", areaId + " " + numPages);

            for (int i = 0; i < numPages; ++i) {

                // The page offset is stored in seconds from aTime: 3600 gives aTime + 3,600,000
                // ms.
                long pageTime = aTime + ((long) buff.getInt()) * 1000L;
                double boundsMinLat = ((double) buff.getInt()) / 100000.0D;
                double boundsMinLng = ((double) buff.getInt()) / 100000.0D;
                // Resolution is an unsigned byte in hundredths of a degree: 50 means 0.5.
                double resolution = ((double) getUnsignedByte(buff)) / 100.0D;
                // Number of points per line
                int nPointsPerLine = getUnsignedShort(buff);
                // Total number
                long nPoints = getUnsignedInt(buff);

                // Each point takes two bytes
                if (nPointsPerLine == 0 || nPoints > buff.remaining() / 2) {
                    // The zero check also prevents a division by zero when nLines is computed. The
                    // length check rejects a page whose points would run past the end of the
                    // buffer.
                    throw new IllegalArgumentException("Malformed grib page");
                }

                // Snapping rounds the origin to one decimal, so 12.34 becomes 12.3, and every
                // record position below uses the snapped value.
                if (snap) {
                    boundsMinLat = (double) Math.round(boundsMinLat * 10) / 10;
                }
                if (snap) {
                    boundsMinLng = (double) Math.round(boundsMinLng * 10) / 10;
                }

                // Integer division, so a partial last row is not counted in the bounds.
                int nLines = (int) (nPoints / nPointsPerLine);

                // Bounds extend half a cell beyond the outer cell centres: with minLat 10,
                // resolution 0.5 and 4 lines, south is 9.75 and north is 11.75. Longitudes pass
                // through worldWrap, so a grid crossing 180 degrees gets an east edge numerically
                // below its west edge.
                LatLngBounds bounds = new LatLngBounds(
                        new LatLng(boundsMinLat - resolution / 2, worldWrap(boundsMinLng - resolution / 2)),
                        new LatLng((double) (nLines) * resolution + boundsMinLat - resolution / 2, worldWrap(boundsMinLng + (double) nPointsPerLine * resolution - resolution / 2)));

                GribSlot gribSlot = GribSlot.create(pageTime, boundsMinLat, boundsMinLng, resolution, nPointsPerLine, (int) nPoints);
                gribSlot.bounds = bounds;
                gribArea.getSlots().add(gribSlot);

                int line = 0;
                int column = 0;
                for (int j = 0; j < nPoints; ++j) {

                    // Bytes are unsigned
                    double windDirection = getUnsignedByte(buff) * 2f;
                    double windSpeed = getUnsignedByte(buff) * 3f / 10f;

                    // Speed is scaled against 73 and clamped to 0..1. The largest byte, 255, gives
                    // 76.5, which clamps to 1.
                    float ratio = (float) Math.max(0d, Math.min(windSpeed / 73d, 1d));

                    // Cells are filled row by row from the origin: column steps longitude by
                    // resolution, and line steps latitude.
                    GribRecord gribRecord = GribRecord.create(new LatLng(boundsMinLat + (double) line * resolution, boundsMinLng + (double) column * resolution), windDirection, windSpeed, ratio, true);
                    gribSlot.points.add(gribRecord);

                    ++column;
                    // Move to the next line once a full row of points has been read
                    if ((j + 1) % nPointsPerLine == 0 && j != 0) {
                        ++line;
                        column = 0;
                    }
                }
            }

            if (gribArea.getSlots().size() > 0) {
                gribData.addArea(gribArea);
            }
        }

        return gribData;
    }



    /**
     * Masks into a long so the value stays non-negative: bytes FF FF FF FF give 4294967295 instead
     * of -1.
     */
    public static long getUnsignedInt(ByteBuffer buffer) {
        return buffer.getInt() & 0xffffffffL;
    }


    public static int getUnsignedShort(ByteBuffer buffer) {
        return buffer.getShort() & 0xffff;
    }


    /**
     * 0xFF gives 255 rather than -1.
     */
    public static short getUnsignedByte(ByteBuffer buffer) {
        return (short) (buffer.get() & 0xff);
    }

    /**
     * Shifts longitude into -180..180 by adding 540 before the modulo: 190 becomes -170 and -200
     * becomes 160. Inputs below -540 stay negative after the modulo and come out below -180.
     */
    static public double worldWrap(double value) {
        return (((value + 540.0D) % 360.0D) - 180.0D);
    }

}
