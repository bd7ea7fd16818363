/*
 * Robolectric tests of the tabs and map overlays of an open race: leaderboard, teams, team
 * details, social, segments, wind and the superline profile. Before each test, race "1" is opened
 * in an AtlasContainer2 and the test waits until the race session is fully loaded. Tabs are
 * switched through showTab, which returns the fragment behind a tab tag. The race state is read
 * from the ybRaceSession singleton, which some tests change directly to reach edge cases. Native
 * graphics mode lets views and map tiles draw into real bitmaps.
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

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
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
import com.evmelio.model.ybRaceStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

import raceserver.RaceServer;

/** The race's other tabs and overlays: J15 leaderboard, J16 teams, J17 team details, J18 social, J19 segments, J20 wind, J21 superline. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RaceTabsTest {

    /**
     * The race screen opened in setUp and shared by every helper and test in the class.
     */
    private AtlasContainer2 container;

    @Before
    public void setUp() throws Exception {
        // The server from freshStart supplies race "1" to AppRun.openRace.
        RaceServer server = AppRun.freshStart();
        container = AppRun.openRace(server, "1");
        // Loading goes on in the background; up to 15 s is allowed for the session to report that
        // everything is loaded.
        assertTrue(AppRun.idleUntil(() -> ybRaceSession.getSession().isLoadedEverything, 15000));
        // The following loop drains Robolectric's queue of started activities, so later checks of
        // getNextStartedActivity see only intents started by the test itself.
        AppRun.idleFor(200);
        // the race's advert was started; these tests follow later screens
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    @After
    public void tearDown() {
        RaceServer.stop();
    }

    /**
     * Switches tabs by tag, runs pending fragment transactions so the tab's fragment is attached,
     * idles 300 ms, and returns that fragment. The cast is unchecked, so the caller's expected
     * type must match the fragment registered under the tag.
     */
    private <T extends Fragment> T showTab(String tag) {
        TabHost tabs = container.findViewById(android.R.id.tabhost);
        tabs.setCurrentTabByTag(tag);
        container.getSupportFragmentManager().executePendingTransactions();
        AppRun.idleFor(300);
        return (T) container.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static Team team(int id) {
        // Teams are looked up by numeric id in the current session.
        return ybRaceSession.getSession().getTeamWithId(id);
    }

    @Test
    public void leaderboardRanksTheTagsTeams() {
        TabHost tabs = container.findViewById(android.R.id.tabhost);
        // The race screen shows five visible tabs.
        for (int i = 0; i < 5; i++) {
            assertEquals(View.VISIBLE, tabs.getTabWidget().getChildAt(i).getVisibility());
        }
        Leaderboard leaderboard = showTab("LEADERBOARD");
        View view = leaderboard.getView();
        ListView list = view.findViewById(R.id.TeamList);
        // The header's right button is hidden while the leaderboard is shown.
        assertEquals(View.INVISIBLE, container.findViewById(R.id.RightButton).getVisibility());

        assertEquals(4, list.getAdapter().getCount());
        assertEquals("1", rowText(list, 0, R.id.Poz));
        assertEquals("Blue Horizon", rowText(list, 0, R.id.Team));
        // Kiwi Spirit is fourth in the tag's LeaderboardStart list, matching the row later tapped
        // at position 3.
        assertEquals("Kiwi Spirit", ((com.evmelio.model.ybLeaderboardItem) ybRaceSession.getSession().currentTag.LeaderboardStart.get(3)).team.name);

        // Row details in C1 stay hidden until the row is tapped, which expands it.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.C1).getVisibility());
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppRun.idleFor(100);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.C1).getVisibility());
        // Blue Horizon, handicap 1.100, still racing: estimated from its speed made good since the start
        assertEquals("1.100", rowText(list, 0, R.id.handicap));
        // These are the elapsed and estimated times for Blue Horizon, derived from handicap 1.100
        // and its speed made good.
        assertEquals("06:18:57", rowText(list, 0, R.id.D2));
        assertEquals("06:56:51", rowText(list, 0, R.id.E2));

        // a team no longer racing shows a faded name; DFS rows keep their widened B2 when bound again
        ((com.evmelio.model.ybLeaderboardItem) ybRaceSession.getSession().currentTag.LeaderboardStart.get(1)).status = ybRaceStatus.RS_RETIRED;
        // Marking the second entry retired and switching the handicap to "DFS" exercises the
        // faded-name and widened-B2 binding paths.
        ybRaceSession.getSession().currentTag.handicap = "DFS";
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        AppRun.idleFor(100);
        // A team no longer racing is drawn in light grey, rgb(204, 204, 204).
        assertEquals(Color.rgb(204, 204, 204), ((TextView) list.getChildAt(1).findViewById(R.id.Team)).getCurrentTextColor());
        int b2 = list.getChildAt(1).findViewById(R.id.B2).getLayoutParams().width;
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        AppRun.idleFor(100);
        // Binding the same row a second time must not widen B2 again.
        assertEquals(b2, list.getChildAt(1).findViewById(R.id.B2).getLayoutParams().width);
        // The handicap is reset so later steps bind rows in the normal mode.
        ybRaceSession.getSession().currentTag.handicap = "";

        // Kiwi Spirit's tracker went quiet: its row, last, warns that the ranking may be off
        list.performItemClick(null, 3, 0);
        // The last row gets a warning dialog when tapped; the click is performed with a null view,
        // so only the position matters.
        dialogSaying("Ranking may be inaccurate");

        ((Spinner) view.findViewById(R.id.vmgToggle)).setSelection(1);
        // Selecting the spinner's second entry switches the list to LeaderboardRecent, which is
        // ordered with the fastest team first.
        AppRun.idleFor(100);
        assertEquals(ybRaceSession.getSession().currentTag.LeaderboardRecent.size(), list.getAdapter().getCount());
        com.evmelio.model.ybLeaderboardItem fastest = (com.evmelio.model.ybLeaderboardItem) ybRaceSession.getSession().currentTag.LeaderboardRecent.get(0);
        assertEquals(fastest.team.name, rowText(list, 0, R.id.Team));
        // A3 shows the entry's formatted recent VMG.
        assertEquals(fastest.getFormattedVmgR(), rowText(list, 0, R.id.A3));

        // Tapping a row's marker switches to the MAP tab and selects that team on the map.
        AppRun.click(list.getChildAt(0).findViewById(R.id.TeamMarker));
        assertEquals("MAP", tabs.getCurrentTabTag());
        assertEquals(fastest.team, AppRun.map(container).selectedTeam);
    }

    @Test
    public void teamsAreSortedSearchedAndFilteredByLap() {
        Teams teams = showTab("TEAMS");
        ListView list = teams.getView().findViewById(R.id.TeamList);

        // Four teams are listed, with the lapped team last and labelled with its lap.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Blue Horizon", rowText(list, 0, R.id.Name));
        assertEquals("Southern Lap", rowText(list, 3, R.id.Name));
        assertEquals("Lap 2", rowText(list, 3, R.id.Status));
        // a row recycled for the lappable team drops the marker tap of the team it showed before
        View recycled = list.getAdapter().getView(0, null, list);
        // Rebinding row 0's view for position 3 must clear the marker listener; performClick
        // returns false when no listener is set.
        list.getAdapter().getView(3, recycled, list);
        assertFalse(recycled.findViewById(R.id.Marker).performClick());

        ((EditText) teams.getView().findViewById(R.id.Query)).setText("kiwi");
        AppRun.idleFor(100);
        // The search ignores case: "kiwi" matches only Kiwi Spirit.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Kiwi Spirit", rowText(list, 0, R.id.Name));

        ((EditText) teams.getView().findViewById(R.id.Query)).setText("");
        ((LapRecord) ybRaceSession.getSession().lapsMap.get(2)).visible = false;
        teams.filterSearch("");
        AppRun.idleFor(100);
        assertEquals(3, list.getAdapter().getCount());

        // The Target button of the first row selects team 101 on the map.
        AppRun.click(list.getChildAt(0).findViewById(R.id.Target));
        assertEquals(team(101), AppRun.map(container).selectedTeam);
    }

    @Test
    public void teamDetailsShowTheFixAndShowOnMapSelectsTheTeam() {
        Teams teams = showTab("TEAMS");
        ListView list = teams.getView().findViewById(R.id.TeamList);
        // Tapping the second row starts TeamDetails for a result, passing the team's id 102 in
        // TEAM_OBJECT_EXTRA.
        list.performItemClick(list.getChildAt(1), 1, 0);

        Intent open = shadowOf(container).getNextStartedActivityForResult().intent;
        assertEquals(102, open.getIntExtra("TEAM_OBJECT_EXTRA", 0));
        // The details screen is built from the intent that was actually started.
        TeamDetails details = Robolectric.buildActivity(TeamDetails.class, open).setup().get();
        Team capVert = team(102);
        assertEquals("Cap Vert", ((TextView) details.findViewById(R.id.Name)).getText().toString());
        assertNotNull(((ImageView) details.findViewById(R.id.Flag)).getDrawable());
        // Latitude and longitude match the team's current position formatted by the model itself.
        assertEquals(capVert.currentPosition.getFormattedLatitude(), ((TextView) details.findViewById(R.id.Latitude)).getText().toString());
        assertEquals(capVert.currentPosition.getFormattedLongitude(), ((TextView) details.findViewById(R.id.Longitude)).getText().toString());
        assertTrue(((TextView) details.findViewById(R.id.Distance)).getText().toString().endsWith(" NM"));
        assertEquals("07/05 17:00 BST", ((TextView) details.findViewById(R.id.DateTime)).getText().toString());
        Button back = details.findViewById(R.id.LeftButton);
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals("Back", back.getText().toString());

        // Show on Map finishes the details screen with a result flagged showOnMap.
        AppRun.click(details.findViewById(R.id.ShowOnMap));
        assertTrue(details.isFinishing());
        Intent result = shadowOf(details).getResultIntent();
        assertTrue(result.getBooleanExtra("showOnMap", false));

        // The result is handed back to the Teams fragment by hand, which centres the map on Cap
        // Vert and selects it.
        teams.onActivityResult(1, Activity.RESULT_OK, result);
        AppRun.idleFor(100);
        assertEquals(capVert, AppRun.map(container).selectedTeam);
        assertEquals(capVert.currentPosition.position, AppRun.map(container).map.camera.target);
    }

    @Test
    public void socialListsThePostsAndOpensTheirLinks() {
        Social social = showTab("SOCIAL");
        ListView list = social.getView().findViewById(R.id.MyRaces);
        // Posts load asynchronously; the test waits up to 10 s for two rows.
        AppRun.idleUntil(() -> list.getChildCount() == 2, 10000);

        assertEquals("Race Office", rowText(list, 0, R.id.Name));
        assertEquals("And they're off! Fleet away cleanly.", rowText(list, 0, R.id.Text));
        assertEquals("07 May 2023 10:05", rowText(list, 0, R.id.DateTime));
        // Avatars load asynchronously as well, so the first row's thumbnail is polled.
        assertTrue(AppRun.idleUntil(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.Thumb)).getDrawable() != null, 10000));

        // A post with a link opens it with ACTION_VIEW; the second post starts nothing.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://app.tracker.example/news/start", link.getDataString());
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // a refresh whose request fails before the list lays out again, and a result for a
        // fragment that has left its activity
        social.refresh();
        social.ybDidFinishWithError("SOCIAL");
        new Social().ybDidFinishWithSuccess("SOCIAL");
    }

    @Test
    public void segmentsShowTheZegmentsPageAndKeepItAcrossTabs() {
        Segments segments = showTab("SEGMENTS");
        WebView web = segments.getView().findViewById(R.id.segments);
        // The page is the endpoint's Zegments module for race "roundisland", embedded for Android.
        assertEquals("https://tracker.example/Zegments/roundisland?module=Zegments&embedded=true&android=true", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());

        showTab("MAP");
        // Leaving the tab stores the WebView state in webViewBundle.
        assertNotNull(segments.webViewBundle);
        Segments again = showTab("SEGMENTS");
        WebView restored = again.getView().findViewById(R.id.segments);
        // On return the page is restored from that state rather than loaded again, so the new
        // WebView has no loaded URL.
        assertNull(shadowOf(restored).getLastLoadedUrl());

        // a page that failed to load is loaded again on return
        WebResourceRequest page = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(shadowOf(web).getLastLoadedUrl()); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
        shadowOf(restored).getWebViewClient().onReceivedError(restored, page, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "offline"; }
        });
        showTab("MAP");
        WebView reloaded = ((Segments) showTab("SEGMENTS")).getView().findViewById(R.id.segments);
        // After a load error, returning to the tab loads the same URL again instead of restoring
        // the failed page.
        assertEquals(shadowOf(web).getLastLoadedUrl(), shadowOf(reloaded).getLastLoadedUrl());
    }

    @Test
    public void windShowsArrowsAndItsScale() {
        Atlas2 atlas = AppRun.map(container);
        // Toggling wind on shows the indicator and waits until the overlay is visible and GRIB
        // slots exist for the current time; timeNow is in seconds, hence the factor of 1000.
        AppRun.click(atlas.actionToggleWind);
        assertEquals(View.VISIBLE, atlas.windIndicator.getVisibility());
        assertTrue(AppRun.idleUntil(() -> atlas.windOverlay.isVisible() && atlas.gribManager.slotsAt(atlas.timeNow * 1000L).size() > 0, 10000));
        // A map tile drawn by the wind drawer must contain visible pixels.
        assertTrue(AppRun.drawsSomething(atlas.windDrawer.getTile(127, 86, 8)));

        // Toggling again hides the overlay and the indicator.
        AppRun.click(atlas.actionToggleWind);
        assertFalse(atlas.windOverlay.isVisible());
        assertEquals(View.GONE, atlas.windIndicator.getVisibility());

        // wind that cannot be loaded is switched off again
        RaceServer.stop();
        // Moving 40 hours ahead (144000 s) with the server stopped means the wind for that time
        // cannot be fetched, so wind switches itself off.
        atlas.timeNow += 40 * 3600;
        AppRun.click(atlas.actionToggleWind);
        assertTrue(AppRun.idleUntil(() -> !atlas.isShowingWind, 10000));
        assertEquals(View.GONE, atlas.windIndicator.getVisibility());
    }

    @Test
    public void superlineProfileZoomsNudgesAndSelectsTeams() {
        Atlas2 atlas = AppRun.map(container);
        SuperlineView superline = atlas.superline;
        // The profile appears only after its data loads; a further 200 ms lets it lay out to a
        // non-zero width.
        assertTrue(AppRun.idleUntil(() -> superline.getVisibility() == View.VISIBLE, 10000));
        AppRun.idleFor(200);
        assertTrue(superline.getWidth() > 0);

        View nudgeLeft = atlas.getView().findViewById(R.id.nudgeLeft);
        View nudgeRight = atlas.getView().findViewById(R.id.nudgeRight);
        View reset = atlas.getView().findViewById(R.id.reset);
        // Reset stays hidden while the full range is shown.
        assertEquals(View.INVISIBLE, reset.getVisibility());
        int w = superline.getWidth();
        // Dragging from 25% to 50% of the width zooms to that range and shows the nudge buttons.
        superline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w * 0.25f, 10, 0));
        superline.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, w * 0.5f, 10, 0));
        superline.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, w * 0.5f, 10, 0));
        assertEquals(View.VISIBLE, nudgeLeft.getVisibility());
        assertEquals(View.VISIBLE, nudgeRight.getVisibility());
        float from = superline.pcFrom;
        // Nudging right shifts the start of the range forward.
        AppRun.click(nudgeRight);
        assertTrue(superline.pcFrom > from);
        AppRun.click(reset);
        // Reset returns to the full range, 0 to 1.
        assertEquals(0f, superline.pcFrom, 0f);
        assertEquals(1f, superline.pcTo, 0f);

        // dragging left over several moves selects from the touch-down point
        superline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, w * 0.5f, 10, 0));
        superline.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, w * 0.4f, 10, 0));
        superline.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, w * 0.3f, 10, 0));
        superline.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, w * 0.3f, 10, 0));
        assertEquals(0.5f, superline.pcTo, 0.01f);
        AppRun.click(reset);

        // loading again keeps four altitude lines, a course below zero keeps its true maximum, and
        // a progress between two nodes takes the next one
        superline.preload();
        // Calling preload again keeps the same four altitude grid lines.
        assertEquals(4, superline.grids.size());
        // Lowering each node's altitude by 1000 makes the next preload compute a negative maximum.
        for (Object node : superline.data) {
            ((SuperlineView.Node) node).alt -= 1000;
        }
        superline.preload();
        assertTrue(superline.dataMax < 0);
        SuperlineView.Node first = (SuperlineView.Node) superline.data.get(0);
        SuperlineView.Node second = (SuperlineView.Node) superline.data.get(1);
        // A progress halfway between the first two nodes resolves to the second node.
        assertEquals(second, superline.positionForPercent((first.pc + second.pc) / 2));

        Team lead = team(101);
        // Tapping at the x of the leading team's progress selects that team on the map.
        float x = superline.pc2x(lead.currentPosition.progress);
        superline.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        superline.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 10, 0));
        assertEquals(lead, atlas.selectedTeam);
        // After the selection, the other drawer still produces a tile.
        assertNotNull(atlas.otherDrawer.getTile(127, 86, 8));
    }
}
