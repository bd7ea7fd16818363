/*
 * Reads a race-setup JSON object and copies its settings into the shared ybRaceSession: viewer
 * mode, map options, timing, tab visibility, laps, grib and course bounds, plus tag groups, teams,
 * course nodes and point-of-interest shapes. parseRaceSetup must run first, because it sets the
 * session field that process and every helper write into. Inside process, tags are parsed before
 * teams, since processTeams looks tags up by id and may fill the placeholder group that
 * processTags creates for an empty list. A JSONException on a top-level key ends process with
 * false and keeps earlier writes, while the helpers catch errors per element and skip only that
 * element.
 */
package com.evmelio.parser;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.evmelio.model.DefaultZoom;
import com.evmelio.model.LapRecord;
import com.evmelio.model.Poi;
import com.evmelio.model.Shape;
import com.evmelio.model.Tag;
import com.evmelio.model.Team;
import com.evmelio.model.ybMapType;
import com.evmelio.model.ybMapUnit;
import com.evmelio.model.ybPolygonType;
import com.evmelio.model.ybRaceSession;
import com.evmelio.model.ybRaceStatus;
import com.evmelio.model.ybRaceViewerMode;
import com.evmelio.model.ybTeamDisplay;
import com.evmelio.raceviewer.IconFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonRaceSetup extends JsonRequest {

    /**
     * Id given to the placeholder group that processTags creates when the tag array is empty;
     * processTeams checks the first session tag against it before putting untagged teams there.
     */
    private static final Integer DUMMY_TAG_ID = 123456789;
    /**
     * Null until parseRaceSetup assigns it. process and every helper write through this field, so
     * calling them before parseRaceSetup fails on the first session access.
     */
    ybRaceSession session;

    public void parseRaceSetup() {
        session = ybRaceSession.getSession();
        this.tag = "SETUP";
        // The setup endpoint sits under the race's base URL and asks for version 3 of the setup
        // format.
        String url = session.RaceURL + "/RaceSetupX?version=3";
        // The URL goes to the inherited processFromUrlWithRetries, whose code is in JsonRequest.
        this.processFromUrlWithRetries(url);

    }

    /**
     * Applies each recognised top-level key to the session in a fixed order; an absent or null key
     * leaves that session value as it was. The order matters in two places: showNumericLabels is
     * read before teams are parsed, because team icons are built from it, and tags come before
     * teams so that team-to-tag links can resolve.
     */
    @Override
    public Boolean process(JSONObject setupJSON) {
        try {


            // Only the seven strings below are matched, exactly and case-sensitively; any other
            // value leaves session.viewerMode unchanged.
            if (setupJSON.has("viewerMode") && setupJSON.get("viewerMode") != null) {
                String viewerMode = setupJSON.getString("viewerMode");
                if (viewerMode.equals("ROWING-OCEAN")) {
                    session.viewerMode = ybRaceViewerMode.VM_ROWING_OCEAN;
                }
                if (viewerMode.equals("YACHT-OFFSHORE")) {
                    session.viewerMode = ybRaceViewerMode.VM_YACHT_OFFSHORE;
                }
                if (viewerMode.equals("ADVENTURE")) {
                    session.viewerMode = ybRaceViewerMode.VM_ADVENTURE;
                }
                if (viewerMode.equals("CAR")) {
                    session.viewerMode = ybRaceViewerMode.VM_CAR;
                }
                if (viewerMode.equals("GENERIC")) {
                    session.viewerMode = ybRaceViewerMode.VM_GENERIC;
                }
                if (viewerMode.equals("AIR-BALLOON")) {
                    session.viewerMode = ybRaceViewerMode.VM_AIR_BALLOON;
                }
                if (viewerMode.equals("KOTH")) {
                    session.viewerMode = ybRaceViewerMode.VM_KOTH;
                }
            }

            // Must stay ahead of the teams block: processTeams passes session.showNumericLabels to
            // IconFactory when it builds each icon.
            if (setupJSON.has("showNumericLabels")) {
                if (!setupJSON.isNull("showNumericLabels")) {
                    Boolean show = setupJSON.getBoolean("showNumericLabels");
                    session.showNumericLabels = show;
                }
            }
            if (setupJSON.has("tags")) {
                JSONArray arr = setupJSON.getJSONArray("tags");
                this.processTags(arr);
            }

            // Teams are attached to tags as they are parsed, so the per-tag sort can only run
            // after processTeams has finished with the whole array.
            if (setupJSON.has("teams")) {
                JSONArray arr = setupJSON.getJSONArray("teams");
                this.processTeams(arr);
                for (Tag t : session.tags) {
                    // Sorting uses String.compareTo, which is case-sensitive, so "Zulu" (Z is 90)
                    // comes before "alpha" (a is 97).
                    Collections.sort(t.Teams, new Comparator<Team>() {
                        public int compare(Team a, Team b) {
                            return a.name.compareTo(b.name);
                        }
                    });

                }
            }


            if (setupJSON.has("course")) {
                JSONObject arr = setupJSON.getJSONObject("course");
                this.processCourse(arr);
            }

            if (setupJSON.has("poi")) {
                JSONObject arr = setupJSON.getJSONObject("poi");
                this.processPointsOfInterest(arr);
            }

            // The leaderboard object is handed whole to a separate LeaderboardParser, and its
            // return value is not checked.
            if (setupJSON.has("leaderboard")) {
                JSONObject arr = setupJSON.getJSONObject("leaderboard");
                LeaderboardParser parser = new LeaderboardParser();
                parser.process(arr);
            }

            if (setupJSON.has("hashtag")) {
                if (!setupJSON.isNull("hashtag")) {
                    String hashtag = setupJSON.getString("hashtag");
                    session.hashTag = hashtag;
                }
            }

            if (setupJSON.has("zoomArea")) {
                if (!setupJSON.isNull("zoomArea")) {
                    String zoom = setupJSON.getString("zoomArea");
                    // Only ALL_TRACKERS, RACE_AREA and LEAD_3_TRACKERS are recognised; other
                    // strings keep the existing default zoom.
                    if (zoom.equals("ALL_TRACKERS")) session.defaultZoom = DefaultZoom.DZ_ALL_TRACKERS;
                    if (zoom.equals("RACE_AREA"))
                        session.defaultZoom = DefaultZoom.DZ_RACE_AREA;
                    if (zoom.equals("LEAD_3_TRACKERS"))
                        session.defaultZoom = DefaultZoom.DZ_LEAD_3_TRACKERS;

                }
            }

            if (setupJSON.has("mapUnits")) {
                if (!setupJSON.isNull("mapUnits")) {
                    String mapUnits = setupJSON.getString("mapUnits");
                    // Unrecognised unit names leave session.mapUnit unchanged.
                    if (mapUnits.equals("NAUTICAL")) session.mapUnit = ybMapUnit.MU_NAUTICAL;
                    if (mapUnits.equals("METRIC")) session.mapUnit = ybMapUnit.MU_METRIC;
                    if (mapUnits.equals("STATUTE")) session.mapUnit = ybMapUnit.MU_STATUTE;

                }
            }

            if (setupJSON.has("start")) {
                if (!setupJSON.isNull("start")) {
                    int start = setupJSON.getInt("start");
                    session.start = start;
                }
            }

            if (setupJSON.has("stop")) {
                if (!setupJSON.isNull("stop")) {
                    int stop = setupJSON.getInt("stop");
                    session.stop = stop;

                }
            }

            if (setupJSON.has("loadingAdvertUrl")) {
                if (!setupJSON.isNull("loadingAdvertUrl")) {
                    String loadingAdvertUrl = setupJSON.getString("loadingAdvertUrl");
                    session.advertUrl = loadingAdvertUrl;
                }
            }

            if (setupJSON.has("loadingAdvertSeconds")) {
                if (!setupJSON.isNull("loadingAdvertSeconds")) {
                    int loadingAdvertSeconds = setupJSON.getInt("loadingAdvertSeconds");
                    session.advertDuration = loadingAdvertSeconds;

                }
            }


            // Resolution takes two steps. The full names known to mapTypeFromString are tried
            // first, and only when that returns UNKNOWN are the short mapTypeGoogle names used as
            // a fallback.
            if (setupJSON.has("defaultMapType")) {
                if (!setupJSON.isNull("defaultMapType")) {
                    String defaultMapType = setupJSON.getString("defaultMapType");
                    ybMapType mapType = mapTypeFromString(defaultMapType);
                    if (mapType != ybMapType.UNKNOWN) {
                        session.mapType = mapType;
                    } else if (setupJSON.has("mapTypeGoogle")) {
                        if (!setupJSON.isNull("mapTypeGoogle")) {
                            String mapTypeGoogle = setupJSON.getString("mapTypeGoogle");
                            if (mapTypeGoogle.equals("TERRAIN"))
                                session.mapType = ybMapType.GOOGLE_TERRAIN;
                            if (mapTypeGoogle.equals("SATELLITE"))
                                session.mapType = ybMapType.GOOGLE_SATELLITE;
                            if (mapTypeGoogle.equals("ROADMAP"))
                                session.mapType = ybMapType.GOOGLE_ROADMAP;
                            if (mapTypeGoogle.equals("HYBRID"))
                                session.mapType = ybMapType.GOOGLE_HYBRID;
                            if (mapTypeGoogle.equals("CUSTOM_CSS"))
                                session.mapType = ybMapType.GOOGLE_CUSTOM_CSS;
                            if (mapTypeGoogle.equals("SPECIAL"))
                                session.mapType = ybMapType.LEAFLET_SATELLITE;

                        }
                    }
                }
            }


            // Runs after the defaultMapType block, so SPECIAL always wins. For example,
            // defaultMapType GOOGLE_HYBRID together with mapTypeGoogle SPECIAL ends as
            // LEAFLET_SATELLITE.
            if (setupJSON.has("mapTypeGoogle")) {
                if (!setupJSON.isNull("mapTypeGoogle")) {
                    String mapTypeGoogle = setupJSON.getString("mapTypeGoogle");
                    if (mapTypeGoogle.equals("SPECIAL"))
                        session.mapType = ybMapType.LEAFLET_SATELLITE;

                }
            }


            if (setupJSON.has("mapCustomCss")) {
                if (!setupJSON.isNull("mapCustomCss")) {
                    String mapCustomCss = setupJSON.getString("mapCustomCss");
                    session.mapCustomStyle = mapCustomCss;
                }
            }

            // Each listed name goes through mapTypeFromString, and names that come back UNKNOWN
            // are skipped rather than added.
            if (setupJSON.has("mapTypes")) {
                if (!setupJSON.isNull("mapTypes")) {
                    JSONArray mapTypes = setupJSON.getJSONArray("mapTypes");
                    for (int i = 0; i < mapTypes.length(); i++) {
                        String mapType = mapTypes.getString(i);
                        ybMapType type = mapTypeFromString(mapType);
                        if (type != ybMapType.UNKNOWN) {
                            ybRaceSession.getSession().mapTypes.add(type);
                        }
                    }
                }
            }

            if (setupJSON.has("showEstimatedFinish")) {
                if (!setupJSON.isNull("showEstimatedFinish")) {
                    Boolean showEstimatedFinish = setupJSON.getBoolean("showEstimatedFinish");
                    session.showEstimatedFinish = showEstimatedFinish;

                }
            }

            if (setupJSON.has("title")) {
                if (!setupJSON.isNull("title")) {
                    String title = setupJSON.getString("title");
                    session.title = title;

                }
            }

            if (setupJSON.has("tz")) {
                if (!setupJSON.isNull("tz")) {
                    String tz = setupJSON.getString("tz");
                    session.tz = tz;

                }
            }

            if (setupJSON.has("tzOffset")) {
                if (!setupJSON.isNull("tzOffset")) {
                    int tzOffset = setupJSON.getInt("tzOffset");
                    session.tzOffset = tzOffset;

                }
            }

            // Only the exact value "hide" hides the tab; any other string, such as "show" or "",
            // sets it to shown. The same rule applies to the three tab keys that follow.
            if (setupJSON.has("tab_leaderboard")) {
                if (!setupJSON.isNull("tab_leaderboard")) {
                    String field = setupJSON.getString("tab_leaderboard");
                    if (field.equals("hide"))
                        session.showLeaderboard = Boolean.FALSE;
                    else
                        session.showLeaderboard = Boolean.TRUE;
                }
            }

            if (setupJSON.has("tab_teams")) {
                if (!setupJSON.isNull("tab_teams")) {
                    String field = setupJSON.getString("tab_teams");
                    if (field.equals("hide"))
                        session.showTeams = Boolean.FALSE;
                    else
                        session.showTeams = Boolean.TRUE;
                }
            }

            if (setupJSON.has("tab_social")) {
                if (!setupJSON.isNull("tab_social")) {
                    String field = setupJSON.getString("tab_social");
                    if (field.equals("hide"))
                        session.showSocial = Boolean.FALSE;
                    else
                        session.showSocial = Boolean.TRUE;
                }
            }

            if (setupJSON.has("tab_segments")) {
                if (!setupJSON.isNull("tab_segments")) {
                    String field = setupJSON.getString("tab_segments");
                    if (field.equals("hide"))
                        session.showSegments = Boolean.FALSE;
                    else
                        session.showSegments = Boolean.TRUE;
                }
            }

            // Inside lapz, "laps" and "max" are both required: if either is absent, getBoolean or
            // getInt throws and process returns false.
            if (setupJSON.has("lapz")) {
                if (!setupJSON.isNull("lapz")) {
                    JSONObject lapz = setupJSON.getJSONObject("lapz");
                    boolean laps = lapz.getBoolean("laps");
                    int max = lapz.getInt("max");
                    // With max 3, the list becomes Not Started (index 0), Lap 1, Lap 2, Lap 3,
                    // Finished (index -1): five records. With max 0 or less, only Not Started and
                    // Finished are built. When laps is false, the existing session laps are not
                    // touched.
                    if (laps) {
                        ArrayList<LapRecord> nlaps = Lists.newArrayList();
                        nlaps.add(new LapRecord("Not Started", 0, true));
                        for (int i = 1; i <= max; i++) {
                            String lapName = "Lap " + i;
                            nlaps.add(new LapRecord(lapName, i, true));
                        }
                        nlaps.add(new LapRecord("Finished", -1, true));

                        // The map is keyed by lapIndex so a lap can be found from its number, with
                        // 0 for not started and -1 for finished.
                        HashMap<Integer, LapRecord> lapsMap = Maps.newHashMap();
                        for (LapRecord r : nlaps) {
                            lapsMap.put(r.lapIndex, r);
                        }
                        session.laps = nlaps;
                        session.lapsMap = lapsMap;
                    }
                }
            }

            if (setupJSON.has("lapColours")) {
                if (!setupJSON.isNull("lapColours")) {
                    JSONArray lapColours = setupJSON.getJSONArray("lapColours");
                    for (int i = 0; i < lapColours.length(); i++) {
                        // Colours arrive as hex without the leading '#', which is added here;
                        // "FF0000" becomes "#FF0000", which is red. Each parsed colour is appended
                        // to session.lapColours.
                        session.lapColours.add(Color.parseColor("#" + lapColours.getString(i)));
                    }
                }
            }

            if (setupJSON.has("zegmentsUrl")) {
                if (!setupJSON.isNull("zegmentsUrl")) {
                    String zegmentsUrl = setupJSON.getString("zegmentsUrl");
                    session.zegmentsUrl = zegmentsUrl;
                }
            }

            if (setupJSON.has("showTracksDefault")) {
                if (!setupJSON.isNull("showTracksDefault")) {
                    String field = setupJSON.getString("showTracksDefault");
                    // Only the exact string "none" turns default tracks off; every other value
                    // turns them on.
                    if (field.equals("none")) session.showTracksDefault = false;
                    else session.showTracksDefault = true;
                }
            }

            if (setupJSON.has("showCourse")) {
                if (!setupJSON.isNull("showCourse")) {
                    boolean showCourse = setupJSON.getBoolean("showCourse");
                    session.showCourse = showCourse;
                }
            }

            if (setupJSON.has("gribN")) {
                if (!setupJSON.isNull("gribN")) {
                    double field = setupJSON.getDouble("gribN");
                    session.gribNorth = field;
                }
            }

            if (setupJSON.has("gribS")) {
                if (!setupJSON.isNull("gribS")) {
                    double field = setupJSON.getDouble("gribS");
                    session.gribSouth = field;
                }
            }

            if (setupJSON.has("gribE")) {
                if (!setupJSON.isNull("gribE")) {
                    double field = setupJSON.getDouble("gribE");
                    session.gribEast = field;
                }
            }

            if (setupJSON.has("gribW")) {
                if (!setupJSON.isNull("gribW")) {
                    double field = setupJSON.getDouble("gribW");
                    session.gribWest = field;
                }
            }

            if (setupJSON.has("trackWidth")) {
                if (!setupJSON.isNull("trackWidth")) {
                    double field = setupJSON.getDouble("trackWidth");
                    session.trackWidth = field;
                }
            }

            if (setupJSON.has("courseBounds")) {
                if (!setupJSON.isNull("courseBounds")) {
                    JSONObject field = setupJSON.getJSONObject("courseBounds");
                    // The bounds are applied only when all four sides are given.
                    if (!field.isNull("north") && !field.isNull("south") && !field.isNull("east") && !field.isNull("west")) {
                        // org.json's isNull also returns true for a key that is absent, so the
                        // check above skips the bounds both when a side is null and when it is
                        // missing.
                        session.courseNorth = field.getDouble("north");
                        session.courseSouth = field.getDouble("south");
                        session.courseEast = field.getDouble("east");
                        session.courseWest = field.getDouble("west");
                        // The flag marks that the four course values were set from this setup.
                        session.courseBounds = true;
                    }
                }
            }

            if (setupJSON.has("superLines")) {
                if (!setupJSON.isNull("superLines")) {
                    session.superline = setupJSON.getBoolean("superLines");
                }
            }

        } catch (JSONException e) {
            // Values written to the session before the failing key stay in place; only the keys
            // after it are skipped.
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Matches the full map-type names exactly and case-sensitively, for example "GOOGLE_TERRAIN"
     * but not "terrain" or "TERRAIN". Any other string returns UNKNOWN, which both callers treat
     * as not recognised and ignore.
     */
    private ybMapType mapTypeFromString(String defaultMapType) {
        if (defaultMapType.equals("GOOGLE_ROADMAP")) return ybMapType.GOOGLE_ROADMAP;
        if (defaultMapType.equals("GOOGLE_SATELLITE")) return ybMapType.GOOGLE_SATELLITE;
        if (defaultMapType.equals("GOOGLE_HYBRID")) return ybMapType.GOOGLE_HYBRID;
        if (defaultMapType.equals("GOOGLE_TERRAIN")) return ybMapType.GOOGLE_TERRAIN;
        if (defaultMapType.equals("LEAFLET_NORMAL")) return ybMapType.LEAFLET_NORMAL;
        if (defaultMapType.equals("LEAFLET_GREYSCALE")) return ybMapType.LEAFLET_GREYSCALE;
        if (defaultMapType.equals("LEAFLET_SATELLITE")) return ybMapType.LEAFLET_SATELLITE;
        if (defaultMapType.equals("LEAFLET_TOPOGRAPHIC")) return ybMapType.LEAFLET_TOPOGRAPHIC;

        return ybMapType.UNKNOWN;
    }

    /**
     * Builds a Tag for each element and adds the visible ones to session.tags; those that also
     * have a leaderboard go into tagsWithLeaderboard as well. An empty array instead yields one
     * placeholder group, shown checked with 0 laps, and returns early. A non-empty array whose
     * tags are all hidden adds nothing, so no placeholder exists in that case.
     */
    public void processTags(JSONArray tagArray) {

        if (tagArray.length() == 0) {
            Tag t = new Tag();
            t.name = "DUMMY APP GROUP";
            t.tagId = DUMMY_TAG_ID;
            t.show = ybTeamDisplay.TD_SHOW_CHECKED;
            t.laps = 0;
            session.tags.add(t);
            return;
        }

        for (int i = 0; i < tagArray.length(); i++) {
            try {
                // A malformed element is logged and skipped, and the loop goes on with the next
                // tag.
                JSONObject t = tagArray.getJSONObject(i);
                Tag aTag = new Tag();
                if (t.has("sort")) {
                    if (!t.isNull("sort")) {
                        int value = t.getInt("sort");
                        aTag.sort = value;
                    }
                }
                if (t.has("id")) {
                    if (!t.isNull("id")) {
                        int value = t.getInt("id");
                        aTag.tagId = value;
                    }
                }
                if (t.has("name")) {
                    if (!t.isNull("name")) {
                        String value = t.getString("name");
                        aTag.name = value;
                    }
                }
                if (t.has("show")) {
                    if (!t.isNull("show")) {
                        // The show code maps 1 to checked and 2 to unchecked; any other number
                        // hides the tag.
                        if (t.getInt("show") == 1) {
                            aTag.show = ybTeamDisplay.TD_SHOW_CHECKED;
                        } else if (t.getInt("show") == 2) {
                            aTag.show = ybTeamDisplay.TD_SHOW_UNCHECKED;
                        } else {
                            aTag.show = ybTeamDisplay.TD_HIDE;
                        }

                    }
                }
                if (t.has("lb")) {
                    if (!t.isNull("lb")) {
                        Boolean value = t.getBoolean("lb");
                        aTag.has_lb = value;
                    }
                }
                if (t.has("handicap")) {
                    if (!t.isNull("handicap")) {
                        String value = t.getString("handicap");
                        aTag.handicap = value;
                    }
                }

                if (t.has("start")) {
                    if (!t.isNull("start")) {
                        int value = t.getInt("start");
                        aTag.start = value;
                    }
                }

                if (t.has("laps")) {
                    if (!t.isNull("laps")) {
                        int value = t.getInt("laps");
                        aTag.laps = value;
                    }
                }

                // Hidden tags are not stored at all. When "show" is absent, the Tag's own default
                // show value decides whether the tag is kept.
                if ((aTag.show == ybTeamDisplay.TD_SHOW_CHECKED) || (aTag.show == ybTeamDisplay.TD_SHOW_UNCHECKED)) {
                    session.tags.add(aTag);
                    if (aTag.has_lb) {
                        session.tagsWithLeaderboard.add(aTag);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a Team for each element, attaches it to the tags named in its "tags" array, builds an
     * icon when the team is not lappable, and adds it to session.allTeams. Teams with no "tags"
     * key are attached to no tag. Because each tag holds the same Team object, fields set after it
     * is attached still appear in the tag's list.
     */
    public void processTeams(JSONArray teamArray) {
        for (int i = 0; i < teamArray.length(); i++) {
            try {
                JSONObject tm = teamArray.getJSONObject(i);
                Team aTeam = new Team();
                if (tm.has("id")) {
                    if (!tm.isNull("id")) {
                        int id = tm.getInt("id");
                        aTeam.teamId = id;
                    }
                }
                if (tm.has("tags")) {
                    if (!tm.isNull("tags")) {
                        JSONArray tags = tm.getJSONArray("tags");
                        if (tags.length() > 0) {
                            for (int j = 0; j < tags.length(); j++) {
                                int val = tags.getInt(j);
                                // Ids that getTagWithId cannot resolve, such as those of hidden
                                // tags that processTags left out, give null and are skipped.
                                Tag tag = session.getTagWithId(val);
                                if (tag != null) tag.Teams.add(aTeam);
                            }
                        } else {
                            // Teams without tags go into the placeholder group, if one was created
                            if (session.tags.size() > 0) {
                                // Checking the first tag's id limits this to the placeholder case.
                                // When real tags exist, a team with an empty tags array joins no
                                // group.
                                if (session.tags.get(0).tagId == DUMMY_TAG_ID) {
                                    session.tags.get(0).Teams.add(aTeam);
                                }
                            }
                        }
                    }
                }

                if (tm.has("type")) {
                    if (!tm.isNull("type")) {
                        String type = tm.getString("type");
                        aTeam.iconType = type;
                    }
                }
                if (tm.has("url")) {
                    if (!tm.isNull("url")) {
                        String url = tm.getString("url");
                        aTeam.url = url;
                    }
                }
                if (tm.has("colour")) {
                    if (!tm.isNull("colour")) {
                        String colour = tm.getString("colour");
                        aTeam.colour = colour;
                    }
                }
                if (tm.has("tcf1")) {
                    if (!tm.isNull("tcf1")) {
                        String tc1 = tm.getString("tcf1");
                        aTeam.tcf1 = tc1;
                    }
                }

                if (tm.has("tcf3")) {
                    if (!tm.isNull("tcf3")) {
                        String tc3 = tm.getString("tcf3");
                        aTeam.tcf3 = tc3;
                    }
                }

                if (tm.has("sail")) {
                    if (!tm.isNull("sail")) {
                        String sailNumber = tm.getString("sail");
                        aTeam.sail = sailNumber;
                    }
                }

                if (tm.has("captain")) {
                    if (!tm.isNull("captain")) {
                        String captain = tm.getString("captain");
                        aTeam.captain = captain;
                    }
                }

                if (tm.has("owner")) {
                    if (!tm.isNull("owner")) {
                        String owner = tm.getString("owner");
                        aTeam.owner = owner;
                    }
                }
                if (tm.has("start")) {
                    if (!tm.isNull("start")) {
                        // The start time may come as a number or as text; empty or non-numeric
                        // text leaves it at 0.
                        aTeam.startedAt = tm.optInt("start");
                    }
                }
                if (tm.has("finishedAt")) {
                    if (!tm.isNull("finishedAt")) {
                        // Like start, optInt turns a numeric string into its number and anything
                        // unparsable into 0.
                        aTeam.finishedAt = tm.optInt("finishedAt");
                    }
                }
                if (tm.has("model")) {
                    if (!tm.isNull("model")) {
                        String model = tm.getString("model");
                        aTeam.model = model;
                    }
                }
                if (tm.has("name")) {
                    if (!tm.isNull("name")) {
                        String name = tm.getString("name");
                        aTeam.name = name;
                    }
                }

                if (tm.has("status")) {
                    if (!tm.isNull("status")) {
                        // Only RACING and RETIRED are recognised; other status strings keep the
                        // Team's default status.
                        if (tm.getString("status").equals("RACING"))
                            aTeam.status = ybRaceStatus.RS_RACING;
                        if (tm.getString("status").equals("RETIRED"))
                            aTeam.status = ybRaceStatus.RS_RETIRED;
                    }
                }

                if (tm.has("explain")) {
                    if (!tm.isNull("explain")) {
                        String explain = tm.getString("explain");
                        aTeam.explain = explain;
                    }
                }

                if (tm.has("flag")) {
                    if (!tm.isNull("flag")) {
                        String flag = tm.getString("flag");
                        aTeam.flag = flag;
                    }
                }

                if (tm.has("img")) {
                    if (!tm.isNull("img")) {
                        // "img" is read after "url" and writes the same field, so when both are
                        // present the image URL is the one kept.
                        String imgURL = tm.getString("img");
                        aTeam.url = imgURL;
                    }
                }

                if (tm.has("maxLaps")) {
                    if (!tm.isNull("maxLaps")) {
                        int maxLaps = tm.getInt("maxLaps");
                        aTeam.maxLaps = maxLaps;
                    }
                }

                if (tm.has("markerText")) {
                    if (!tm.isNull("markerText")) {
                        String markerText = tm.getString("markerText");
                        aTeam.markerText = markerText;
                    }
                }

                // Icons are built only for teams that are not lappable, using the numeric-label
                // setting that process read before calling here.
                if (aTeam.isLappable() == false) {
                    aTeam.icon = IconFactory.iconForTeamWithLabel(aTeam, session.showNumericLabels);
                }

                // A team whose element raised a JSONException never reaches this line, so it is
                // left out of allTeams.
                session.allTeams.add(aTeam);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Only the "lines" entry of the poi object is used, and it is passed to processCourseLines; a
     * parse error there is logged and the method returns normally.
     */
    public void processPointsOfInterest(JSONObject arr) {

        if (arr.has("lines")) {
            if (!arr.isNull("lines")) {
                try {
                    JSONArray lineArray = arr.getJSONArray("lines");
                    this.processCourseLines(lineArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the "nodes" array of the course object into course points, with errors logged rather
     * than passed up.
     */
    public void processCourse(JSONObject arr) {
        if (arr.has("nodes")) {
            if (!arr.isNull("nodes")) {
                try {
                    JSONArray nodes = arr.getJSONArray("nodes");
                    this.processCourseNodes(nodes);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Turns each line entry that has a "nodes" string into a Shape with its name, colours, polygon
     * flag, polygon type and points, and adds it to session.shapes. Entries without "nodes" are
     * ignored. A JSONException skips only that entry.
     */
    public void processCourseLines(JSONArray lineArray) {
        for (int i = 0; i < lineArray.length(); i++) {

            try {
                JSONObject poi = lineArray.getJSONObject(i);
                if (poi.has("nodes")) {
                    Shape shape = new Shape();
                    if (poi.has("name")) {
                        if (!poi.isNull("name")) {
                            String name = poi.getString("name");
                            shape.name = name;
                        }
                    }
                    if (poi.has("colour")) {
                        if (!poi.isNull("colour")) {
                            // When "colour" is present, "alpha" is required too. The fill uses 70%
                            // of the stroke alpha, so alpha 1.0 gives a stroke alpha of 255 (ff)
                            // and a fill alpha of 0.7 × 255 = 178.5, truncated to 178 (b2).
                            shape.fillPaint.setColor(colourFromHexAndAlpha(poi.getString("colour"), poi.getDouble("alpha") * 0.7));
                            shape.strokePaint.setColor(colourFromHexAndAlpha(poi.getString("colour"), poi.getDouble("alpha")));

                        }
                    }
                    if (poi.has("polygon")) {
                        if (!poi.isNull("polygon")) {
                            shape.polygon = poi.getBoolean("polygon");
                        }
                    }

                    if (poi.has("icon")) {
                        // The icon number indexes the ybPolygonType values in declaration order; a
                        // number at or past the count leaves the shape's default polygon type.
                        if (poi.getInt("icon") < ybPolygonType.values().length) {
                            shape.polygonType = ybPolygonType.values()[poi.getInt("icon")];
                        }
                    }

                    // Nodes are a flat "lat,lon,lat,lon,..." list
                    String nodes = poi.getString("nodes");
                    // Pairs are taken two at a time from the split list: "10.5,20.25,11,21" gives
                    // the points (10.5, 20.25) and (11, 21). Coordinates are parsed as float, so
                    // they keep only float precision.
                    String[] nodeArray = nodes.split(",");
                    for (int j = 0; j < nodeArray.length; j += 2) {

                        float lat = Float.parseFloat(nodeArray[j]);
                        float lon = Float.parseFloat(nodeArray[j + 1]);
                        LatLng pt = new LatLng(lat, lon);
                        shape.points.add(pt);
                    }

                    // The shape is added only after all its points have been parsed, so a failed
                    // entry never leaves a partial shape in session.shapes.
                    session.shapes.add(shape);

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Every node becomes an unnamed Poi in coursePoints, so the course line keeps all nodes in
     * order. A node that has a "name" also gets a second, named Poi in session.POI, so it ends up
     * in both lists. A node missing lat or lon throws and is skipped.
     */
    public void processCourseNodes(JSONArray nodes) {
        for (int i = 0; i < nodes.length(); i++) {
            try {
                JSONObject node = nodes.getJSONObject(i);
                Poi int_node = new Poi((float) node.getDouble("lat"), (float) node.getDouble("lon"), "");
                session.coursePoints.add(int_node);
                if (node.has("name")) {
                    Poi poi = new Poi((float) (node.getDouble("lat")), (float) (node.getDouble("lon")), node.getString("name"));
                    session.POI.add(poi);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a #AARRGGBB string from a six-digit RRGGBB hex colour and an alpha fraction. The
     * alpha is first clamped to the range 0.0001 to 1 and then scaled to 0–255 by truncation. For
     * example, ("FF0000", 0.5) gives 127, which is "7f", so the result is "#7fFF0000". An alpha of
     * 0 is raised to 0.0001, which scales to 0 and is padded to "00".
     */
    private int colourFromHexAndAlpha(String colourString, Double alpha) {
        double a = Math.min(Math.max(0.0001, alpha), 1.0);
        int alphaVal = (int) (a * 255);
        String hexAlpha = Integer.toHexString(alphaVal);
        // The alpha byte must always be two hex digits for #AARRGGBB
        if (hexAlpha.length() == 1) {
            hexAlpha = "0" + hexAlpha;
        }
        return Color.parseColor("#" + hexAlpha + colourString);
    }
}
