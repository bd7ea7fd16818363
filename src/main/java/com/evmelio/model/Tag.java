/*
 * Data holder for one tag, with display settings and three untyped lists, Teams, LeaderboardStart
 * and LeaderboardRecent, created empty for callers to fill.
 */
package com.evmelio.model;

import java.util.ArrayList;

public class Tag {
    public Integer tagId;
    public String name;
    public boolean has_lb;
    public ybTeamDisplay show;
    public int laps;
    public int sort;
    public int start;
    public String handicap;

    public ArrayList Teams = new ArrayList();
    public ArrayList LeaderboardStart = new ArrayList();
    public ArrayList LeaderboardRecent = new ArrayList();

    public Tag() {

    }
}
