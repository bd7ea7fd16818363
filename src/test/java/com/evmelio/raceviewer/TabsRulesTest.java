/*
 * Builds wind pages byte by byte with the area helper, passes them to GribRequest.parse and checks
 * the resulting GribData. The checks cover grid snapping, half-cell bounds, the choice of slot by
 * time, and the hiding of coarse points that lie under finer grids. Other tests drive GribManager
 * against the local RaceServer, draw a wind arrow, format leaderboard and position values for each
 * map unit, and parse social JSON. Every test gets a new ybRaceSession, because the formatters and
 * the manager read their units and race settings from that shared singleton. tearDown stops the
 * static RaceServer whether or not the test started it.
 */
package com.evmelio.raceviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.evmelio.model.GribArea;
import com.evmelio.model.GribData;
import com.evmelio.model.GribManager;
import com.evmelio.model.GribRecord;
import com.evmelio.model.GribSlot;
import com.evmelio.model.Position;
import com.evmelio.model.ybLeaderboardItem;
import com.evmelio.model.ybMapUnit;
import com.evmelio.model.ybRaceSession;
import com.evmelio.model.ybSocial;
import com.evmelio.parser.GribRequest;
import com.evmelio.parser.YbSocialParser;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import raceserver.RaceServer;

/** The rules the race tabs rest on: wind decoding and caching, unit formatting, social items. */
@RunWith(RobolectricTestRunner.class)
public class TabsRulesTest {

    /**
     * Race start in epoch milliseconds. Page offsets are seconds added to it, so an offset of 3600
     * gives START + 3,600,000.
     */
    private static final long START = 1683453600000L;
    private ybRaceSession session;

    @Before
    public void setUp() {
        // Clearing the private singleton field makes getSession build a new session, so units,
        // density and race settings from one test do not reach the next.
        ReflectionHelpers.setStaticField(ybRaceSession.class, "mInstance", null);
        session = ybRaceSession.getSession();
    }

    @After
    public void tearDown() {
        RaceServer.stop();
    }

    /** One area with one page: rows x perRow points, each (direction byte, speed byte). */
    private static ByteBuffer area(ByteBuffer b, int id, int offset, double lat, double lng, int spacing, int perRow, int points) {
        // Header fields in the order parse reads them: id, a byte 1 for the single page, the page
        // offset in seconds, latitude and longitude in hundred-thousandths of a degree, spacing in
        // hundredths of a degree (100 gives 1.0, 25 gives 0.25), points per row, and the point
        // count.
        b.putInt(id).put((byte) 1).putInt(offset).putInt((int) Math.round(lat * 1e5)).putInt((int) Math.round(lng * 1e5))
                .put((byte) spacing).putShort((short) perRow).putInt(points);
        for (int i = 0; i < points; i++) {
            // Direction bytes count up from 100 so that each point can be told apart. The tests
            // expect byte 105 to read as 210 degrees and speed byte 30 to read as 9.0.
            b.put((byte) (100 + i)).put((byte) 30);
        }
        return b;
    }

    @Test
    public void gribPagesDecodeIntoSnappedGridsWithHalfCellBounds() {
        // The leading byte is the number of areas that follow.
        ByteBuffer b = ByteBuffer.allocate(200).put((byte) 2);
        // Coarse area one degree apart, three points per row and six points, so two rows. Its page
        // is one hour after START.
        area(b, 1, 3600, 50.04, -2.06, 100, 3, 6);
        area(b, 2, 0, 50.5, -1.6, 25, 2, 4);
        // Only the bytes written so far are passed, not the whole 200-byte buffer, so the unused
        // zero tail is never read as data.
        GribData data = GribRequest.parse(Arrays.copyOf(b.array(), b.position()), START, true);

        assertEquals(2, data.getAreas().size());
        // finer spacing sorts first
        GribSlot fine = (GribSlot) ((GribArea) data.getAreas().first()).getSlots().get(0);
        GribSlot coarse = (GribSlot) ((GribArea) data.getAreas().last()).getSlots().get(0);
        assertEquals(0.25, fine.space, 1e-9);
        assertEquals(START + 3600 * 1000L, coarse.at);
        // 50.04 and -2.06 snap to 50.0 and -2.1, the origin of the grid.
        assertEquals(50.0, coarse.lat, 1e-9);
        assertEquals(-2.1, coarse.lon, 1e-9);
        // Bounds reach half a cell (0.5 degrees) past the outer points. Rows at 50 and 51 give
        // 49.5 to 51.5, and columns at -2.1, -1.1 and -0.1 give an east edge of 0.4.
        assertEquals(49.5, coarse.bounds.southwest.latitude, 1e-9);
        assertEquals(51.5, coarse.bounds.northeast.latitude, 1e-9);
        assertEquals(0.4, coarse.bounds.northeast.longitude, 1e-9);
        // Index 5 is row 1, column 2: latitude 50 + 1, longitude -2.1 + 2.
        GribRecord last = (GribRecord) coarse.points.get(5);
        assertEquals(51.0, last.position.latitude, 1e-9);
        assertEquals(-0.1, last.position.longitude, 1e-9);
        assertEquals(210.0, last.dir, 1e-9);
        assertEquals(9.0, last.speed, 1e-6);
    }

