/*
 * Volley GET request whose response body is a byte array. On a 200 reply, parseNetworkResponse
 * runs the optional RawBytesProcessor on the body and delivers whatever it returns, including
 * null, to the success listener. Other statuses go to the error listener as a ParseError.
 */
package com.evmelio.parser;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

public class RawBytesRequest extends Request<byte[]> {

    private final Response.Listener<byte[]> listener;
    private final RawBytesProcessor processor;

    public RawBytesRequest(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener, RawBytesProcessor processor) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
        this.processor = processor;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        if (response.statusCode == 200) {
            // With no processor the body is delivered as received. A null from the processor is
            // still wrapped as success, so the listener must handle null.
            return Response.success(processor == null ? response.data : processor.processBytes(response.data), HttpHeaderParser.parseCacheHeaders(response));
        } else {
            return Response.error(new ParseError());
        }
    }

    @Override
    protected void deliverResponse(byte[] response) {
        listener.onResponse(response);
    }

    /**
     * Hook that transforms or decodes the body during network parsing. Returning null signals
     * rejected data to listeners that check for it.
     */
    public interface RawBytesProcessor {
        byte[] processBytes(byte[] data);
    }
}
