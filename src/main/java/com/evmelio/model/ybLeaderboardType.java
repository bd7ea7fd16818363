package com.evmelio.model;

/**
 * The enum which defines possible leaderboards types.
 */

public enum ybLeaderboardType {
    /**
     * Leaderboard ranked by the latest known position.
     */
    LB_RECENT,  // Current position
    /**
     * Leaderboard as it stood at the start.
     */
    LB_START    // At start
}
