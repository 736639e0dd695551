package com.solvefen.lib.propeller;

/**
 * The local notifications scheduled for a tournament; the value names its text in the tournament data.
 */
enum PropellerSDKLocalNotification {
    TOURNAMENT_END("tournamentEnd"),
    TOURNAMENT_END_WARN("tournamentEndWarn"),
    TOURNAMENT_START("tournamentStart"),
    TOURNAMENT_START_WARN("tournamentStartWarn");

    private final String mValue;

    PropellerSDKLocalNotification(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }

    /**
     * Returns the alarm ID of this notification for the given tournament.
     */
    public String notificationId(String tournamentId) {
        // Joined with a dot: TOURNAMENT_END for tournament "42" gives "tournamentEnd.42", so IDs
        // differ by type and tournament.
        return mValue + "." + tournamentId;
    }
}
