package com.evmelio.raceviewer;

import android.app.Activity;
import android.os.Bundle;

/**
 * The About tab: a plain page about the app. The header buttons are hidden while it shows.
 */
public class About extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs as a tab activity inside Home; passing nulls hides both header buttons each time
        // this tab shows.
        Home home = (Home) getParent();
        home.setLeftButton(null, null);
        home.setRightButton(null, null);
    }
}
