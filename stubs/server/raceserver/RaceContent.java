/*
 * Part of the race server stand-in (stubs/server): each race's content under /JSON/<race>/ and
 * /BIN/<race>/, read from stubs/server/data/<race>/ and encoded as the app's parsers expect:
 * setup, superline and posts as stored; the leaderboard computed from the positions (on its own and
 * inside the setup); positions in
 * BinaryPositionParser's layout; wind in GribRequest's layout.
 */
package raceserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class RaceContent {

    /** One fix of positions.tsv. */
    static class Fix {
        int time, dtf, lap, altitude;
        double lat, lon, progress;
    }

    /** The body for a content path, or null when the race has no such content. */
    byte[] answer(String path) throws IOException, JSONException {
        String[] parts = path.split("/");
        if (parts.length < 4) {
            return null;
        }
        Path race = RaceServer.DATA.resolve(parts[2]);
        String what = parts[3];
        if (path.startsWith("/JSON/")) {
            if (what.equals("Leaderboard")) {
                return Files.exists(race.resolve("positions.tsv")) ? leaderboard(race).getBytes(StandardCharsets.UTF_8) : null;
            }
            Path file = race.resolve(what + ".json");
            if (what.equals("RaceSetupX") && Files.exists(race.resolve("positions.tsv"))) {
                // the setup carries the leaderboard as it stands
                return setup(race).put("leaderboard", new JSONObject(leaderboard(race))).toString().getBytes(StandardCharsets.UTF_8);
            }
            return Files.exists(file) ? Files.readAllBytes(file) : null;
        }
        if (what.equals("Grib2") && parts.length > 4) {
            return grib(race, LocalDate.parse(parts[4]));
        }
        int keep = what.equals("AllPositions3") ? Integer.MAX_VALUE
                : what.equals("last2positions3") ? 2 : what.equals("LatestPositions3") ? 1 : 0;
        if (keep == 0 || !Files.exists(race.resolve("positions.tsv"))) {
            return null;
        }
        return positions(setup(race).getInt("start"), fixes(race), keep);
    }

    static JSONObject setup(Path race) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(race.resolve("RaceSetupX.json")), StandardCharsets.UTF_8));
    }

    /** Each team's fixes, oldest first. */
    static Map<Integer, List<Fix>> fixes(Path race) throws IOException {
        Map<Integer, List<Fix>> teams = new TreeMap<>();
        for (String[] row : RaceServer.table(race.getFileName() + "/positions.tsv")) {
            Fix fix = new Fix();
            fix.time = Integer.parseInt(row[1]);
            fix.lat = Double.parseDouble(row[2]);
            fix.lon = Double.parseDouble(row[3]);
            fix.dtf = Integer.parseInt(row[4]);
            fix.lap = Integer.parseInt(row[5]);
            fix.altitude = Integer.parseInt(row[6]);
            fix.progress = Double.parseDouble(row[7]);
            teams.computeIfAbsent(Integer.parseInt(row[0]), id -> new ArrayList<>()).add(fix);
        }
        for (List<Fix> list : teams.values()) {
            list.sort(Comparator.comparingInt(f -> f.time));
        }
        return teams;
    }

    /**
     * BinaryPositionParser's layout, its fields as the parser maps them onto Position: speed carries
     * the altitude, heading the distance to finish, heel the lap, G value the progress. Each team's
     * newest fix is absolute and older ones follow as deltas back in time, while they fit.
     */
    static byte[] positions(int start, Map<Integer, List<Fix>> teams, int keep) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0x0f);
        out.writeInt(start);
        for (Map.Entry<Integer, List<Fix>> team : teams.entrySet()) {
            List<Fix> all = team.getValue();
            List<Fix> sent = all.subList(Math.max(0, all.size() - keep), all.size());
            out.writeShort(team.getKey());
            out.writeShort(sent.size());
            Fix previous = null;
            for (int i = sent.size() - 1; i >= 0; i--) {
                Fix fix = sent.get(i);
                if (previous != null && fitsDelta(previous, fix)) {
                    out.writeShort(0x8000 | (previous.time - fix.time));
                    out.writeShort(e5(fix.lat) - e5(previous.lat));
                    out.writeShort(e5(fix.lon) - e5(previous.lon));
                    out.writeShort(fix.altitude);
                    out.writeShort(fix.dtf - previous.dtf);
                    out.writeByte(fix.lap);
                    out.writeShort((int) Math.round((fix.progress - previous.progress) * 3.2e6));
                } else {
                    out.writeInt(fix.time - start);
                    out.writeInt(e5(fix.lat));
                    out.writeInt(e5(fix.lon));
                    out.writeShort(fix.altitude);
                    out.writeInt(fix.dtf);
                    out.writeByte(fix.lap);
                    out.writeInt((int) Math.round(fix.progress * 2.1e9));
                }
                previous = fix;
            }
        }
        return bytes.toByteArray();
    }

    private static int e5(double degrees) {
        return (int) Math.round(degrees * 100000);
    }

    private static boolean fitsDelta(Fix newer, Fix older) {
        return newer.time - older.time < 0x8000
                && Math.abs(e5(older.lat) - e5(newer.lat)) <= Short.MAX_VALUE
                && Math.abs(e5(older.lon) - e5(newer.lon)) <= Short.MAX_VALUE
                && Math.abs(older.dtf - newer.dtf) <= Short.MAX_VALUE
                && Math.abs((older.progress - newer.progress) * 3.2e6) <= Short.MAX_VALUE;
    }

    /**
     * For each leaderboard tag of the setup, its teams ranked by their latest distance to finish
     * (start list) and by their speed made good over the last hour (recent list).
     */
    static String leaderboard(Path race) throws IOException, JSONException {
        JSONObject setup = setup(race);
        Map<Integer, List<Fix>> fixes = fixes(race);
        int start = setup.getInt("start");
        JSONArray tags = new JSONArray();
        JSONArray setupTags = setup.getJSONArray("tags");
        JSONArray setupTeams = setup.getJSONArray("teams");
        int newest = 0;
        for (List<Fix> track : fixes.values()) {
            newest = Math.max(newest, track.get(track.size() - 1).time);
        }
        for (int t = 0; t < setupTags.length(); t++) {
            JSONObject tag = setupTags.getJSONObject(t);
            if (!tag.optBoolean("lb")) {
                continue;
            }
            List<JSONObject> items = new ArrayList<>();
            for (int i = 0; i < setupTeams.length(); i++) {
                JSONObject team = setupTeams.getJSONObject(i);
                List<Fix> track = fixes.get(team.getInt("id"));
                if (track == null || !team.getJSONArray("tags").toString().matches(".*\\b" + tag.getInt("id") + "\\b.*")) {
                    continue;
                }
                Fix first = track.get(0);
                Fix last = track.get(track.size() - 1);
                Fix hourAgo = first;
                Fix dayAgo = first;
                Fix finish = null;
                for (Fix fix : track) {
                    if (fix.time <= last.time - 3600) {
                        hourAgo = fix;
                    }
                    if (fix.time <= last.time - 86400) {
                        dayAgo = fix;
                    }
                    if (finish == null && fix.dtf == 0) {
                        finish = fix;
                    }
                }
                int elapsed = (finish == null ? last.time : finish.time) - start;
                double tcf = Double.parseDouble(team.optString("tcf1", "1.0"));
                JSONObject item = new JSONObject();
                item.put("id", team.getInt("id"));
                item.put("dtf", last.dtf);
                item.put("dmg", first.dtf - last.dtf);
                item.put("d24", dayAgo.dtf - last.dtf);
                item.put("vmgS", kmh(first.dtf - last.dtf, last.time - first.time));
                item.put("vmgR", kmh(hourAgo.dtf - last.dtf, last.time - hourAgo.time));
                item.put("elapsed", elapsed);
                item.put("elapsedFormatted", hms(elapsed));
                if (finish != null) {
                    item.put("finishAt", finish.time);
                }
                item.put("status", team.optString("status", "RACING"));
                item.put("started", true);
                item.put("finished", last.dtf == 0);
                item.put("tcf", tcf);
                item.put("cElapsed", (int) Math.round(elapsed * tcf));
                item.put("cElapsedFormatted", hms((int) Math.round(elapsed * tcf)));
                if (last.dtf > 0) {
                    estimate(item, "S", last, start, tcf, (first.dtf - last.dtf) / (double) (last.time - first.time));
                    estimate(item, "R", last, start, tcf, (hourAgo.dtf - last.dtf) / (double) (last.time - hourAgo.time));
                }
                // a tracker an hour or more behind the fleet's newest fix is old
                item.put("old", last.time <= newest - 3600);
                items.add(item);
            }
            items.sort(Comparator.comparingInt(item -> item.optInt("dtf")));
            for (int i = 0; i < items.size(); i++) {
                items.get(i).put("rankS", i + 1);
            }
            List<JSONObject> recent = new ArrayList<>(items);
            recent.sort(Comparator.comparingDouble(item -> -item.optDouble("vmgR")));
            for (int i = 0; i < recent.size(); i++) {
                recent.get(i).put("rankR", i + 1);
            }
            tags.put(new JSONObject().put("id", tag.getInt("id")).put("teams", new JSONArray(items)));
        }
        return new JSONObject().put("tags", tags).toString();
    }

    /**
     * A racing team's estimated finish (its last fix plus the distance to finish at the given
     * speed made good in m/s), elapsed and corrected elapsed, from the start (S) or recent (R);
     * none without progress.
     */
    private static void estimate(JSONObject item, String from, Fix last, int start, double tcf, double vmg) throws JSONException {
        if (!(vmg > 0)) {
            return;
        }
        int finish = last.time + (int) Math.round(last.dtf / vmg);
        item.put("eFinish" + from, finish);
        item.put("eElapsed" + from, finish - start);
        item.put("eElapsed" + from + "Formatted", hms(finish - start));
        item.put("ceElapsed" + from + "Formatted", hms((int) Math.round((finish - start) * tcf)));
    }

    private static String hms(int seconds) {
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** Speeds go out in km/h; the app converts them to the race's unit. */
    private static double kmh(int metres, int seconds) {
        return seconds <= 0 ? 0 : Math.round(metres / (double) seconds * 3.6 * 10) / 10.0;
    }

    /**
     * GribRequest's layout, from grib.txt: for each area its pages, each page a grid whose wind
     * turns by a step per column and strengthens by a step per row. Days outside the race have none.
     */
    static byte[] grib(Path race, LocalDate day) throws IOException, JSONException {
        Path file = race.resolve("grib.txt");
        JSONObject setup = setup(race);
        LocalDate first = Instant.ofEpochSecond(setup.getInt("start")).atZone(ZoneOffset.UTC).toLocalDate();
        LocalDate last = Instant.ofEpochSecond(setup.getInt("stop")).atZone(ZoneOffset.UTC).toLocalDate();
        if (!Files.exists(file) || day.isBefore(first) || day.isAfter(last)) {
            return null;
        }
        List<String[]> areas = new ArrayList<>();
        List<List<String[]>> pages = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("area")) {
                areas.add(f);
                pages.add(new ArrayList<>());
            } else if (f[0].equals("page")) {
                pages.get(pages.size() - 1).add(f);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(areas.size());
        for (int a = 0; a < areas.size(); a++) {
            String[] area = areas.get(a);
            int perRow = Integer.parseInt(area[5]);
            int rows = Integer.parseInt(area[6]);
            out.writeInt(Integer.parseInt(area[1]));
            out.writeByte(pages.get(a).size());
            for (String[] page : pages.get(a)) {
                out.writeInt(Integer.parseInt(page[1]));
                out.writeInt(e5(Double.parseDouble(area[2])));
                out.writeInt(e5(Double.parseDouble(area[3])));
                out.writeByte((int) Math.round(Double.parseDouble(area[4]) * 100));
                out.writeShort(perRow);
                out.writeInt(perRow * rows);
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < perRow; col++) {
                        double dir = Double.parseDouble(page[2]) + col * Double.parseDouble(page[4]);
                        double speed = Double.parseDouble(page[3]) + row * Double.parseDouble(page[5]);
                        // direction in steps of 2 degrees, speed in steps of 0.3
                        out.writeByte((int) Math.round((dir % 360) / 2));
                        out.writeByte((int) Math.min(255, Math.round(speed / 0.3)));
                    }
                }
            }
        }
        return bytes.toByteArray();
    }
}
