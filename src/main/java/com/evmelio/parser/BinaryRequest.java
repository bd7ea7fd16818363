/*
 * Binds the raw-bytes request to a decoding step. Each subclass acts as the RawBytesProcessor, so
 * its processBytes runs during network parsing and its result decides whether success or error is
 * reported.
 */
package com.evmelio.parser;

import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.evmelio.raceviewer.AtlasApplication;

public abstract class BinaryRequest extends YbRequest implements RawBytesRequest.RawBytesProcessor {


    @Override
    protected void processFromUrl(String url, final RetryPolicy policy) {

        // Any request this object already holds is cancelled before a new one replaces it.
        cancel();

        Response.Listener<byte[]> listener = new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] message) {
                // A null body means processBytes refused the data.
                if (message != null) sendSuccess(); else sendError();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                sendError();
            }
        };

        // Passing this as the processor routes the body through processBytes before the listener
        // sees it.
        request = new RawBytesRequest(url, listener, errorListener, this);
        request.setRetryPolicy(policy);
        AtlasApplication.getRequestQueue().add(request);
    }

}
