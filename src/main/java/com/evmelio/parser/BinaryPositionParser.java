/*
 * Downloads race positions in a compact binary form and merges them into the session's teams. Each
 * public entry point sets a log tag and fetches one of three endpoints under the session's BIN
 * path. BinaryRequest hands the response bytes to processBytes while Volley parses the response,
 * and processBytes runs process. process reads a header of format flags and race start time, then
 * one block per team of absolute or delta-encoded records. Each decoded point is inserted into
 * that team's time-sorted lists through addPositionToTeamAtTime.
 */
package com.evmelio.parser;

import android.util.Log;

import com.evmelio.model.Position;
import com.evmelio.model.Team;
import com.evmelio.model.ybRaceSession;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Collections;

public class BinaryPositionParser extends BinaryRequest {

    public void parseAll(File file) {
        tag = "ALL";
        processFromUrlWithRetries(getBaseUrl() + "/AllPositions3");
    }

    public void parseLatest() {
        tag = "UPDATE";
        processFromUrlWithRetries(getBaseUrl() + "/LatestPositions3");
    }

    public void parseInitialTwo() {
        tag = "INITIAL";
        processFromUrlWithRetries(getBaseUrl() + "/last2positions3");
    }

    private String getBaseUrl() {
        // Builds endpoint + "/BIN/" + race name; each parse method appends its own resource name.
        return ybRaceSession.getSession().endpoint + "/BIN/" + ybRaceSession.getSession().name;
    }

    /**
     * Decoding runs here, inside the request's network parsing, so teams are updated before the
     * success listener fires; the bytes are passed on unchanged, or null when decoding refused them.
     */
    @Override
    public byte[] processBytes(byte[] data) {
        return process(data) ? data : null;
    }

