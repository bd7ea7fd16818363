/*
 * Feeds hand-built binary position payloads to BinaryPositionParser, setup JSON to JsonRaceSetup
 * and leaderboard JSON to LeaderboardParser, then checks what lands in the shared ybRaceSession
 * and its Team and Tag objects. The remaining tests set session fields directly and check the
 * session's own rules: lap colours, which teams are in scope and shown, fix lookup by time, and
 * grid intersection. setUp clears the singleton so that every test starts with no teams, tags or
 * laps. The team helper must run before parsing, since parsers match records against
 * session.allTeams by id.
 */
package com.evmelio.raceviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.evmelio.model.GribSlot;
import com.evmelio.model.LapRecord;
import com.evmelio.model.Position;
import com.evmelio.model.Tag;
import com.evmelio.model.Team;
import com.evmelio.model.ybLeaderboardItem;
import com.evmelio.model.ybMapType;
import com.evmelio.model.ybRaceSession;
import com.evmelio.model.ybRaceStatus;
import com.evmelio.model.ybTeamDisplay;
import com.evmelio.parser.BinaryPositionParser;
import com.evmelio.parser.JsonRaceSetup;
import com.evmelio.parser.LeaderboardParser;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** The rules the legacy viewer rests on: position and setup parsing, leaderboard order, the session's team and lap rules. */
@RunWith(RobolectricTestRunner.class)
public class ViewerRulesTest {

    /**
     * Race start in epoch seconds. Position records carry their times as offsets from it.
     */
    private static final int START = 1683453600;
    private ybRaceSession session;

    @Before
    public void setUp() {
        // A new singleton per test keeps teams, tags, laps and settings from passing between
        // tests.
        ReflectionHelpers.setStaticField(ybRaceSession.class, "mInstance", null);
        session = ybRaceSession.getSession();
    }

    /**
     * Adds a racing team to allTeams, where the parsers look teams up by id.
     */
    private Team team(int id) {
        Team team = new Team();
        team.teamId = id;
        team.name = "T" + id;
        team.iconType = "MONO_M";
        team.status = ybRaceStatus.RS_RACING;
        session.allTeams.add(team);
        return team;
    }

    @Test
    public void positionsReadAbsoluteAndDeltaRecordsNewestFirst() {
        Team team = team(7);
        ByteBuffer b = ByteBuffer.allocate(64);
        // Header: flags 0x0f and the base time, then one team block with team id 7 and two
        // records.
        b.put((byte) 0x0f).putInt(START).putShort((short) 7).putShort((short) 2);
        // absolute: time, lat, lon, speed, heading, heel, G value
        b.putInt(100).putInt(5000000).putInt(-100000).putShort((short) 12).putInt(5000).put((byte) 1).putInt((int) (0.5 * 2.1e9));
        // delta, 60 s earlier
        b.putShort((short) (0x8000 | 60)).putShort((short) 100).putShort((short) -200).putShort((short) 11).putShort((short) -300).put((byte) 2).putShort((short) (-0.01 * 3.2e6));

        // The payload lists the newest record first, but the team's lists end up oldest first.
        assertTrue(BinaryPositionParser.process(Arrays.copyOf(b.array(), b.position())));
        assertEquals(Arrays.asList(START + 40, START + 100), team.Time);
        Position older = team.Positions.get(0);
        Position newer = team.Positions.get(1);
        assertEquals(50.0, newer.position.latitude, 1e-4);
        assertEquals(5000f, newer.dtf, 0f);
        assertEquals(1, newer.lap);
        assertEquals(12, newer.altitude);
        assertEquals(0.5f, newer.progress, 1e-4f);
        assertEquals(50.001, older.position.latitude, 1e-4);
        assertEquals(-1.002, older.position.longitude, 1e-4);
        assertEquals(4700f, older.dtf, 0f);
        assertEquals(2, older.lap);
        assertEquals(11, older.altitude);
        assertEquals(0.49f, older.progress, 1e-3f);
    }

