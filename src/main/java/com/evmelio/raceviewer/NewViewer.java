/*
 * Shows a race page in a WebView with JavaScript on, loading the url extra and using the title
 * extra as the title of the leave dialog. Both the on-screen left button and the system back key
 * ask for confirmation before close finishes the activity with a slide-out animation.
 */
package com.evmelio.raceviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

public class NewViewer extends Activity {

    String url, title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_viewer);

        Button leftButton =  findViewById(R.id.LeftButton);
        leftButton.setOnClickListener(v -> onBackPressed());

        WebView webView = findViewById(R.id.WebView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);



        Bundle extras = getIntent().getExtras();
        // Without extras nothing is loaded, and the dialog title stays null.
        if(extras != null) {
            url = extras.getString("url");
            title = extras.getString("title");
            webView.loadUrl(url);

        }

    }

    @Override
    public void onBackPressed() {
        confirmClose();
    }

    public void confirmClose(){

        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle(title);
        alert.setMessage("Do you want to leave this race?");
        alert.setButton("Yes", (dialog, which) -> close());
        alert.setButton2("No", (dialog, which) -> dialog.dismiss());
        alert.show();

    }

    public void close(){

        finish();
        // The transition is set right after finish so this slide replaces the default closing
        // animation.
        overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right);
    }
}