    @Test(expected = IllegalArgumentException.class)
    public void gribPageClaimingMorePointsThanItHoldsIsRefused() {
        ByteBuffer b = ByteBuffer.allocate(64).put((byte) 1);
        // The page claims 50 points but no point bytes follow, so parse must throw rather than
        // read past the end.
        b.putInt(1).put((byte) 1).putInt(0).putInt(0).putInt(0).put((byte) 100).putShort((short) 2).putInt(50);
        GribRequest.parse(Arrays.copyOf(b.array(), b.position()), START, false);
    }

    @Test
    public void gribSlotsAreTheNearestWithinTwelveHoursAndFinerAreasHideCoarseOnes() {
        ByteBuffer b = ByteBuffer.allocate(200).put((byte) 2);
        // A coarse 3 by 3 grid at 50,-2 one degree apart, and a fine 2 by 2 grid a quarter degree
        // apart at 50.8,-1.2. Both pages are at START.
        area(b, 1, 0, 50.0, -2.0, 100, 3, 9);
        area(b, 2, 0, 50.8, -1.2, 25, 2, 4);
        GribData data = GribRequest.parse(Arrays.copyOf(b.array(), b.position()), START, true);
        ByteBuffer later = ByteBuffer.allocate(100).put((byte) 1);
        area(later, 1, 6 * 3600, 50.0, -2.0, 100, 3, 9);
        // merge adds a second coarse page six hours later, so the coarse area now holds slots at 0
        // h and 6 h.
        data.merge(GribRequest.parse(Arrays.copyOf(later.array(), later.position()), START, true));

        // At one hour there is one slot per area: the fine page and the coarse 0 h page.
        assertEquals(2, data.slotsAt(START + 3600 * 1000L).size());
        List slots = data.slotsAt(START + 5 * 3600 * 1000L);
        // At five hours the nearer coarse page is the 6 h one, one hour away rather than five.
        // Index 1 is the coarse area because finer areas sort first.
        assertEquals(START + 6 * 3600 * 1000L, ((GribSlot) slots.get(1)).at);
        // At 30 hours the nearest page is 24 hours away, past the twelve-hour reach, so no slot is
        // returned. A month out gives none either.
        assertTrue(data.slotsAt(START + 30 * 3600 * 1000L).isEmpty());
        assertTrue(data.slotsAt(START + 30 * 24 * 3600 * 1000L).isEmpty());

        // The four values give the race's wind area: latitudes 51.2 to 49.8 and longitudes -0.8 to
        // -2.2.
        data.checkOverlappingAreas(51.2, 49.8, -0.8, -2.2);
        GribSlot coarse = (GribSlot) ((GribArea) data.getAreas().last()).getSlots().get(0);
        // the coarse grid's point at 51,-1 lies under the fine grid, 52,0 outside the race's wind
        // area, and 50,-2 clear of both
        assertFalse(((GribRecord) coarse.points.get(4)).visible);
        assertFalse(((GribRecord) coarse.points.get(8)).visible);
        assertTrue(((GribRecord) coarse.points.get(0)).visible);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void windArrowsFitTheirBitmapOnDenseScreens() {
        session.screenDensity = 4f;
        Bitmap arrow = IconFactory.arrowForWind(0.5f);
        // the arrow's base lies just above the bottom margin
        assertTrue(Color.alpha(arrow.getPixel(arrow.getWidth() / 2, arrow.getHeight() - 7)) > 0);
    }

    @Test
    public void gribManagerServesLoadedTimesWithoutAskingAgain() throws Exception {
        // The manager fetches wind for this race from the local RaceServer. session.start holds
        // START in seconds.
        RaceServer.start();
        session.setRace("roundisland", "https://tracker.example");
        session.start = (int) (START / 1000);
        long[] loaded = new long[1];
        // The delegate stores the time of the last load, or -1 on error. A value of 0 means
        // nothing has arrived yet.
        GribManager.GribManagerDelegate delegate = new GribManager.GribManagerDelegate() {
            public void gribDidLoad(long at) {
                loaded[0] = at;
            }

            public void gribDidError() {
                loaded[0] = -1;
            }
        };
        GribManager manager = new GribManager().setDelegate(delegate);

        manager.loadAt(START + 1000);
        // The first load goes over the network, so the test idles for up to ten seconds waiting
        // for the callback.
        assertTrue(AppRun.idleUntil(() -> loaded[0] != 0, 10000));
        assertEquals(START + 1000, loaded[0]);
        // slotsAt answers from the data just loaded, giving two slots at START.
        assertEquals(2, manager.slotsAt(START).size());

        // With the server stopped, a time the loaded data already covers is answered from that
        // data. The callback arrives at once, with no idling.
        RaceServer.stop();
        manager.loadAt(START + 2000);
        assertEquals(START + 2000, loaded[0]);
        // Forty hours on lies past the twelve-hour reach of the loaded slots, so a new request is
        // made. With no server it ends in gribDidError.
        manager.loadAt(START + 40 * 3600 * 1000L);
        assertTrue(AppRun.idleUntil(() -> loaded[0] == -1, 10000));
    }

    @Test
    public void distancesAndSpeedsFollowTheRaceUnit() {
        ybLeaderboardItem item = new ybLeaderboardItem();
        // The raw values are traced below: 12345 / 1852 = 6.67, which rounds to 7 NM, and 18.52 /
        // 1.852 = 10.0 knots.
        item.dtf = 12345;
        item.vmgS = 18.52f;
        session.mapUnit = ybMapUnit.MU_NAUTICAL;
        // A team that has not started shows a dash for its distance to finish.
        assertEquals("-", item.getFormattedDtf());
        item.started = true;
        // a device whose locale writes decimal commas
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        // The strings keep a decimal point under the German default locale, so the formatting does
        // not follow the device locale.
        assertEquals("7 NM", item.getFormattedDtf());
        assertEquals("10.0 knots", item.getFormattedVmgS());
        // vmgR was never set, so it shows a dash.
        assertEquals("-", item.getFormattedVmgR());
        session.mapUnit = ybMapUnit.MU_METRIC;
        // Metric: 12345 / 1000 rounds to 12.
        assertEquals("12 M", item.getFormattedDtf());
        session.mapUnit = ybMapUnit.MU_STATUTE;
        // Statute: 12345 / 1609.344 = 7.67, which rounds to 8. On the next line, 18.52 / 1.609344
        // = 11.51, which shows as 11.5 mph.
        assertEquals("8 M", item.getFormattedDtf());
        assertEquals("11.5 mph", item.getFormattedVmgS());
        Locale.setDefault(before);
        item.finished = true;
        // Once finished, the word replaces the distance.
        assertEquals("Finished", item.getFormattedDtf());

        // The third argument, 1852, is the distance formatted below, and the short 7 is the
        // altitude.
        Position south = new Position(-33.5, 5.25, 1852, 0, (short) 7, 0);
        // Degrees, then decimal minutes, then a hemisphere letter. 0.5 degree is 30.00 minutes.
        // Longitude degrees are padded to three digits, and 0.25 degree is 15.00 minutes.
        assertEquals("33° 30.00 S", south.getFormattedLatitude());
        assertEquals("005° 15.00 E", south.getFormattedLongitude());
        // The unit is still statute from above: 1852 / 1609.344 = 1.15, shown as 1.2 M. In
        // nautical miles the same distance is exactly 1.0 NM.
        assertEquals("1.2 M", south.getFormattedDistance());
        session.mapUnit = ybMapUnit.MU_NAUTICAL;
        assertEquals("1.0 NM", south.getFormattedDistance());
        session.mapUnit = null;
        // With no unit set, the distance shows a dash, while the altitude is still formatted.
        assertEquals("-", south.getFormattedDistance());
        assertEquals("7 M", south.getFormattedAltitude());
    }

    @Test
    public void socialItemsTakeTheBiggerPictureAndTheFirstLink() throws Exception {
        YbSocialParser parser = new YbSocialParser();
        // org.json accepts the unquoted keys and single-quoted strings. There are four items: a
        // complete one, one with an empty image and no links, one with no user, and one with no
        // entities.
        parser.process(new JSONArray("[{created_at:'d1',text:'one',user:{name:'A',profile_image_url:'https://x/p_normal.png'},"
                + "entities:{urls:[{url:'https://x/1'},{url:'https://x/2'}]}},"
                + "{created_at:'d2',text:'two',user:{name:'B',profile_image_url:''},entities:{urls:[]}},"
                + "{created_at:'d3',text:'broken'},"
                + "{created_at:'d4',text:'never read',user:{name:'C',profile_image_url:''}}]"));

        // Only the first two items become ybSocial entries. The item without a user and the one
        // after it are not kept.
        assertEquals(2, parser.mData.size());
        ybSocial first = (ybSocial) parser.mData.get(0);
        // The _normal suffix of the profile image is replaced with _bigger.
        assertEquals("https://x/p_bigger.png", first.Image);
        // Of the two links, the first is taken.
        assertEquals("https://x/1", first.Link);
        assertEquals("A", first.Sender);
        // An empty url list leaves Link null.
        assertNull(((ybSocial) parser.mData.get(1)).Link);
    }
}