    @Test
    public void positionFlagsDecideTheRecordLayout() {
        Team heelOnly = team(1);
        Team bare = team(2);
        ByteBuffer b = ByteBuffer.allocate(64);
        // With flags 0x04 alone, each record is time, latitude, longitude and one byte, which is
        // read as the lap. The distance stays 0.
        b.put((byte) 0x04).putInt(START);
        b.putShort((short) 1).putShort((short) 1).putInt(10).putInt(100000).putInt(200000).put((byte) 3);
        // an unknown team's fixes are read past, then dropped
        b.putShort((short) 9).putShort((short) 1).putInt(10).putInt(0).putInt(0).put((byte) 0);
        // 300000 is 3.0 degrees, at 20 seconds after START.
        b.putShort((short) 2).putShort((short) 1).putInt(20).putInt(300000).putInt(400000).put((byte) 0);

        assertTrue(BinaryPositionParser.process(Arrays.copyOf(b.array(), b.position())));
        assertEquals(3, heelOnly.Positions.get(0).lap);
        assertEquals(0f, heelOnly.Positions.get(0).dtf, 0f);
        assertEquals(3.0, bare.Positions.get(0).position.latitude, 1e-4);
        assertEquals(START + 20, (int) bare.Time.get(0));
    }

    @Test
    public void positionsOutsideTheTimeWindowAreRefusedAndRepeatedTimesKeepTheFirst() {
        Team team = team(3);
        // Two base times, one on each side of the accepted window, which START falls inside. Each
        // payload is refused and process returns false.
        for (int start : new int[]{1320000000, 1720000001}) {
            ByteBuffer b = ByteBuffer.allocate(32);
            b.put((byte) 0).putInt(start).putShort((short) 3).putShort((short) 1).putInt(0).putInt(0).putInt(0);
            assertFalse(BinaryPositionParser.process(b.array()));
        }
        // Nothing from a refused payload reaches the team.
        assertTrue(team.Time.isEmpty());

        ByteBuffer b = ByteBuffer.allocate(64);
        b.put((byte) 0).putInt(START).putShort((short) 3).putShort((short) 2);
        // Two records share offset 50, with latitudes 1.0 and 2.0. Only the first is kept.
        b.putInt(50).putInt(100000).putInt(0);
        b.putInt(50).putInt(200000).putInt(0);
        assertTrue(BinaryPositionParser.process(Arrays.copyOf(b.array(), b.position())));
        assertEquals(1, team.Time.size());
        assertEquals(1.0, team.Positions.get(0).position.latitude, 1e-4);
    }

    private boolean setup(String json) throws Exception {
        JsonRaceSetup setup = new JsonRaceSetup();
        // The parser's session field is replaced with the test's fresh session, so the results can
        // be read from it.
        ReflectionHelpers.setField(setup, "session", session);
        return setup.process(new JSONObject(json));
    }

    @Test
    public void setupGroupsTeamsByTheirVisibleTags() throws Exception {
        // Tags with show 1 and 2 are kept, and tag 3 with show 0 is hidden and dropped. lb marks a
        // tag that has a leaderboard.
        setup("{tags:[{id:1,name:'A',show:1,lb:true},{id:2,name:'B',show:2},{id:3,name:'Hidden',show:0,lb:true}],"
                + "teams:[{id:10,name:'zed',type:'MONO_M',tags:[1,3],colour:'FF0000',markerText:'1'},"
                + "{id:11,name:'Alpha',type:'LAP_GENERIC_M',tags:[1,2]}]}");

        // Tags 1 and 2 remain. Of the two tags with lb only tag 1 is visible, so there is one
        // leaderboard tag.
        assertEquals(2, session.tags.size());
        assertEquals(1, session.tagsWithLeaderboard.size());
        Tag a = session.getTagWithId(1);
        // sorted by name, case-sensitive
        assertEquals("Alpha", ((Team) a.Teams.get(0)).name);
        assertEquals("zed", ((Team) a.Teams.get(1)).name);
        // Tag 2 holds only Alpha, because tag 3, which zed also carried, was dropped.
        assertEquals(1, session.getTagWithId(2).Teams.size());
        assertNull(session.getTagWithId(3));
        // only teams that are not lap-coded get their icon now
        assertTrue(session.getTeamWithId(10).icon != null);
        assertNull(session.getTeamWithId(11).icon);
    }

    @Test
    public void setupWithoutTagsMakesThePlaceholderGroup() throws Exception {
        // With no tags, a single placeholder tag is made and shown checked. It gets one of the two
        // teams while allTeams holds both. A null showNumericLabels, an empty start and a non-date
        // finishedAt are all tolerated.
        assertTrue(setup("{showNumericLabels:null,tags:[],teams:[{id:10,name:'A',type:'MONO_M',tags:[],colour:'FF0000',markerText:'1'},"
                + "{id:11,name:'B',type:'MONO_M',colour:'00FF00',markerText:'2',start:'',finishedAt:'soon'}]}"));

        assertEquals(1, session.tags.size());
        assertEquals(ybTeamDisplay.TD_SHOW_CHECKED, session.tags.get(0).show);
        assertEquals(1, session.tags.get(0).Teams.size());
        assertEquals(2, session.allTeams.size());
        // An empty start string leaves startedAt at 0.
        assertEquals(0, session.getTeamWithId(11).startedAt);
        // a setup that cannot be read is not a success
        assertFalse(setup("{tags:'none'}"));
    }

