/*
 * Drives the app end to end against a local RaceServer: each test gets a fresh server and
 * singletons from AppRun.freshStart and stops the server afterwards. The AppRun helpers launch
 * Home with a stored user key, build the activity a screen started, and turn the main looper until
 * a condition or a dialog appears. The tests cover the add-races list and its search, the About
 * tab's header, the Settings rows, and login with good and bad credentials.
 */
package com.evmelio.raceviewer;

import static com.evmelio.raceviewer.AppRun.dialogSaying;
import static com.evmelio.raceviewer.AppRun.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import raceserver.RaceServer;

/** J5 adding races, J6 About, J7 Settings, J8 Login. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Created anew for each test by setUp.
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

    /**
     * Searches only the laid-out child rows, not the whole adapter; a missing title fails the test
     * with that title in the message.
     */
    private static int rowOf(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (rowText(list, i, R.id.RaceName).equals(title)) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void addRacesListsFiltersAndAddsFreeRaces() {
        // The user starts with the race ids passed here, so the list below can show some races as
        // already owned.
        String key = server.newUser("1", "8");
        Home home = AppRun.startHomeAs(key);
        AppRun.click(AppRun.myRaces(home).findViewById(R.id.BuyRacesHeader));
        BuyRaces buyRaces = AppRun.follow(home, BuyRaces.class);
        ListView list = buyRaces.findViewById(R.id.MyRaces);
        // Waits up to ten seconds for the catalogue to arrive and lay out more than one row.
        AppRun.idleUntil(() -> list.getChildCount() > 1, 10000);

        assertEquals("Added", rowText(list, rowOf(list, "Round The Island"), R.id.RacePrice));
        assertEquals("Purchased", rowText(list, rowOf(list, "Grand Ocean Challenge"), R.id.RacePrice));
        assertEquals("Free", rowText(list, rowOf(list, "Harbour Cup"), R.id.RacePrice));
        // The expected date text is day, short month name and year, separated by dashes.
        assertEquals("01-Jul-2023", rowText(list, rowOf(list, "Harbour Cup"), R.id.RaceDate));

        ((EditText) buyRaces.findViewById(R.id.RaceSearch)).setText("cup");
        // The short idle lets the filter run and the list lay out again.
        AppRun.idleFor(100);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        dialogSaying("You've successfully added this race");
        // Adding a free race is checked on the server as well as by the dialog.
        assertTrue(server.userHasRace(key, "3"));

        ((EditText) buyRaces.findViewById(R.id.RaceSearch)).setText("island");
        AppRun.idleFor(100);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // A race the user already owns gives a dialog instead of a second add.
        dialogSaying("You've already got this race");

        AppRun.click(buyRaces.findViewById(R.id.LeftButton));
        // The header's left button closes the add-races screen.
        assertTrue(buyRaces.isFinishing());
    }

    @Test
    public void paidRaceIsNotAdded() {
        String key = server.newUser("1");
        Home home = AppRun.startHomeAs(key);
        AppRun.click(AppRun.myRaces(home).findViewById(R.id.BuyRacesHeader));
        BuyRaces buyRaces = AppRun.follow(home, BuyRaces.class);
        ListView list = buyRaces.findViewById(R.id.MyRaces);
        AppRun.idleUntil(() -> list.getChildCount() > 1, 10000);

        ((EditText) buyRaces.findViewById(R.id.RaceSearch)).setText("grand");
        AppRun.idleFor(100);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The paid race is given a second, then the server must still not list it for the user.
        AppRun.idleFor(1000);
        assertTrue(!server.userHasRace(key, "8"));
    }

    @Test
    public void aboutTabHidesTheHeaderButtons() {
        Home home = AppRun.startHomeAs(server.newUser());
        // Tab index 1 is About, whose onResume clears both header buttons; the test expects that
        // to leave them invisible.
        home.getTabHost().setCurrentTab(1);
        AppRun.idleFor(100);

        assertTrue(home.getLocalActivityManager().getCurrentActivity() instanceof About);
        assertEquals(View.INVISIBLE, home.findViewById(R.id.LeftButton).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.RightButton).getVisibility());
    }

    @Test
    public void settingsRowsMailShowVersionAndOpenLogin() {
        Home home = AppRun.startHomeAs(server.newUser());
        // On My Races the left header button opens Settings.
        AppRun.click(home.findViewById(R.id.LeftButton));
        Settings settings = AppRun.follow(home, Settings.class);
        ListView rows = settings.findViewById(R.id.settings);

        // Three rows are expected, the middle one showing the app version in its action text.
        assertEquals(3, rows.getAdapter().getCount());
        assertEquals("1.0", ((android.widget.TextView) rows.getChildAt(1).findViewById(R.id.action)).getText().toString());

        rows.performItemClick(rows.getChildAt(0), 0, 0);
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@company.example", mail.getDataString());

        // The last row starts Login for a result.
        rows.performItemClick(rows.getChildAt(2), 2, 0);
        assertEquals(Login.class.getName(), shadowOf(settings).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    private static Login loginWith(String email, String password) {
        // setup runs the activity through create, start and resume before the fields are typed.
        Login login = org.robolectric.Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.Email)).setText(email);
        ((EditText) login.findViewById(R.id.Password)).setText(password);
        AppRun.click(login.findViewById(R.id.LoginButton));
        return login;
    }

    @Test
    public void organiserLoginStoresTheKeyAndClosesSettings() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("YB", 0);
        Login login = loginWith("organiser@racetracker.example", "regatta2023");

        // idleUntil returns false at its deadline, so a login that never finishes fails the
        // assertion.
        assertTrue(AppRun.idleUntil(login::isFinishing, 10000));
        // The test expects a successful login to close with RESULT_FIRST_USER and store the key
        // and email in prefs "YB".
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(login).getResultCode());
        assertEquals("ORG-KEY-1", prefs.getString("KEY", null));
        assertEquals("organiser@racetracker.example", prefs.getString("EMAIL", null));

        Settings open = org.robolectric.Robolectric.buildActivity(Settings.class).setup().get();
        ((ListView) open.findViewById(R.id.settings)).performItemClick(null, 2, 0);
        shadowOf(open).receiveResult(shadowOf(open).getNextStartedActivity(), Activity.RESULT_FIRST_USER, null);
        assertTrue(open.isFinishing());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Login login = loginWith("organiser@racetracker.example", "wrong");
        dialogSaying("Invalid login details");
        assertTrue(!login.isFinishing());

        // With the server down the request fails and a different dialog shows; the finally
        // restarts the server even if that check throws, so tearDown stops a running server as in
        // the other tests.
        RaceServer.stop();
        try {
            loginWith("organiser@racetracker.example", "regatta2023");
            dialogSaying("Unable to login");
        } finally {
            RaceServer.start();
        }
    }
}
