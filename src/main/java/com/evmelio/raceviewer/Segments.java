/*
 * Shows the race's segments page in a WebView, at a URL built from the session's endpoint and
 * zegmentsUrl. onPause saves the page state to a field, and the next onCreateView restores it
 * instead of reloading, unless the last load reported an error. onResume asks the hosting
 * AtlasContainer2 to set its buttons for this tab.
 */
package com.evmelio.raceviewer;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evmelio.model.ybRaceSession;

public class Segments  extends Fragment {


    WebView webView;
    Bundle webViewBundle;
    boolean loadFailed;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.segments, container, false);
        // Each new view starts with no error recorded.
        loadFailed = false;

        webView = (WebView) v.findViewById(R.id.segments);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                Log.e("Segments", error.toString());
                // After a load error the saved state is dropped, and onPause saves none, so the
                // next view creation loads the URL fresh instead of restoring a failed page.
                webViewBundle = null;
                loadFailed = true;
            }
        });


        // A null bundle means either no earlier view or a failed one, and in both cases the URL is
        // loaded.
        if(webViewBundle == null) {
            ybRaceSession session = ybRaceSession.getSession();
            String url = session.endpoint + "/Zegments/" + session.zegmentsUrl + "?module=Zegments&embedded=true&android=true";
            webView.loadUrl(url);
        } else {
            webView.restoreState(webViewBundle);
        }

        return v;


    }

    @Override
    public void onResume() {
        super.onResume();

        ((AtlasContainer2)getActivity()).setupButtonsForTab("SEGMENTS");
    }
    @Override
    public void onPause() {
        super.onPause();

        if (loadFailed) return;
        // Each pause replaces the previous saved state with a fresh Bundle.
        webViewBundle = new Bundle();
        webView.saveState(webViewBundle);
    }

}
