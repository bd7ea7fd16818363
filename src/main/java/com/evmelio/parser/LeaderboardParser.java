/*
 * Fetches the race leaderboard as JSON and attaches it to the session's tags. process hands the
 * response to processLeaderboardTags, which finds each tag by id. When a tag's entry has a teams
 * array, two lists are built from it: one sorted by rankS for LeaderboardStart and one sorted by
 * rankR for LeaderboardRecent. makeLeaderboardPosition turns each team object into a
 * ybLeaderboardItem, copying only fields that are present and non-null. Decoding problems are
 * printed and skipped, and process always reports success.
 */
package com.evmelio.parser;

import android.util.Log;

import com.evmelio.model.Tag;
import com.evmelio.model.ybLeaderboardItem;
import com.evmelio.model.ybLeaderboardType;
import com.evmelio.model.ybRaceSession;
import com.evmelio.model.ybRaceStatus;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardParser  extends JsonRequest {


    public void parseLeaderboard() {
        tag = "LEADERBOARD";
        processFromUrlWithRetries(ybRaceSession.getSession().RaceURL + "/Leaderboard?version=2");
    }

    @Override
    public Boolean process(JSONObject response) {
        processLeaderboardTags(response);
        // Returns true even when nothing was updated, so a missing or malformed tags array never
        // leads to sendError.
        return true;
    }

    /*
     *  Adds ybLeaderboardItems to each Tag as
     *  tag.LeaderboardStart and tag.LeaderboardRecent
     */
    public void processLeaderboardTags(JSONObject data) {
        Log.d("LB", "Processing Leaderboard Tags");

        // With no tags key, or a null one, no tag is changed.
        if (data.has("tags") && !data.isNull("tags")) {

            // The try wraps the whole loop, so one malformed tag entry stops processing of every
            // entry after it. Tags handled earlier keep their new leaderboards.
            try {
                JSONArray tags = data.getJSONArray("tags");
                for (int i = 0; i < tags.length(); i++) {
                    // Get the Tag
                    Integer id = tags.getJSONObject(i).getInt("id");
                    // and find it
                    Tag tag = ybRaceSession.getSession().getTagWithId(id);
                    // Tags not known to the session are skipped.
                    if (tag == null) continue;

                    // If a Leaderboard is given
                    if (tags.getJSONObject(i).has("teams")) {

                        // Both lists are built from the same array, so each holds separate item
                        // objects for the same teams, differing only in order.
                        tag.LeaderboardStart = makeLeaderboardOfTypeForTag(tags.getJSONObject(i).getJSONArray("teams"), ybLeaderboardType.LB_START, tag);
                        tag.LeaderboardRecent = makeLeaderboardOfTypeForTag(tags.getJSONObject(i).getJSONArray("teams"), ybLeaderboardType.LB_RECENT, tag);

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one list of ybLeaderboardItem for forTag, sorted for the given type. Types other than
     * LB_START and LB_RECENT keep the server order. An entry that is not a JSON object is skipped.
     */
    private ArrayList makeLeaderboardOfTypeForTag(JSONArray data, ybLeaderboardType type, Tag forTag) {

        ArrayList lb = new ArrayList();

        for (int i = 0; i < data.length(); i++) {
            try {
                ybLeaderboardItem p = makeLeaderboardPosition(data.getJSONObject(i));
                // Each item points back to the tag it was built for.
                p.tag = forTag;
                lb.add(p);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Sort all leaderboards

        if (type == ybLeaderboardType.LB_START) {
            // Sorts by rankS; items without a rank go last.
            Collections.sort(lb, new Comparator<ybLeaderboardItem>() {
                public int compare(ybLeaderboardItem o1, ybLeaderboardItem o2) {
                    return Ordering.natural().nullsLast().compare(o1.rankS, o2.rankS);
                }
            });
        }

        // Orders by rankR, with items lacking a rank last: ranks 3, null, 1 come out as 1, 3,
        // null. Collections.sort is stable, so equal ranks keep the server order.
        if (type == ybLeaderboardType.LB_RECENT) {
            Collections.sort(lb, new Comparator<ybLeaderboardItem>() {
                public int compare(ybLeaderboardItem o1, ybLeaderboardItem o2) {
                    return Ordering.natural().nullsLast().compare(o1.rankR, o2.rankR);
                }
            });
        }

        return lb;
    }

    /**
     * Fills a ybLeaderboardItem from one team object. team is looked up by id and may be null for
     * an unknown id, yet the item is still returned. Each field is copied only when its key exists
     * and is not null; otherwise the item keeps its default.
     */
    private ybLeaderboardItem makeLeaderboardPosition(JSONObject teamInfo) {

        ybLeaderboardItem teamInfoObj = new ybLeaderboardItem();

        try {

            // A missing or non-numeric id throws before any field is set. Any JSONException
            // further down likewise stops copying at that field and keeps the fields already
            // copied.
            Integer id = teamInfo.getInt("id");
            teamInfoObj.team = ybRaceSession.getSession().getTeamWithId(id);

            // Now update the stats we have
            if (teamInfo.has("cElapsed") && !teamInfo.isNull("cElapsed"))
                teamInfoObj.cElapsed = teamInfo.getInt("cElapsed");

            if (teamInfo.has("cElapsedFormatted") && !teamInfo.isNull("cElapsedFormatted"))
                teamInfoObj.cElapsedFormatted = teamInfo.getString("cElapsedFormatted");

            if (teamInfo.has("cElapsedR") && !teamInfo.isNull("cElapsedR"))
                teamInfoObj.cElapsedR = teamInfo.getInt("cElapsedR");

            if (teamInfo.has("cElapsedS") && !teamInfo.isNull("cElapsedS"))
                teamInfoObj.cElapsedS = teamInfo.getInt("cElapsedS");

            if (teamInfo.has("ceElapsedRFormatted") && !teamInfo.isNull("ceElapsedRFormatted"))
                teamInfoObj.ceElapsedRFormatted = teamInfo.getString("ceElapsedRFormatted");

            if (teamInfo.has("ceElapsedSFormatted") && !teamInfo.isNull("ceElapsedSFormatted"))
                teamInfoObj.ceElapsedSFormatted = teamInfo.getString("ceElapsedSFormatted");

            if (teamInfo.has("d24") && !teamInfo.isNull("d24"))
                teamInfoObj.d24 = teamInfo.getInt("d24");

            if (teamInfo.has("dmg") && !teamInfo.isNull("dmg"))
                teamInfoObj.dmg = teamInfo.getInt("dmg");

            if (teamInfo.has("dtf") && !teamInfo.isNull("dtf"))
                teamInfoObj.dtf = teamInfo.getInt("dtf");

            if (teamInfo.has("eElapsedR") && !teamInfo.isNull("eElapsedR"))
                teamInfoObj.eElapsedR = teamInfo.getInt("eElapsedR");

            if (teamInfo.has("eElapsedRFormatted") && !teamInfo.isNull("eElapsedRFormatted"))
                teamInfoObj.eElapsedRFormatted = teamInfo.getString("eElapsedRFormatted");

            if (teamInfo.has("eElapsedS") && !teamInfo.isNull("eElapsedS"))
                teamInfoObj.eElapsedS = teamInfo.getInt("eElapsedS");

            if (teamInfo.has("eElapsedSFormatted") && !teamInfo.isNull("eElapsedSFormatted"))
                teamInfoObj.eElapsedSFormatted = teamInfo.getString("eElapsedSFormatted");

            if (teamInfo.has("eFinishR") && !teamInfo.isNull("eFinishR"))
                teamInfoObj.eFinishR = teamInfo.getInt("eFinishR");

            if (teamInfo.has("eFinishS") && !teamInfo.isNull("eFinishS"))
                teamInfoObj.eFinishS = teamInfo.getInt("eFinishS");

            if (teamInfo.has("elapsed") && !teamInfo.isNull("elapsed"))
                teamInfoObj.elapsed = teamInfo.getInt("elapsed");

            if (teamInfo.has("elapsedFormatted") && !teamInfo.isNull("elapsedFormatted"))
                teamInfoObj.elapsedFormatted = teamInfo.getString("elapsedFormatted");

            if (teamInfo.has("finishAt") && !teamInfo.isNull("finishAt"))
                teamInfoObj.finishAt = teamInfo.getInt("finishAt");

            if (teamInfo.has("finished") && !teamInfo.isNull("finished"))
                teamInfoObj.finished = teamInfo.getBoolean("finished");

            if (teamInfo.has("rankR") && !teamInfo.isNull("rankR"))
                teamInfoObj.rankR = teamInfo.getInt("rankR");

            if (teamInfo.has("rankS") && !teamInfo.isNull("rankS"))
                teamInfoObj.rankS = teamInfo.getInt("rankS");

            if (teamInfo.has("started") && !teamInfo.isNull("started"))
                teamInfoObj.started = teamInfo.getBoolean("started");

            if (teamInfo.has("status") && !teamInfo.isNull("status")) {
                // Only "RACING" and "RETIRED" are mapped; any other status leaves status at its
                // default.
                if (teamInfo.getString("status").equals("RACING"))
                    teamInfoObj.status = ybRaceStatus.RS_RACING;
                if (teamInfo.getString("status").equals("RETIRED"))
                    teamInfoObj.status = ybRaceStatus.RS_RETIRED;
            }

            if (teamInfo.has("tcf") && !teamInfo.isNull("tcf"))
                teamInfoObj.tcf = teamInfo.getDouble("tcf");

            // vmg and dfs values are read as doubles and narrowed to float.
            if (teamInfo.has("vmgR") && !teamInfo.isNull("vmgR"))
                teamInfoObj.vmgR = (float) teamInfo.getDouble("vmgR");

            if (teamInfo.has("vmgS") && !teamInfo.isNull("vmgS"))
                teamInfoObj.vmgS = (float) teamInfo.getDouble("vmgS");

            if (teamInfo.has("dfs") && !teamInfo.isNull("dfs"))
                teamInfoObj.dfs = (float) teamInfo.getDouble("dfs");

            if (teamInfo.has("old") && !teamInfo.isNull("old"))
                teamInfoObj.old = teamInfo.getBoolean("old");

        } catch (JSONException e) {
            // The partly filled item is still returned.
            e.printStackTrace();
        }


        return teamInfoObj;
    }


}
