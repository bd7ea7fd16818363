/*
 * Base for Volley requests. Subclasses implement processFromUrl with a retry policy and keep the
 * queued Request in request, while the public overloads pick no retries or five. Results go to a
 * ybResponse delegate, held weakly and called with tag. A delegate that has been garbage-collected
 * is skipped, and cancel drops the pending request.
 */
package com.evmelio.parser;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.evmelio.model.ybResponse;

import java.lang.ref.WeakReference;

public abstract class YbRequest {

    // //////////////////////////////////////////////////////////////////////////////
    // / retry policy constants
    // //////////////////////////////////////////////////////////////////////////////

    protected static final Integer		TIMEOUT		= 10000;

    /**
     * Under Volley's DefaultRetryPolicy a backoff of 1.0 doubles the timeout on each retry (10000,
     * 20000, 40000 ms and so on). RETRY_NEVER makes a single attempt and RETRY_FIVE up to six.
     */
    protected static final RetryPolicy	RETRY_NEVER	= new YbRetryPolicy(TIMEOUT, 0, (float) 1.0);
    protected static final RetryPolicy	RETRY_FIVE	= new YbRetryPolicy(TIMEOUT, 5, (float) 1.0);

    // //////////////////////////////////////////////////////////////////////////////
    // / class members
    // //////////////////////////////////////////////////////////////////////////////

    protected WeakReference				ybResponseDelegate;
    /**
     * Holds the last queued request so cancel can reach it; null when nothing is pending or after
     * cancel.
     */
    protected Request<?>				request			= null;
    /**
     * Passed to both delegate callbacks; YbSocialParser also uses it as the Volley request tag.
     */
    protected String					tag				= "TAG";

    // //////////////////////////////////////////////////////////////////////////////
    // / Issuing +processFromUrl+ sends a JSON request to the given url. Any
    // existing
    // / request is cancelled.
    // //////////////////////////////////////////////////////////////////////////////

    protected abstract void processFromUrl(String url, RetryPolicy retryPolicy);

    public void processFromUrl(String url) {
        processFromUrl(url, RETRY_NEVER);
    }

    public void processFromUrlWithRetries(String url) {
        processFromUrl(url, RETRY_FIVE);
    }

    // //////////////////////////////////////////////////////////////////////////////
    // / Issuing +setDelegate+ registers a response delegate.
    // //////////////////////////////////////////////////////////////////////////////

    public void setDelegate(ybResponse delegate) {
        if (delegate != null) {
            // A weak reference lets the delegate be garbage-collected while a request is in
            // flight; passing null clears it.
            ybResponseDelegate = new WeakReference<ybResponse>(delegate);
        }
        else {
            ybResponseDelegate = null;
        }
    }

    // //////////////////////////////////////////////////////////////////////////////
    // / Issuing +sendSuccess+ sends ybDidFinishWithSuccess to the response
    // delegate.
    // //////////////////////////////////////////////////////////////////////////////

    public void sendSuccess() {
        // Both checks are needed: the reference may be unset, or set while its target has already
        // been collected.
        if (ybResponseDelegate != null && ybResponseDelegate.get() != null) {
            ((ybResponse) ybResponseDelegate.get()).ybDidFinishWithSuccess(tag);
        }
    }

    // //////////////////////////////////////////////////////////////////////////////
    // / Issuing +sendError+ sends ybDidFinishWithError to the response
    // delegate.
    // //////////////////////////////////////////////////////////////////////////////

    public void sendError() {
        // Same guard as sendSuccess, so an absent delegate makes an error silent.
        if (ybResponseDelegate != null && ybResponseDelegate.get() != null) {
            ((ybResponse) ybResponseDelegate.get()).ybDidFinishWithError(tag);
        }
    }

    // //////////////////////////////////////////////////////////////////////////////
    // / A method to cancel any pending request.
    // //////////////////////////////////////////////////////////////////////////////

    public void cancel() {
        if (request != null) {
            request.cancel();
            // Clearing the field makes a second cancel do nothing.
            request = null;
        }
    }

    // //////////////////////////////////////////////////////////////////////////////

    public static class YbRetryPolicy extends DefaultRetryPolicy {
        public YbRetryPolicy (int timeout, int numRetries, float
                backoff) {
            super(timeout, numRetries, backoff);
        }
        @Override
        public void retry(VolleyError error) throws VolleyError {
            // Logs each retry's error before the default policy counts the attempt and rethrows
            // once retries are used up.
            Log.e("RETRY", error.toString());
            super.retry(error);
        }
    }
}