    @Test
    public void setupMapTypesFallBackAndSpecialMeansLeafletSatellite() throws Exception {
        // NOPE is no known map type, so the default falls back to the Google type in
        // mapTypeGoogle, HYBRID here. Unknown entries in mapTypes are dropped and the rest keep
        // their order.
        setup("{defaultMapType:'NOPE',mapTypeGoogle:'HYBRID',mapTypes:['GOOGLE_ROADMAP','NOPE','LEAFLET_GREYSCALE']}");
        assertEquals(ybMapType.GOOGLE_HYBRID, session.mapType);
        assertEquals(Arrays.asList(ybMapType.GOOGLE_ROADMAP, ybMapType.LEAFLET_GREYSCALE), session.mapTypes);

        // SPECIAL as the Google type means Leaflet satellite, and it wins even over a valid
        // GOOGLE_ROADMAP default.
        setup("{defaultMapType:'GOOGLE_ROADMAP',mapTypeGoogle:'SPECIAL'}");
        assertEquals(ybMapType.LEAFLET_SATELLITE, session.mapType);
    }

    @Test
    public void setupLapsAndCourseBounds() throws Exception {
        // max 2 gives four lap records, among them lap 2 and -1, named Finished. Bounds that are
        // all null leave courseBounds off.
        setup("{lapz:{laps:true,max:2},courseBounds:{north:null,south:null,east:null,west:null}}");
        assertEquals(4, session.laps.size());
        assertEquals("Lap 2", ((LapRecord) session.lapsMap.get(2)).name);
        assertEquals("Finished", ((LapRecord) session.lapsMap.get(-1)).name);
        assertFalse(session.courseBounds);
        // bounds with only some sides are not applied, and the settings after them are still read
        setup("{courseBounds:{north:51,south:null,east:-1,west:null},superLines:true}");
        assertFalse(session.courseBounds);
        assertTrue(session.superline);

        // All three setup calls write into the same session. With laps:false and max 3 the count
        // still reads 4. Four numeric bounds switch courseBounds on, with courseSouth 50.
        setup("{lapz:{laps:false,max:3},courseBounds:{north:51,south:50,east:-1,west:-2}}");
        assertEquals(4, session.laps.size());
        assertTrue(session.courseBounds);
        assertEquals(50.0, session.courseSouth, 0);
    }

    @Test
    public void leaderboardListsAreSortedByTheirOwnRank() throws Exception {
        // Only tag 1 is registered, so tag 9 from the JSON is skipped.
        Tag tag = new Tag();
        tag.tagId = 1;
        session.tags.add(tag);
        team(10);
        team(11);
        // Teams 10 and 11 exist, while 12 and 13 do not. Each list is sorted by its own rank:
        // rankS puts 11 first in LeaderboardStart, and rankR puts 10 first in LeaderboardRecent.
        new LeaderboardParser().processLeaderboardTags(new JSONObject("{tags:[{id:9,teams:[]},{id:1,teams:["
                + "{id:10,rankS:2,rankR:1,dtf:900},{id:11,rankS:1,rankR:2,dtf:500},{id:12,rankS:3,rankR:3},{id:13,rankS:4}]}]}"));

        assertEquals(11, (int) ((ybLeaderboardItem) tag.LeaderboardStart.get(0)).team.teamId);
        assertEquals(10, (int) ((ybLeaderboardItem) tag.LeaderboardRecent.get(0)).team.teamId);
        // an unknown team keeps its place with no team
        assertNull(((ybLeaderboardItem) tag.LeaderboardStart.get(2)).team);
        // an item without a recent rank goes last
        assertNull(((ybLeaderboardItem) tag.LeaderboardRecent.get(3)).rankR);
    }

