/*
 * Drives the race viewer end to end. AppRun.freshStart gives a local RaceServer, openRace launches
 * AtlasContainer2 for a race id, and tests wait for the session's isLoadedEverything flag before
 * reading the Atlas2 map, its markers, camera, overlays and scrubber. Other tests go through
 * Home's race list, the Sponsorship advert and the related races sheet, the tile providers, and
 * the ending of the polling timer. Teams are looked up by id in the shared ybRaceSession, which
 * holds them only once a race has loaded.
 */
package com.evmelio.raceviewer;

import static com.evmelio.raceviewer.AppRun.dialogSaying;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.view.View;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evmelio.model.Team;
import com.evmelio.model.TileProviders;
import com.evmelio.model.ybRaceSession;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

import raceserver.RaceServer;

/** The legacy viewer: J11 load, J12 scrubbing, J13 map tools, J14 selection, J22-J25. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest {

    /**
     * Race start in epoch seconds. Scrubber progress counts seconds after it.
     */
    private static final int START = 1683453600;

    private RaceServer server;

    @Before
    public void setUp() throws Exception {
        // Each test starts the app fresh against a new server, which the helpers below pass to
        // openRace.
        server = AppRun.freshStart();
    }

    @After
    public void tearDown() {
        RaceServer.stop();
    }

    /** Opens a race and waits until every position has loaded. */
    private AtlasContainer2 loaded(String raceId) {
        AtlasContainer2 container = AppRun.openRace(server, raceId);
        // Loading is over once the session sets isLoadedEverything. The short idle that follows
        // lets pending main-thread work run before the map is read.
        assertTrue(AppRun.idleUntil(() -> ybRaceSession.getSession().isLoadedEverything, 15000));
        AppRun.idleFor(200);
        return container;
    }

    private static Team team(int id) {
        // Reads from the singleton session, so it finds teams only after a race has loaded.
        return ybRaceSession.getSession().getTeamWithId(id);
    }

    private static Marker marker(Atlas2 map, int teamId) {
        // markerMap is keyed by Team, so the lookup goes through team().
        return (Marker) map.markerMap.get(team(teamId));
    }

    @Test
    public void loadsTheRaceOntoTheMap() throws InterruptedException {
        AtlasContainer2 container = AppRun.openRace(server, "1");
        // Taken right after openRace and before any idling, the latest dialog is the loading one.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertEquals("Loading race data", shadowOf(loading).getTitle().toString());
        assertTrue(AppRun.idleUntil(() -> ybRaceSession.getSession().isLoadedEverything, 15000));
        AppRun.idleFor(200);
        Atlas2 atlas = AppRun.map(container);

        assertFalse(loading.isShowing());
        // Once loaded, the status line shows the time of the newest positions, which is where the
        // scrubber sits below.
        assertEquals("Positions at 07/05 17:00 BST", atlas.status.getText().toString());
        // four teams and the one-point shape
        assertEquals(5, atlas.map.markers.size());
        assertEquals("Committee Boat", atlas.map.markers.get(0).title);
        Team lead = team(101);
        // With the scrubber at its end, each marker sits on its team's newest fix.
        assertEquals(lead.Positions.get(lead.Positions.size() - 1).position, marker(atlas, 101).position);
        // Max and progress are in seconds: six hours of race, with the thumb at the live end.
        assertEquals(6 * 3600, atlas.scrubber.getMax());
        assertEquals(6 * 3600, atlas.scrubber.getProgress());
        // ALL_TRACKERS: the camera frames every team
        assertTrue(atlas.map.camera.bounds.contains(lead.currentPosition.position));
        assertTrue(atlas.map.camera.bounds.contains(team(104).currentPosition.position));
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, atlas.map.mapType);

        // a live race polls on a timer thread, which ends when the race is left
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ybRaceSession.getSession().enablePeriodicUpdate();
        Thread timer = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().startsWith("Timer")).findFirst().get();
        container.onBackPressed();
        // Leaving the race must cancel the timer. join waits up to five seconds for the thread to
        // end.
        timer.join(5000);
        assertFalse(timer.isAlive());
    }

    @Test
    public void cancelWhileLoadingClosesTheRace() {
        AtlasContainer2 container = AppRun.openRace(server, "1");
        // The cancel button in the loading dialog finishes the viewer activity.
        AppRun.click(ShadowDialog.getLatestDialog().findViewById(R.id.CancelButton));
        assertTrue(container.isFinishing());
    }

    @Test
    public void raceWithoutTeamsIsNotReadyAndMissingRaceIsAnError() {
        AppRun.openRace(server, "9");
        AlertDialog notReady = dialogSaying("before this race can be made live");
        assertEquals("Race Not Ready", shadowOf(notReady).getTitle().toString());

        AppRun.openRace(server, "10");
        dialogSaying("Sorry there was a problem loading this race");
    }

    private static void scrubTo(Atlas2 atlas, int seconds) {
        // The listener is read from SeekBar's private field so the test can play a whole drag:
        // start, move, stop. setProgress alone does not report the touch start and end, which the
        // viewer acts on.
        SeekBar.OnSeekBarChangeListener listener = ReflectionHelpers.getField(atlas.scrubber, "mOnSeekBarChangeListener");
        listener.onStartTrackingTouch(atlas.scrubber);
        atlas.scrubber.setProgress(seconds);
        listener.onStopTrackingTouch(atlas.scrubber);
    }

    @Test
    public void scrubbingMovesTeamsBackInTime() {
        AtlasContainer2 container = loaded("1");
        Atlas2 atlas = AppRun.map(container);
        SeekBar.OnSeekBarChangeListener listener = ReflectionHelpers.getField(atlas.scrubber, "mOnSeekBarChangeListener");

        listener.onStartTrackingTouch(atlas.scrubber);
        // While dragging, the tab bar is hidden; stopping the drag shows it again.
        assertEquals(View.GONE, container.findViewById(android.R.id.tabs).getVisibility());
        atlas.scrubber.setProgress(3600);
        // Progress 3600 is one hour after START. The status line updates during the drag, before
        // it stops.
        assertEquals("Positions at 07/05 12:00 BST", atlas.status.getText().toString());
        listener.onStopTrackingTouch(atlas.scrubber);
        assertEquals(View.VISIBLE, container.findViewById(android.R.id.tabs).getVisibility());

        Team lead = team(101);
        int index = lead.getIndexForTime(START + 3600);
        // The team has a fix exactly at one hour, so the marker lands on that fix.
        assertEquals(START + 3600, (int) lead.Time.get(index));
        assertEquals(lead.Positions.get(index).position, marker(atlas, 101).position);
        // Marker rotation is the bearing from the previous fix to this one.
        float heading = AtlasUtils.getBearingBetweenPoints(lead.Positions.get(index - 1), lead.Positions.get(index));
        assertEquals(heading, marker(atlas, 101).rotation, 0.001f);

        // the lappable team's icon follows its lap
        Team lapper = team(104);
        // Team 104 is drawn on lap 1 at one hour, lap 2 at the end, and lap 0 at the start.
        assertEquals(1, (int) lapper.drawnLap);
        scrubTo(atlas, 6 * 3600);
        assertEquals(2, (int) lapper.drawnLap);
        scrubTo(atlas, 0);
        assertEquals(0, (int) lapper.drawnLap);
    }

    @Test
    public void toolboxButtonsDoWhatTheySay() {
        Atlas2 atlas = AppRun.map(loaded("1"));
        ybRaceSession session = ybRaceSession.getSession();

        AppRun.click(atlas.actionZoomLeaders);
        // Zoom to leaders frames the teams nearest the finish.
        assertTrue(atlas.map.camera.bounds.contains(team(101).currentPosition.position));
        // Kiwi Spirit trails the fleet
        assertFalse(atlas.map.camera.bounds.contains(team(103).currentPosition.position));
        // a team tied with the leader is one of the leaders too
        team(103).currentPosition.dtf = team(101).currentPosition.dtf;
        // Leaders are worked out again on each click, so the changed dtf counts.
        AppRun.click(atlas.actionZoomLeaders);
        assertTrue(atlas.map.camera.bounds.contains(team(103).currentPosition.position));
        AppRun.click(atlas.actionZoomAll);
        assertTrue(atlas.map.camera.bounds.contains(team(103).currentPosition.position));
        // Zoom to course frames the course points, the third among them.
        AppRun.click(atlas.actionZoomCourse);
        assertTrue(atlas.map.camera.bounds.contains(session.coursePoints.get(2).position));

        AppRun.click(atlas.actionMapType);
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        // Four map types are offered, and item 1, Satellite, maps to Google's satellite type.
        assertEquals(4, types.getListView().getAdapter().getCount());
        assertEquals("Satellite", types.getListView().getAdapter().getItem(1));
        shadowOf(types).clickOnItem(1);
        AppRun.idleFor(100);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, atlas.map.mapType);
        AppRun.click(atlas.actionMapType);
        // Item 2 is a Leaflet type. The Google base map is switched off and the road tiles come
        // from the tile overlay.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AppRun.idleFor(100);
        assertEquals(GoogleMap.MAP_TYPE_NONE, atlas.map.mapType);
        assertEquals(TileProviders.TP_LEAFLET_ROADS, atlas.tileOverlay.tileProvider);

        // Each toggle flips its overlay's visibility: course for the course overlay, tracks for
        // the track overlay. Both start visible.
        AppRun.click(atlas.actionToggleCourse);
        assertFalse(atlas.otherOverlay.isVisible());
        AppRun.click(atlas.actionToggleCourse);
        assertTrue(atlas.otherOverlay.isVisible());

        assertTrue(atlas.trackOverlay.isVisible());
        AppRun.click(atlas.actionToggleTracks);
        assertFalse(atlas.trackOverlay.isVisible());
        AppRun.click(atlas.actionToggleTracks);
        assertTrue(atlas.trackOverlay.isVisible());

        AppRun.click(atlas.actionWhereIam);
        // Without the permission, the button asks for fine location and leaves my-location off.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(atlas.getActivity()).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(atlas.map.myLocationEnabled);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is fed back through onRequestPermissionsResult, as the system would after the
        // user accepts. Only then is my-location turned on.
        atlas.getActivity().onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(atlas.map.myLocationEnabled);
    }

    @Test
    public void tappingATeamSelectsItAndItsCalloutOpensDetails() {
        AtlasContainer2 container = loaded("1");
        Atlas2 atlas = AppRun.map(container);
        Marker marker = marker(atlas, 102);

        // Tapping a marker centres the camera on the team, opens its callout with name and status,
        // and draws one track line through every fix of that team.
        atlas.map.onMarkerClickListener.onMarkerClick(marker);
        assertEquals(team(102).currentPosition.position, atlas.map.camera.target);
        assertEquals(marker, atlas.map.infoWindowMarker);
        assertEquals("Cap Vert", ((TextView) atlas.map.infoWindow.findViewById(R.id.Name)).getText().toString());
        assertEquals("B. Marin", ((TextView) atlas.map.infoWindow.findViewById(R.id.Status)).getText().toString());
        assertEquals(1, atlas.map.polylines.size());
        assertEquals(team(102).Positions.size(), atlas.map.polylines.get(0).points.size());

        // A tap on the empty map clears the selection and its track.
        atlas.map.onMapClickListener.onMapClick(new LatLng(0, 0));
        assertNull(atlas.selectedTeam);
        assertEquals(0, atlas.map.polylines.size());

        // Tapping the callout opens TeamDetails, passing the team id as TEAM_OBJECT_EXTRA.
        atlas.map.onInfoWindowClickListener.onInfoWindowClick(marker);
        Intent details = shadowOf(container).getNextStartedActivity();
        assertEquals(TeamDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(102, details.getIntExtra("TEAM_OBJECT_EXTRA", 0));
    }

    @Test
    public void advertShowsFirstThenTheRelatedRacesSheetSwitchesRace() {
        // The viewer is built from the intent Home started when the folder was tapped.
        ActivityController<AtlasContainer2> controller = Robolectric.buildActivity(AtlasContainer2.class,
                startedBy(openFolder()));
        AtlasContainer2 container = controller.setup().get();
        // The test waits for the viewer to start another activity, which is the advert.
        assertTrue(AppRun.idleUntil(() -> shadowOf(container).peekNextStartedActivity() != null, 15000));
        Atlas2 atlas = AppRun.map(container);
        assertEquals(View.VISIBLE, atlas.actionRelatedRaces.getVisibility());

        Intent advert = shadowOf(container).getNextStartedActivity();
        assertEquals(Sponsorship.class.getName(), advert.getComponent().getClassName());
        Sponsorship sponsorship = Robolectric.buildActivity(Sponsorship.class, advert).setup().get();
        WebView page = sponsorship.findViewById(R.id.sponsorship);
        assertEquals("https://app.tracker.example/advert/coastalseries", shadowOf(page).getLastLoadedUrl());
        // Back is ignored while the advert page has not finished loading.
        sponsorship.onBackPressed();
        assertFalse(sponsorship.isFinishing());
        // a device's WebView tells its client when the page has loaded
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        // After the page finishes, the advert closes by itself within a few seconds and its
        // countdown text is empty.
        AppRun.idleFor(500);
        assertTrue(AppRun.idleUntil(sponsorship::isFinishing, 5000));
        assertEquals("", ((TextView) sponsorship.findViewById(R.id.countdown)).getText().toString());

        // Pausing and resuming the viewer after the advert brings up the related races sheet,
        // which lists the legs.
        controller.pause().resume();
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Coastal Series Leg 1", sheet.getListView().getAdapter().getItem(0));
        // Choosing the second leg closes this viewer, switches the session to coastalleg2 with
        // both related races kept, and starts a new AtlasContainer2.
        shadowOf(sheet).clickOnItem(1);
        AppRun.idleFor(100);
        assertTrue(container.isFinishing());
        assertEquals("coastalleg2", ybRaceSession.getSession().name);
        assertEquals(2, ybRaceSession.getSession().relatedRaces.size());
        assertEquals(AtlasContainer2.class.getName(), shadowOf(container).getNextStartedActivity().getComponent().getClassName());
    }

    private static Intent startedBy(Home home) {
        // Returns the next activity the application was asked to start. It is called with
        // openFolder() so that the tap has already happened.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Taps the race folder in My Races, which starts its viewer. */
    private Home openFolder() {
        // User 5's My Races list holds the folder, and its first row is tapped.
        Home home = AppRun.startHomeAs(server.newUser("5"));
        android.widget.ListView list = AppRun.myRaces(home).findViewById(R.id.MyRaces);
        list.performItemClick(list.getChildAt(0), 0, 0);
        return home;
    }

    @Test
    public void refreshBringsBackTheLivePositions() {
        AtlasContainer2 container = loaded("1");
        Atlas2 atlas = AppRun.map(container);
        // Scrubbing to 600 seconds after START moves the markers off their live fixes.
        scrubTo(atlas, 600);
        Team lead = team(101);
        assertEquals(lead.Positions.get(lead.getIndexForTime(START + 600)).position, marker(atlas, 101).position);

        TextView refresh = container.findViewById(R.id.RightButton);
        assertEquals("Refresh", refresh.getText().toString());
        // isManualRefresh stays set until the reload is done. After that, the scrubber and the
        // markers are back at the newest fix.
        AppRun.click(refresh);
        assertTrue(AppRun.idleUntil(() -> !atlas.isManualRefresh, 10000));
        assertEquals(atlas.scrubber.getMax(), atlas.scrubber.getProgress());
        assertEquals(lead.Positions.get(lead.Positions.size() - 1).position, marker(atlas, 101).position);
    }

    @Test
    public void tilesShowTheSessionsTracksCourseAndMapTypes() {
        Atlas2 atlas = AppRun.map(loaded("1"));
        // zoom 8 tile holding the island
        int x = 127, y = 86, zoom = 8;

        // Track and course tiles are drawn from the loaded session's data.
        Tile tracks = atlas.trackDrawer.getTile(x, y, zoom);
        assertTrue(AppRun.drawsSomething(tracks));
        Tile course = atlas.otherDrawer.getTile(x, y, zoom);
        assertTrue(AppRun.drawsSomething(course));

        Tile roads = TileProviders.TP_LEAFLET_ROADS.getTile(x, y, zoom);
        // Leaflet road tiles come back 512 pixels wide, double the plain 256, and decode as
        // images.
        assertEquals(512, roads.width);
        assertNotNull(BitmapFactory.decodeByteArray(roads.data, 0, roads.data.length));
        // providerForType maps a map type to its provider, and topographic tiles draw too.
        assertTrue(AppRun.drawsSomething(TileProviders.providerForType(com.evmelio.model.ybMapType.LEAFLET_TOPOGRAPHIC).getTile(x, y, zoom)));

        // children that fail to download leave the plain tile of the zoom asked for
        TileProviders.HdTileProvider failing = new TileProviders.HdTileProvider() {
            @Override
            public String getTileUrl(int tx, int ty, int z) {
                // Only the zoom asked for gets a working address. The children at other zooms
                // point at port 1, which the test relies on failing, so getTile returns the plain
                // 256-pixel tile.
                return z == zoom ? "https://tiles1.tracker.example/x=" + tx : "https://tiles1.tracker.example:1/" + z;
            }
        };
        assertEquals(256, failing.getTile(x, y, zoom).width);
    }
}
