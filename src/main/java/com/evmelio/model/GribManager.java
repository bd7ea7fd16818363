/*
 * Caches grid data and fetches it when a requested time has no slot held. loadAt answers from the
 * cache or calls requestAt. requestAt cancels any running GribRequest and starts a new one; on
 * success it clips the result to the session's grid bounds and merges it into data. Each path ends
 * with gribDidLoad or gribDidError on the weakly held delegate, and the call is skipped if the
 * delegate was never set or has been collected.
 */
package com.evmelio.model;

import android.util.Log;

import com.google.common.util.concurrent.FutureCallback;
import com.evmelio.parser.GribRequest;

import java.lang.ref.WeakReference;
import java.util.List;

import org.joda.time.DateTime;

public class GribManager {

    private GribData data;
    private WeakReference delegate;
    private GribRequest currentRequest;

    public GribManager() {
        data = new GribData();
    }


    /**
     * Returns this so a new manager can be set up in one chained expression.
     */
    public GribManager setDelegate(GribManagerDelegate delegate) {
        this.delegate = new WeakReference(delegate);

        return this;
    }

    public void loadAt(long at) {
        Log.d("GribManager", "loadAt " + at + " " + new DateTime(at));

        // A cache hit notifies the delegate at once, without any request.
        if (slotsAt(at).size() == 0) {
            requestAt(at);

        } else {
            if (delegate != null && delegate.get() != null) {
                ((GribManagerDelegate) delegate.get()).gribDidLoad(at);
            }
        }
    }

    private void requestAt(final long at) {
        // Only one request is tracked; starting a new one cancels the previous one.
        cancelCurrentRequest();

        FutureCallback callback = new FutureCallback<GribData>() {
            @Override
            public void onSuccess(GribData result) {
                if (result != null) {

                    final ybRaceSession session = ybRaceSession.getSession();
                    // Overlap and boundary checks run only among the areas of this result, before
                    // the merge, so records hidden here stay hidden afterwards.
                    result.checkOverlappingAreas(session.gribNorth, session.gribSouth, session.gribEast, session.gribWest);
                    data.merge(result);

                    if (delegate != null && delegate.get() != null) {
                        ((GribManagerDelegate) delegate.get()).gribDidLoad(at);
                    }
                } else {
                    // A null result counts as an error.
                    onError();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                throwable.printStackTrace();

                onError();
            }

            public void onError() {

                if (delegate != null && delegate.get() != null) {
                    ((GribManagerDelegate) delegate.get()).gribDidError();
                }
            }
        };

        final ybRaceSession session = ybRaceSession.getSession();
        currentRequest = new GribRequest(session.endpoint, session.name, at, callback).request();
    }

    private void cancelCurrentRequest() {
        if (currentRequest != null) {
            currentRequest.cancel();
            currentRequest = null;
        }
    }

    public List slotsAt(long at) {
        return data.slotsAt(at);
    }


    public interface GribManagerDelegate {
        void gribDidLoad(long at);

        void gribDidError();
    }
}
