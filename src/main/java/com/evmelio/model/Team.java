/*
 * Holds one team's details, its position history with matching times, and its current and previous
 * fixes. byDtf sorts teams by distance. getIndexForTime and latestTime read the Time list while
 * holding the lock on Positions.
 */
package com.evmelio.model;

import android.graphics.Bitmap;

import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collections;

public class Team extends AtlasObject {
    /**
     * Sorts ascending by dtf, with teams lacking a current position placed last; two such teams
     * compare equal.
     */
    public final static Ordering<Team> byDtf = new Ordering<Team>() {
        @Override
        public int compare(Team a, Team b) {

            if (a.currentPosition != null && b.currentPosition != null)
                return Float.compare(a.currentPosition.dtf, b.currentPosition.dtf);

            if (a.currentPosition == null)
                return b.currentPosition == null ? 0 : 1;

            return -1;
        }
    };

    public Integer teamId;
    public String name;
    public int startedAt;
    public int finishedAt;
    public String captain;
    public String sail;
    public String iconType;
    public String colour;
    public String model;
    public String owner;
    public String url;
    public String explain;
    public String tcf1;
    public String tcf3;
    public String flag;
    public String markerText;
    public ybRaceStatus status;
    public Integer maxLaps;
    public Bitmap icon;
    public Integer drawnLap = null;
    public ArrayList<Position> Positions = new ArrayList();
    public ArrayList<Integer> Time = new ArrayList();
    public Boolean selected = false;
    public Position previousPosition;
    public Position currentPosition;
    public Integer currentTime;
    public Integer previousTime;

    public Boolean isLappable() {
        // Throws NullPointerException when iconType is null.
        if (iconType.contains("LAP"))
            return true;
        return false;
    }

    public int getIndexForTime(Integer time) {
        int indexLeft;

        synchronized (Positions) {
            // Time must be ascending. binarySearch returns -(insertion point) - 1 on a miss, which
            // this turns back into the insertion point before clamping to the last index. With
            // Time [10, 20, 30], time 25 gives 2, and time 40 gives 3, clamped to 2; an empty list
            // gives 0.
            indexLeft = Collections.binarySearch(Time, time);
            if (indexLeft < 0)
                indexLeft = Math.abs(indexLeft) - 1;

            if (indexLeft >= Time.size())
                indexLeft = Time.size() - 1;

            if (indexLeft < 0)
                indexLeft = 0;
        }

        return indexLeft;
    }

    /**
     * Returns null when no time is held.
     */
    public Integer latestTime() {
        synchronized (Positions) {
            if (Time.size() > 0) {
                return Time.get(Time.size() - 1);

            }
        }

        return null;
    }
}
