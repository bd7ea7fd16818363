/*
 * Base for requests that fetch a JSON object and hand it to the subclass's process. processFromUrl
 * cancels any earlier request, queues a new one and reports the outcome through the inherited
 * sendSuccess and sendError. A 503 reply is retried after a delay, up to a fixed count, by calling
 * processFromUrl again with the same URL and policy.
 */
package com.evmelio.parser;

import android.os.Handler;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.evmelio.raceviewer.AtlasApplication;

import org.json.JSONObject;

public abstract class JsonRequest extends YbRequest {


    /**
     * Delay in milliseconds before a 503 retry.
     */
    private static final Integer RETRY_BACKOFF = 5000;
    private static final Integer RETRY_MAX = 5;
    /**
     * Counts 503 retries and is only ever incremented, so the limit covers every request made by
     * this object.
     */
    int retries = 0;

    @Override
    protected void processFromUrl(final String url, final RetryPolicy policy) {
        cancel();

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject message) {
                // Runs on the main thread, after delivery; a response that cannot be processed is
                // reported as an error.
                if (process(message)) sendSuccess(); else sendError();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                // Only a 503 that carries a network response is retried, and only while a request
                // is still held; any other failure becomes an immediate error. These retries come
                // on top of any done by the RetryPolicy.
                if (error.networkResponse != null && error.networkResponse.statusCode == 503 && request != null) {
                    if (retries < RETRY_MAX) {
                        Log.i("JsonRequest", "503 [" + retries + "] / " + Thread.currentThread().getName());
                        retries++;
                        // A Handler built with no argument posts to the looper of the thread
                        // delivering this error, here after RETRY_BACKOFF.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("JsonRequest", "503 - Let's try again..");
                                // Cancelling during the wait clears request, so nothing is reissued.
                                if (request != null) processFromUrl(url, policy);
                            }
                        }, RETRY_BACKOFF);
                    } else {
                        sendError();
                    }
                } else {
                    sendError();
                }
            }
        };

        Log.i("JsonRequest", "Requesting " + url);
        request = new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener);

        request.setTag(tag);
        request.setRetryPolicy(policy);

        AtlasApplication.getRequestQueue().add(request);
    }

    /**
     * Returns true when the response was applied; false makes the listener call sendError.
     */
    abstract public Boolean process(JSONObject response);

}
