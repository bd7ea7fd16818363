/*
 * Robolectric test of the NewViewer activity. It is started with the url and title extras that My
 * Races passes for a pro race, loads that URL in a JavaScript-enabled WebView, and asks before
 * leaving through either the header's Back button or the system back key.
 */
package com.evmelio.raceviewer;

import static com.evmelio.raceviewer.AppRun.dialogSaying;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J10 the pro viewer. */
@RunWith(RobolectricTestRunner.class)
public class NewViewerTest {

    @Test
    public void loadsTheRaceAndAsksBeforeLeaving() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewViewer.class)
                .putExtra("url", "https://app.tracker.example/pro/oceansprint")
                .putExtra("title", "Ocean Sprint Pro");
        // The activity reads its page from the url extra, as the next assertion confirms.
        NewViewer viewer = Robolectric.buildActivity(NewViewer.class, intent).setup().get();

        WebView web = viewer.findViewById(R.id.WebView);
        assertEquals("https://app.tracker.example/pro/oceansprint", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());

        Button back = viewer.findViewById(R.id.LeftButton);
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals("Back", back.getText().toString());
        AppRun.click(back);
        AlertDialog ask = dialogSaying("Do you want to leave this race?");
        // Answering no leaves the activity running.
        AppRun.click(ask.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(viewer.isFinishing());

        // The system back key raises the same question as the header button, and answering yes
        // finishes the activity.
        viewer.onBackPressed();
        AppRun.click(dialogSaying("Do you want to leave this race?").getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(viewer.isFinishing());
    }
}