    /*
         Process binary stream
     */
    static public Boolean process(byte[] data) {
        Log.i("BINARY", "BINARY IN " + Thread.currentThread().getName());
        Integer numTeamsParsed = 0,
                numPosParsed = 0,
                newTeamPositions = 0;
        Team team;
        // Start a byte buffer
        ByteBuffer buff = ByteBuffer.wrap(data);
        // Get the format flags
        byte fmtFlags = buff.get();
        // Each flag bit says whether records carry that optional field: bit 0 speed, bit 1
        // heading, bit 2 heel, bit 3 gValue. Every record in the stream uses the same flags, so
        // the reader must consume exactly these fields or it loses alignment.
        boolean hasRawSpeed = (fmtFlags & (1 << 0)) == 1;
        boolean hasRawHeading = (fmtFlags & (1 << 1)) == 2;  // 1 << 1 is 2
        boolean hasRawHeel = (fmtFlags & (1 << 2)) == 4;
        boolean hasRawGValue = (fmtFlags & (1 << 3)) == 8;
        // Start time
        int raceStartTime = buff.getInt();
        Log.d("BINARY", "RACE STARTING AT " + raceStartTime);
        // crude guard to exclude positions with huge timestamps
        // the highest 10 bits is not expected to be anything but zero, so
        // by looking at the signedness we can hope to exclude corrupts
        // and negative values
        if ((raceStartTime > 1720000000) || (raceStartTime <= 1320000000)) {
            Log.d("BINARY", "CRUDE GUARD");
            return false;
        }

        // Each team block is an unsigned 16-bit team id, an unsigned 16-bit record count, then
        // that many records. The loop ends only when the buffer is exhausted, so leftover bytes
        // too short for a block make getShort throw BufferUnderflowException.
        while (buff.hasRemaining()) {
            // Team ID
            int teamId = ((int) buff.getShort()) & 0xffff;
            // Number of positions
            int numPntsThisTeam = ((int) buff.getShort()) & 0xffff;

            // The lookup may return null for an unknown id. Its records are still read so the
            // buffer stays aligned, and addPositionToTeamAtTime then drops them.
            team = ybRaceSession.getSession().getTeamWithId(teamId);

            numTeamsParsed++;

            // Init some working values
            int posTime = 0;
            // These carry the previous record's values between iterations, so each delta record is
            // applied on top of the last decoded one. They restart at zero for every team, so a
            // delta before any absolute record starts from time 0 and zero coordinates.
            float latitude = 0.0f;
            float longitude = 0.0f;
            float heading = 0.0f;
            byte heel = 0;
            short speed = 0;
            float gValue = 0.0f;

            // Iterate over positions for this team
            for (int i = 0; i < numPntsThisTeam; ++i) {
                // Check if the lead byte indicates delta
                byte delta;
                // mark, get and reset peek at the lead byte without consuming it, so its high bit
                // stays part of the first field read below.
                buff.mark();
                // First get
                delta = buff.get();
                buff.reset();
                numPosParsed++;

                if ((delta & 0x80) == 128) {
                    // Mask MSB
                    int negTime = ((int) buff.getShort()) & 0x7fff;
                    posTime -= negTime;
                    // Latitude and longitude deltas are signed shorts in units of 1/100000 degree:
                    // 250 adds 0.0025.
                    float latDiff = (float) buff.getShort() / 100000.0f;
                    latitude += latDiff;
                    float lonDiff = (float) buff.getShort() / 100000.0f;
                    longitude += lonDiff;
                    // Speed and heel are stored raw even in delta records and replace the old
                    // value, while heading and gValue below are added to the running value.
                    if (hasRawSpeed) {
                        short baseSpeed = buff.getShort();
                        speed = baseSpeed;
                    }
                    if (hasRawHeading) {
                        int baseHeading = buff.getShort();
                        float headingDegf = baseHeading;
                        heading += headingDegf;
                    }
                    if (hasRawHeel) {
                        byte baseHeel = buff.get();
                        heel = baseHeel;
                    }
                    if (hasRawGValue) {
                        int intVal = buff.getShort();
                        // Delta gValue uses a different scale from the absolute form: a 3.2E06
                        // divisor here against 2.1E09 there.
                        float boatSpeedInKtsf = (float) intVal / 3.2E06F;
                        gValue += boatSpeedInKtsf;
                    }

                } else {
                    // Absolute
                    posTime = buff.getInt() + raceStartTime;
                    float latAbs = ((float) buff.getInt()) / 100000.0f;
                    latitude = latAbs;
                    float lonAbs = ((float) buff.getInt()) / 100000.0f;
                    longitude = lonAbs;
                    if (hasRawSpeed) {
                        short baseSpeed = buff.getShort();
                        speed = baseSpeed;
                    }
                    if (hasRawHeading) {
                        int baseHeading = buff.getInt();
                        heading = (float) baseHeading;
                    }
                    if (hasRawHeel) {
                        byte baseHeel = buff.get();
                        heel = baseHeel;
                    }
                    if (hasRawGValue) {
                        int intVal = buff.getInt();
                        float boatSpeedInKtsf = (float) intVal / 2.1E09F;
                        gValue = boatSpeedInKtsf;
                    }
                }

                // Called once per record, including records for unknown teams.
                addPositionToTeamAtTime(team, posTime, latitude, longitude, heading, heel, speed, gValue);
            }

        }

        Log.i("BINARY", "BINARY OUT");
        Log.d("BINARY", numTeamsParsed + " teams parsed, " + numPosParsed + " parsed, " + newTeamPositions + " updated");

        return true;
    }

    /**
     * Inserts one decoded point into the team's parallel Time and Positions lists. binarySearch
     * assumes Time is sorted ascending, and a negative result encodes the insertion point: -3
     * becomes index 2, which keeps both lists sorted and aligned. A time already present returns a
     * non-negative index and the new point is discarded, so re-fetching overlapping data adds no
     * duplicates.
     */
    static private void addPositionToTeamAtTime(Team team, Integer time, Float lat, Float lng, Float heading, Byte heelAngle, Short speed, Float calculatedBoatSpeed) {
        if (team == null) return;

        Position bp = new Position(lat, lng, heading, heelAngle, speed,calculatedBoatSpeed);

        int idx = Collections.binarySearch(team.Time, time);

        if (idx < 0) {
            int newIdx = Math.abs(idx) - 1;
            team.Positions.add(newIdx, bp);
            team.Time.add(newIdx, time);
        }
    }

}