    @Test
    public void lapColoursFollowStatusAndLap() {
        // Five colours, in order. The assertions fix which entry each case takes.
        for (int c : new int[]{Color.RED, Color.GREEN, Color.BLUE, Color.CYAN, Color.MAGENTA}) {
            session.lapColours.add(c);
        }
        // Racing on lap 0 takes the first entry, -1 (the finished lap) the third, and lap 1 the
        // fourth. Lap 3 falls back to gray, and a retired team takes the second entry whatever its
        // lap.
        assertEquals(Color.RED, session.colourForLap(0, ybRaceStatus.RS_RACING));
        assertEquals(Color.BLUE, session.colourForLap(-1, ybRaceStatus.RS_RACING));
        assertEquals(Color.CYAN, session.colourForLap(1, ybRaceStatus.RS_RACING));
        assertEquals(Color.GRAY, session.colourForLap(3, ybRaceStatus.RS_RACING));
        assertEquals(Color.GREEN, session.colourForLap(2, ybRaceStatus.RS_RETIRED));
    }

    @Test
    public void teamsInScopeComeOnceFromCheckedTagsAndLapsCanHideThem() {
        Tag checked = new Tag();
        checked.show = ybTeamDisplay.TD_SHOW_CHECKED;
        Tag alsoChecked = new Tag();
        alsoChecked.show = ybTeamDisplay.TD_SHOW_CHECKED;
        Tag unchecked = new Tag();
        unchecked.show = ybTeamDisplay.TD_SHOW_UNCHECKED;
        Team a = team(1);
        Team b = team(2);
        Team retired = team(3);
        retired.status = ybRaceStatus.RS_RETIRED;
        Team hidden = team(4);
        checked.Teams.addAll(Arrays.asList(a, b, retired));
        alsoChecked.Teams.add(a);
        unchecked.Teams.add(hidden);
        session.tags.addAll(Arrays.asList(checked, alsoChecked, unchecked));

        // Teams come from checked tags in order of first appearance, each once. So a, listed
        // twice, appears once, and the unchecked tag's team is left out.
        session.setTeamsInScope();
        assertEquals(Arrays.asList(a, b, retired), session.teams);
        // omitRetired takes effect on the next setTeamsInScope call, which drops the retired team.
        session.omitRetired = true;
        session.setTeamsInScope();
        assertEquals(Arrays.asList(a, b), session.teams);
        // teams with no position yet tie on distance to finish
        assertEquals(0, Team.byDtf.compare(a, b));

        // The fourth argument is the lap: a is on lap 2 and b on lap 7.
        a.currentPosition = new Position(0, 0, 0, 2, (short) 0, 0);
        b.currentPosition = new Position(0, 0, 0, 7, (short) 0, 0);
        // Before any laps are recorded, every team is shown.
        assertTrue(session.shouldShowTeam(a));
        // Lap 2 is recorded as hidden and mapped by its number. Lap 7 has no entry, and the
        // retired team has no current position, so both stay shown.
        session.laps.add(new LapRecord("Lap 1", 1, true));
        session.laps.add(new LapRecord("Lap 2", 2, false));
        session.lapsMap.put(2, session.laps.get(1));
        assertFalse(session.shouldShowTeam(a));
        assertTrue(session.shouldShowTeam(b));
        assertTrue(session.shouldShowTeam(retired));
    }

    @Test
    public void indexForTimeTakesTheFirstFixAtOrAfterIt() {
        Team team = team(1);
        // With no fixes the index is 0.
        assertEquals(0, team.getIndexForTime(5));
        team.Time.addAll(Arrays.asList(10, 20, 30));
        // An exact match returns its own index, 25 returns the next fix at 30, a time before every
        // fix returns 0, and a time after every fix returns the last index, 2.
        assertEquals(1, team.getIndexForTime(20));
        assertEquals(2, team.getIndexForTime(25));
        assertEquals(0, team.getIndexForTime(1));
        assertEquals(2, team.getIndexForTime(99));
    }

    @Test
    public void gridsIntersectOnlyWhereTheyOverlap() {
        LatLngBounds a = new LatLngBounds(new LatLng(50, -2), new LatLng(51, -1));
        LatLngBounds b = new LatLngBounds(new LatLng(50.5, -1.5), new LatLng(52, 0));
        // The overlap takes the larger southwest corner and the smaller northeast corner: (50.5,
        // -1.5) to (51, -1).
        LatLngBounds both = GribSlot.intersect(a, b);
        assertEquals(new LatLng(50.5, -1.5), both.southwest);
        assertEquals(new LatLng(51, -1), both.northeast);
        // Bounds that only touch along latitude 51 give null, and so do bounds that lie apart in
        // longitude.
        assertNull(GribSlot.intersect(a, new LatLngBounds(new LatLng(51, -2), new LatLng(52, -1))));
        assertNull(GribSlot.intersect(a, new LatLngBounds(new LatLng(50, 1), new LatLng(51, 2))));
    }
}
