package com.evmelio.raceviewer;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.UUID;

/**
 * The app's Application: holds the one Volley queue the parsers share, and the screen values the
 * drawing code reads. Every request sends the "UDID" kept in prefs "YB"; it is made on first start.
 */
public class AtlasApplication extends Application {

    private static AtlasApplication instance;
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // The static getters below read this instance, so they only work once onCreate has run.
        instance = this;

        SharedPreferences prefs = getSharedPreferences("YB", MODE_PRIVATE);
        // Only the first start writes an ID; later starts keep the stored one. commit() writes
        // before returning, so the ID exists before any request.
        if (prefs.getString("UDID", null) == null) {
            prefs.edit().putString("UDID", UUID.randomUUID().toString()).commit();
        }
    }

    public static RequestQueue getRequestQueue() {
        // The queue is made on first use and reused after that.
        if (instance.requestQueue == null) {
            instance.requestQueue = Volley.newRequestQueue(instance);
        }
        return instance.requestQueue;
    }

    public static Configuration getScreenConfig() {
        return instance.getResources().getConfiguration();
    }

    public static DisplayMetrics getDisplayMetrics() {
        return instance.getResources().getDisplayMetrics();
    }
}
