/*
 * Reports a store purchase to the server. Product id, receipt, user key and UDID are URL-encoded
 * and sent as query parameters. No SAX callbacks are overridden, so DefaultHandler's no-op methods
 * consume the reply and the delegate hears only success or error.
 */
package com.evmelio.parser;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class YbPurchaseParser extends YbRequestXml {

    public YbPurchaseParser() {
        mTag = "YbPurchaseParser";
    }

    public void execute(Context context, String productId, String receipt) {

        // ///////////////////////// ENCODE VALUES ///////////////
        try {
            // If encoding throws, the raw value is sent and the error only logged.
            productId = URLEncoder.encode(productId, "utf-8");
            receipt = URLEncoder.encode(receipt, "utf-8");

        }
        catch (Exception e) {

            Log.d("YbPurchaseParser", e.toString());

        }

        SharedPreferences settings = context.getSharedPreferences("YB", Context.MODE_PRIVATE);

        String UDID = settings.getString("UDID", null);
        String KEY = settings.getString("KEY", null);

        // ///////////////////////// ENCODE VALUES ///////////////
        try {
            // The stored key and UDID are encoded as well, so reserved characters in them cannot
            // split the query.
            UDID = URLEncoder.encode(UDID, "utf-8");
            KEY = URLEncoder.encode(KEY, "utf-8");

        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        startRequestWithURL("https://app.racetracker.example/App/purchase?version=1&user-key=" + KEY + "&udid=" + UDID + "&product-id=" + productId + "&receipt=" + receipt);

    }

}
