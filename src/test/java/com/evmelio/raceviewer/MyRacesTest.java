/*
 * Robolectric tests of the My Races tab: listing a user's races, handling an unreachable server
 * and an update prompt, deleting a race by swiping its row, and opening a race with the viewer its
 * type calls for. Each test starts from AppRun.freshStart, which returns the RaceServer used to
 * create users and inspect their races. Users are made with server.newUser, whose returned key is
 * passed to AppRun.startHomeAs. RaceServer.stop runs after every test.
 */
package com.evmelio.raceviewer;

import static com.evmelio.raceviewer.AppRun.dialogSaying;
import static com.evmelio.raceviewer.AppRun.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.evmelio.model.ybRaceSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import raceserver.RaceServer;

/** J3 My Races list, J4 deleting a race, J9 opening a race. */
@RunWith(RobolectricTestRunner.class)
public class MyRacesTest {

    /**
     * Set anew before each test; newUser, setUpgradeAvailable and userHasRace are called on it.
     */
    private RaceServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRun.freshStart();
    }

    @After
    public void tearDown() {
        RaceServer.stop();
    }

    private static ListView list(Home home) {
        // The list lives in the MyRaces activity inside Home's first tab, not in Home's own view
        // tree.
        return AppRun.myRaces(home).findViewById(R.id.MyRaces);
    }

    @Test
    public void listsTheUsersRacesWithDatesAndLogos() {
        // A user with races "1" and "5" gets two rows, in the order the assertions below expect.
        Home home = AppRun.startHomeAs(server.newUser("1", "5"));
        ListView list = list(home);

        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Round The Island", rowText(list, 0, R.id.RaceName));
        assertEquals("07-May-2023", rowText(list, 0, R.id.Date));
        assertEquals("Coastal Series", rowText(list, 1, R.id.RaceName));
        // Logos are fetched asynchronously, so the test waits up to 10 s for the first row's
        // thumbnail.
        assertTrue(AppRun.idleUntil(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.Thumb)).getDrawable() != null, 10000));
    }

    @Test
    public void unreachableServerAsksForAConnection() throws Exception {
        // The server is stopped before the user's races are requested, so the request fails; the
        // finally block restarts it even if an assertion fails.
        RaceServer.stop();
        try {
            Home home = AppRun.startHomeAs(server.newUser("1"));
            dialogSaying("Please ensure that you have an internet connection");
            // A failed load must clear isLoading, or the list would stay in its loading state.
            assertFalse(AppRun.myRaces(home).isLoading);
        } finally {
            RaceServer.start();
        }
    }

    @Test
    public void updatePromptShowsOncePerScreen() throws Exception {
        // Reset in the finally block so that a failing assertion does not leave the upgrade flag
        // on.
        server.setUpgradeAvailable(true);
        try {
            Home home = AppRun.startHomeAs(server.newUser("1"));
            AlertDialog prompt = dialogSaying("please update");
            prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

            // Refresh reloads the races, which would raise the prompt again if it were not limited
            // to once per screen.
            AppRun.click(home.findViewById(R.id.RightButton));
            AppRun.idleUntil(() -> !AppRun.myRaces(home).isLoading, 10000);
            // An extra 300 ms gives a second prompt time to appear before the check.
            AppRun.idleFor(300);
            // The latest dialog is still the first prompt, so no second one was shown.
            assertEquals(prompt, ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            server.setUpgradeAvailable(false);
        }
    }

    /**
     * Simulates a horizontal drag across a row: down at x = 10, moves to 30% and then 70% of the
     * row's width, up at 70%. For a 1000-pixel row the points are 10, 310 and 710.
     */
    private static void swipe(ListView list, int row) {
        View view = list.getChildAt(row);
        // The drag runs along the row's vertical centre, so every event stays within that row.
        float y = view.getTop() + view.getHeight() / 2f;
        float[] xs = {10, 10 + view.getWidth() * 0.3f, 10 + view.getWidth() * 0.7f};
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, xs[1], y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, xs[2], y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, xs[2], y, 0));
        AppRun.idleFor(100);
    }

    @Test
    public void swipingARowAsksThenDeletesIt() {
        String key = server.newUser("1", "5");
        Home home = AppRun.startHomeAs(key);
        ListView list = list(home);

        swipe(list, 0);
        // The row is removed as soon as the swipe ends, before the confirmation is answered.
        assertEquals(1, list.getAdapter().getCount());
        AlertDialog confirm = dialogSaying("Are you sure you want to delete this race");
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.idleFor(100);
        // Cancelling puts the row back in its original place, first in the list.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Round The Island", rowText(list, 0, R.id.RaceName));

        swipe(list, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion goes through the server, so the test waits up to 10 s until race "1" is gone
        // from the user.
        assertTrue(AppRun.idleUntil(() -> !server.userHasRace(key, "1"), 10000));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Coastal Series", rowText(list, 0, R.id.RaceName));
    }

    @Test
    public void shortSwipeKeepsTheRow() {
        Home home = AppRun.startHomeAs(server.newUser("1"));
        ListView list = list(home);
        View row = list.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10 + row.getWidth() * 0.3f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10 + row.getWidth() * 0.3f, y, 0));
        AppRun.idleFor(100);

        assertEquals(1, list.getAdapter().getCount());
        assertEquals(0f, row.getTranslationX(), 0f);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void openingARaceFollowsItsViewerType() {
        // rows: 1 legacy, 2 pro, 3 pick, 4 without base-url
        Home home = AppRun.startHomeAs(server.newUser("1", "2", "3", "4"));
        // a tab's child starts activities through its parent, Home
        ListView list = list(home);

        // Row 3 holds race "4", which has no base URL, so an error dialog appears and no activity
        // starts.
        list.performItemClick(list.getChildAt(3), 3, 0);
        dialogSaying("There was a problem locating race");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A pro race opens NewViewer with its URL and title passed as extras.
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent pro = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NewViewer.class.getName(), pro.getComponent().getClassName());
        assertEquals("https://app.tracker.example/pro/oceansprint", pro.getStringExtra("url"));
        assertEquals("Ocean Sprint Pro", pro.getStringExtra("title"));

        // A race with a choice asks which viewer to use; the negative button picks AtlasContainer2
        // and makes "harbourcup" the current session.
        list.performItemClick(list.getChildAt(2), 2, 0);
        AlertDialog pick = dialogSaying("Which one would you like to use?");
        AppRun.click(pick.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(AtlasContainer2.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("harbourcup", ybRaceSession.getSession().name);

        // A legacy race opens AtlasContainer2 directly, and the session takes the race's name,
        // endpoint and related races.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent legacy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AtlasContainer2.class.getName(), legacy.getComponent().getClassName());
        assertEquals("roundisland", ybRaceSession.getSession().name);
        assertEquals("https://tracker.example", ybRaceSession.getSession().endpoint);
        assertNotNull(ybRaceSession.getSession().relatedRaces);
    }
}
