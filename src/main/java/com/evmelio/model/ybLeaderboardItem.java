/*
 * Holds one leaderboard row's raw race values and preformatted strings, and renders distances and
 * speeds as text in the unit chosen by the current race session. Distance getters pass integer
 * fields through formatInteger, and speed getters pass float fields through formatFloat. Both
 * return "-" until the row has started.
 */
package com.evmelio.model;

import java.util.Locale;

/**
 * Represents one row in the leaderboard.
 */

@SuppressWarnings("WeakerAccess")
public class ybLeaderboardItem {

    /*
    The raw fields of the leaderboard item.
     */

    public Tag tag;
    public Team team;

    public int elapsed;
    public int eElapsedR;
    public int eElapsedS;
    public int eFinishR;
    public int eFinishS;
    public int cElapsed;
    public int cElapsedR;
    public int cElapsedS;

    public int d24;
    public int dmg;
    public int dtf;
    public float dfs;

    public float vmgS;
    public float vmgR;

    public Integer rankS;
    public Integer rankR;

    public double tcf;
    public int finishAt;

    public ybRaceStatus status;
    public Boolean finished = false;
    public Boolean started = false;

    public boolean old = false;

    /*
    These are the preformatted strings of this particular data.
     */

    public String elapsedFormatted;
    public String cElapsedFormatted;
    public String eElapsedSFormatted;
    public String ceElapsedSFormatted;
    public String eElapsedRFormatted;
    public String ceElapsedRFormatted;

    /**
     * Treats value as metres, converts it to the session unit and rounds it: metric divides by
     * 1000, nautical multiplies by 0.000539957, statute multiplies by 0.0006213712. For example,
     * 5500 gives "6 M" in metric and "3 NM" in nautical.
     */
    public String formatInteger(int value) {
        ybMapUnit unit = ybRaceSession.getSession().mapUnit;
        if (started) {
            if (unit == ybMapUnit.MU_METRIC)
                return Math.round((float) (value / 1000.0)) + " M";
            else if (unit == ybMapUnit.MU_NAUTICAL)
                return Math.round(value * 0.000539957f) + " NM";
            else if (unit == ybMapUnit.MU_STATUTE)
                return Math.round(value * 0.0006213712f) + " M";
        }
        // Also reached when the session unit matches none of the three branches.
        return "-";
    }

    public String formatFloat(float value) {
        return formatFloat(value, 1);
    }

    /**
     * Treats value as km/h: metric prints it with no suffix, nautical divides by 1.852 and adds "
     * knots", statute multiplies by 0.6213712 and adds " mph". Locale.UK fixes the dot as the
     * decimal separator, so 18.52 in nautical with one decimal gives "10.0 knots". Zero or
     * negative values give "-".
     */
    public String formatFloat(float value, int decimals) {
        String floatFormat = "%." + decimals + "f";
        ybMapUnit unit = ybRaceSession.getSession().mapUnit;
        if (started&&value>0) {
            if (unit == ybMapUnit.MU_METRIC)
                return String.format(Locale.UK, floatFormat, value);
            else if (unit == ybMapUnit.MU_NAUTICAL)
                return String.format(Locale.UK, floatFormat, value / 1.852f) + " knots";
            else if (unit == ybMapUnit.MU_STATUTE)
                return String.format(Locale.UK, floatFormat, value * 0.6213712f) + " mph";
        }
        return "-";
    }

    public String getFormattedDtf() {
        return finished ? "Finished" : formatInteger(dtf);
    }

    public String getFormattedD24() {
        return formatInteger(d24);
    }

    public String getFormattedDmg() {
        return formatInteger(dmg);
    }

    public String getFormattedVmgS() {
        return formatFloat(vmgS);
    }

    public String getFormattedVmgR() {
        return formatFloat(vmgR);
    }

    public String getFormattedDfs() {
        // dfs is divided by 1000 first, so 2500 in metric gives "2.50 km".
        return formatFloat(dfs / 1000, 2) + " km";
    }

}
