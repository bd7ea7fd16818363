/*
 * Shows a web page full screen for a set number of seconds and then closes itself. The URL and the
 * length come from the "URL" and "DURATION" intent extras. The page ignores touches and the back
 * key does nothing. The screen leaves only when the countdown reaches zero or the page fails to
 * load; both paths call super.onBackPressed directly. The countdown starts when the page finishes
 * loading: a Timer ticks once a second on its own thread and posts each tick to the UI thread.
 */
package com.evmelio.raceviewer;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class Sponsorship extends Activity
{
    private WebView sponsorshipView;
    private TextView countdown;
    /**
     * Seconds left to show. DURATION 3 shows 3, 2 and 1 on the first three ticks, and the fourth
     * tick, three seconds after loading, closes the screen. A missing DURATION reads as 0, which
     * closes the screen on the first tick.
     */
    private int counter;
    private Timer countdownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sponsorship);

        this.sponsorshipView = (WebView) findViewById(R.id.sponsorship);
        this.countdown = (TextView) findViewById(R.id.countdown);

        this.sponsorshipView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Consuming every touch stops the page from being scrolled or its links followed.
                return true;
            }
        });

        if(getIntent().getExtras() != null)
        {
            this.sponsorshipView.loadUrl(getIntent().getExtras().getString("URL"));
            this.counter = getIntent().getExtras().getInt("DURATION");

            this.sponsorshipView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    // Starts when the page finishes loading. If onPageFinished fires more than
                    // once, the earlier timer is cancelled and the count goes on from where it is.
                    if (countdownTimer != null) countdownTimer.cancel();
                    countdownTimer = new Timer();
                    // The first tick runs at once, then every 1000 ms; the Timer thread cannot
                    // touch views, so each tick is posted to the UI thread.
                    countdownTimer.scheduleAtFixedRate(new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(counter <=0)
                                    {
                                        countdownTimer.cancel();
                                        countdown.setText("");
                                        // Calls the superclass directly, because this class's
                                        // onBackPressed does nothing; (0, 0) closes with no
                                        // animation.
                                        Sponsorship.super.onBackPressed();
                                        overridePendingTransition(0, 0);
                                        return;
                                    }

                                    countdown.setText(counter + "");
                                    counter --;
                                }
                            });
                        }
                    }, 0, 1000);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                {
                    // A load error closes the screen at once, before any countdown starts.
                    Sponsorship.super.onBackPressed();
                }
            });
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The countdown must not keep ticking against a closed screen.
        if (countdownTimer != null) countdownTimer.cancel();
    }

    /**
     * Empty on purpose of the flow above: the back key cannot end the page early.
     */
    @Override
    public void onBackPressed() {}
}
