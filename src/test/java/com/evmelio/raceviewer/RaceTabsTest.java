package com.evmelio.raceviewer;

import static com.evmelio.raceviewer.AppRun.dialogSaying;
import static com.evmelio.raceviewer.AppRun.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evmelio.model.LapRecord;
import com.evmelio.model.Team;
import com.evmelio.model.ybRaceSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import raceserver.RaceServer;

/** The race's other tabs and overlays: J15 leaderboard, J16 teams, J17 team details, J18 social, J19 segments, J20 wind, J21 superline. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RaceTabsTest {

    private AtlasContainer2 container;

    @Before
    public void setUp() throws Exception {
        RaceServer server = AppRun.freshStart();
        container = AppRun.openRace(server, "1");
        assertTrue(AppRun.idleUntil(() -> ybRaceSession.getSession().isLoadedEverything, 15000));
        AppRun.idleFor(200);
        // the race's advert was started; these tests follow later screens
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    @After
    public void tearDown() {
        RaceServer.stop();
    }

    private <T extends Fragment> T showTab(String tag) {
        TabHost tabs = container.findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag(tag);
        container.getSupportFragmentManager().executePendingTransactions();
        AppRun.idleFor(300);
        return (T) container.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static Team team(int id) {
        return ybRaceSession.getSession().getTeamWithId(id);
    }

    @Test
    public void leaderboardRanksTheTagsTeams() {
        TabHost tabs = container.findViewById(android.R.id.tabhost);
        for (int i = 0; i < 5; i++) {
            assertEquals(View.VISIBLE, tabs.getTabWidget().getChildAt(i).getVisibility());
        }
        Leaderboard leaderboard = showTab("LEADERBOARD");
        View view = leaderboard.getView();
        ListView list = view.findViewById(R.id.TeamList);
        assertEquals(View.INVISIBLE, container.findViewById(R.id.RightButton).getVisibility());

        assertEquals(4, list.getAdapter().getCount());
        assertEquals("1", rowText(list, 0, R.id.Poz));
        assertEquals("Blue Horizon", rowText(list, 0, R.id.Team));
        assertEquals("Kiwi Spirit", ((com.evmelio.model.ybLeaderboardItem) ybRaceSession.getSession().currentTag.LeaderboardStart.get(3)).team.name);

        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.C1).getVisibility());
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppRun.idleFor(100);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.C1).getVisibility());
        // Blue Horizon, handicap 1.100, still racing: estimated from its speed made good since the start
        assertEquals("1.100", rowText(list, 0, R.id.handicap));
        assertEquals("06:18:57", rowText(list, 0, R.id.D2));
        assertEquals("06:56:51", rowText(list, 0, R.id.E2));

        // Kiwi Spirit's tracker went quiet: its row, last, warns that the ranking may be off
        list.performItemClick(null, 3, 0);
        dialogSaying("Ranking may be inaccurate");

        ((Spinner) view.findViewById(R.id.vmgToggle)).setSelection(1);
        AppRun.idleFor(100);
        assertEquals(ybRaceSession.getSession().currentTag.LeaderboardRecent.size(), list.getAdapter().getCount());
        com.evmelio.model.ybLeaderboardItem fastest = (com.evmelio.model.ybLeaderboardItem) ybRaceSession.getSession().currentTag.LeaderboardRecent.get(0);
        assertEquals(fastest.team.name, rowText(list, 0, R.id.Team));
        assertEquals(fastest.getFormattedVmgR(), rowText(list, 0, R.id.A3));

        AppRun.click(list.getChildAt(0).findViewById(R.id.TeamMarker));
        assertEquals("MAP", tabs.getCurrentTabTag());
        assertEquals(fastest.team, AppRun.map(container).selectedTeam);
    }

    @Test
    public void teamsAreSortedSearchedAndFilteredByLap() {
        Teams teams = showTab("TEAMS");
        ListView list = teams.getView().findViewById(R.id.TeamList);

        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Blue Horizon", rowText(list, 0, R.id.Name));
        assertEquals("Southern Lap", rowText(list, 3, R.id.Name));
        assertEquals("Lap 2", rowText(list, 3, R.id.Status));

        ((EditText) teams.getView().findViewById(R.id.Query)).setText("kiwi");
        AppRun.idleFor(100);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Kiwi Spirit", rowText(list, 0, R.id.Name));

        ((EditText) teams.getView().findViewById(R.id.Query)).setText("");
        ((LapRecord) ybRaceSession.getSession().lapsMap.get(2)).visible = false;
        teams.filterSearch("");
        AppRun.idleFor(100);
        assertEquals(3, list.getAdapter().getCount());

        AppRun.click(list.getChildAt(0).findViewById(R.id.Target));
        assertEquals(team(101), AppRun.map(container).selectedTeam);
    }

    @Test
    public void teamDetailsShowTheFixAndShowOnMapSelectsTheTeam() {
        Teams teams = showTab("TEAMS");
        ListView list = teams.getView().findViewById(R.id.TeamList);
        list.performItemClick(list.getChildAt(1), 1, 0);

        Intent open = shadowOf(container).getNextStartedActivityForResult().intent;
        assertEquals(102, open.getIntExtra("TEAM_OBJECT_EXTRA", 0));
        TeamDetails details = Robolectric.buildActivity(TeamDetails.class, open).setup().get();
        Team capVert = team(102);
        assertEquals("Cap Vert", ((TextView) details.findViewById(R.id.Name)).getText().toString());
        assertNotNull(((ImageView) details.findViewById(R.id.Flag)).getDrawable());
        assertEquals(capVert.currentPosition.getFormattedLatitude(), ((TextView) details.findViewById(R.id.Latitude)).getText().toString());
        assertEquals(capVert.currentPosition.getFormattedLongitude(), ((TextView) details.findViewById(R.id.Longitude)).getText().toString());
        assertTrue(((TextView) details.findViewById(R.id.Distance)).getText().toString().endsWith(" NM"));
        assertEquals("07/05 17:00 BST", ((TextView) details.findViewById(R.id.DateTime)).getText().toString());
        Button back = details.findViewById(R.id.LeftButton);
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals("Back", back.getText().toString());

        AppRun.click(details.findViewById(R.id.ShowOnMap));
        assertTrue(details.isFinishing());
        Intent result = shadowOf(details).getResultIntent();
        assertTrue(result.getBooleanExtra("showOnMap", false));

        teams.onActivityResult(1, Activity.RESULT_OK, result);
        AppRun.idleFor(100);
        assertEquals(capVert, AppRun.map(container).selectedTeam);
        assertEquals(capVert.currentPosition.position, AppRun.map(container).map.camera.target);
    }

    @Test
    public void socialListsThePostsAndOpensTheirLinks() {
        Social social = showTab("SOCIAL");
        ListView list = social.getView().findViewById(R.id.MyRaces);
        AppRun.idleUntil(() -> list.getChildCount() == 2, 10000);

        assertEquals("Race Office", rowText(list, 0, R.id.Name));
        assertEquals("And they're off! Fleet away cleanly.", rowText(list, 0, R.id.Text));
        assertEquals("07 May 2023 10:05", rowText(list, 0, R.id.DateTime));
        assertTrue(AppRun.idleUntil(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.Thumb)).getDrawable() != null, 10000));

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://app.tracker.example/news/start", link.getDataString());
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void segmentsShowTheZegmentsPageAndKeepItAcrossTabs() {
        Segments segments = showTab("SEGMENTS");
        WebView web = segments.getView().findViewById(R.id.segments);
        assertEquals("https://tracker.example/Zegments/roundisland?module=Zegments&embedded=true&android=true", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());

        showTab("MAP");
        assertNotNull(segments.webViewBundle);
        Segments again = showTab("SEGMENTS");
        WebView restored = again.getView().findViewById(R.id.segments);
        assertNull(shadowOf(restored).getLastLoadedUrl());
    }

    @Test
    public void windShowsArrowsAndItsScale() {
        Atlas2 atlas = AppRun.map(container);
        AppRun.click(atlas.actionToggleWind);
        assertEquals(View.VISIBLE, atlas.windIndicator.getVisibility());
        assertTrue(AppRun.idleUntil(() -> atlas.windOverlay.isVisible() && atlas.gribManager.slotsAt(atlas.timeNow * 1000L).size() > 0, 10000));
        assertTrue(AppRun.drawsSomething(atlas.windDrawer.getTile(127, 86, 8)));

        AppRun.click(atlas.actionToggleWind);
        assertFalse(atlas.windOverlay.isVisible());
        assertEquals(View.GONE, atlas.windIndicator.getVisibility());
    }

    @Test
    public void superlineProfileZoomsNudgesAndSelectsTeams() {
        Atlas2 atlas = AppRun.map(container);
        SuperlineView superline = atlas.superline;
        assertTrue(AppRun.idleUntil(() -> superline.getVisibility() == View.VISIBLE, 10000));
        AppRun.idleFor(200);
        assertTrue(superline.getWidth() > 0);

        View nudgeLeft = atlas.getView().findViewById(R.id.nudgeLeft);
        View nudgeRight = atlas.getView().findViewById(R.id.nudgeRight);
        View reset = atlas.getView().findViewById(R.id.reset);
        assertEquals(View.INVISIBLE, reset.getVisibility());
        int w = superline.getWidth();
        superline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w * 0.25f, 10, 0));
        superline.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, w * 0.5f, 10, 0));
        superline.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, w * 0.5f, 10, 0));
        assertEquals(View.VISIBLE, nudgeLeft.getVisibility());
        assertEquals(View.VISIBLE, nudgeRight.getVisibility());
        float from = superline.pcFrom;
        AppRun.click(nudgeRight);
        assertTrue(superline.pcFrom > from);
        AppRun.click(reset);
        assertEquals(0f, superline.pcFrom, 0f);
        assertEquals(1f, superline.pcTo, 0f);

        Team lead = team(101);
        float x = superline.pc2x(lead.currentPosition.progress);
        superline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        superline.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 10, 0));
        assertEquals(lead, atlas.selectedTeam);
        assertNotNull(atlas.otherDrawer.getTile(127, 86, 8));
    }
}
