/*
 * Robolectric tests of the first launch of Home. One test checks the tab strip, the header buttons
 * and the Play Services check; the other checks that an anonymous account is registered in the
 * "YB" preferences. Each test starts from AppRun.freshStart and stops the RaceServer afterwards.
 */
package com.evmelio.raceviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.TabWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import raceserver.RaceServer;

/** J1 start and J2 anonymous registration. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() throws Exception {
        AppRun.freshStart();
    }

    @After
    public void tearDown() {
        RaceServer.stop();
    }

    @Test
    public void startShowsTwoTabsAndTheMyRacesHeader() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();

        TabWidget tabs = home.getTabHost().getTabWidget();
        // The widget holds three tab children, but only the first two are visible, which is why
        // the test name speaks of two tabs.
        assertEquals(3, tabs.getChildCount());
        assertEquals(View.VISIBLE, tabs.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, tabs.getChildAt(1).getVisibility());
        assertEquals(View.GONE, tabs.getChildAt(2).getVisibility());
        // The first tab's content is a MyRaces activity hosted by Home's LocalActivityManager.
        assertTrue(home.getLocalActivityManager().getCurrentActivity() instanceof MyRaces);

        Button left = home.findViewById(R.id.LeftButton);
        Button right = home.findViewById(R.id.RightButton);
        assertEquals("Settings", left.getText().toString());
        assertEquals("Refresh", right.getText().toString());
        assertEquals(View.VISIBLE, right.getVisibility());
        assertTrue(home.ensurePlayServices());
    }

    @Test
    public void firstStartRegistersAnAnonymousUser() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("YB", 0);
        // The UDID is already stored before Home is built, so it does not come from Home's own
        // startup.
        assertNotNull(prefs.getString("UDID", null));

        Robolectric.buildActivity(Home.class).setup();

        // Registration finishes asynchronously, so this polls for up to 10000 ms until a KEY value
        // is written.
        assertTrue(AppRun.idleUntil(() -> prefs.getString("KEY", null) != null, 10000));
        // EMAIL defaults to "" so that a missing email fails the contains check instead of
        // throwing.
        assertTrue(prefs.getString("EMAIL", "").contains(prefs.getString("UDID", null)));
    }
}
