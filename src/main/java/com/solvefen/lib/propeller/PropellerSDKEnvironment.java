/*
 * Holds the three server sets the SDK can use, each with an analytics ID and seven base URLs.
 * PRODUCTION and SANDBOX are fixed when the enum loads. DEBUG starts with every field null and is
 * filled in later by setDebugEnvironment. Enum constants are single process-wide objects, so that
 * call changes DEBUG for every reader, such as the URL defaults in PropellerSDKDynamicData. Until
 * it runs, every DEBUG getter except value() returns null.
 */
package com.solvefen.lib.propeller;

/**
 * The server sets the SDK talks to. DEBUG holds the URLs a host gives through
 * PropellerSDK.useDebugServers.
 */
enum PropellerSDKEnvironment {
    /**
     * The argument order is name, analytics ID, then the online SDK, fuel API, tournament,
     * challenge, CDN, transaction and dynamics URLs.
     */
    PRODUCTION("production", "propeller-production",
               "https://sdk.propeller.solvefen.example",
               "https://api.propeller.solvefen.example",
               "https://tournament.propeller.solvefen.example",
               "https://challenge.propeller.solvefen.example",
               "https://cdn.propeller.solvefen.example",
               "https://transaction.propeller.solvefen.example",
               "https://dynamics.propeller.solvefen.example"),
    SANDBOX("sandbox", "propeller-sandbox",
            "https://sdk-sandbox.propeller.solvefen.example",
            "https://api-sandbox.propeller.solvefen.example",
            "https://tournament-sandbox.propeller.solvefen.example",
            "https://challenge-sandbox.propeller.solvefen.example",
            "https://cdn-sandbox.propeller.solvefen.example",
            "https://transaction-sandbox.propeller.solvefen.example",
            "https://dynamics-sandbox.propeller.solvefen.example"),
    /**
     * Every field but the name is null until setDebugEnvironment fills them in.
     */
    DEBUG("debug", null, null, null, null, null, null, null, null);

    private final String mValue;
    /**
     * These fields are not final so that set can overwrite them on DEBUG after the enum has
     * loaded.
     */
    private String mAnalyticsId;
    private String mOnlineSdkUrl;
    private String mFuelApiUrl;
    private String mTournamentApiUrl;
    private String mChallengeApiUrl;
    private String mCdnApiUrl;
    private String mTransactionApiUrl;
    private String mDynamicsApiUrl;

    PropellerSDKEnvironment(String value, String analyticsId, String onlineSdkUrl, String fuelApiUrl, String tournamentApiUrl,
                            String challengeApiUrl, String cdnApiUrl, String transactionApiUrl, String dynamicsApiUrl) {
        // Only the name is fixed here; set assigns everything else.
        mValue = value;
        set(analyticsId, onlineSdkUrl, fuelApiUrl, tournamentApiUrl, challengeApiUrl, cdnApiUrl, transactionApiUrl, dynamicsApiUrl);
    }

    /**
     * The constructor and setDebugEnvironment both use this, so they assign the same eight fields
     * in the same order.
     */
    private void set(String analyticsId, String onlineSdkUrl, String fuelApiUrl, String tournamentApiUrl,
                     String challengeApiUrl, String cdnApiUrl, String transactionApiUrl, String dynamicsApiUrl) {
        mAnalyticsId = analyticsId;
        mOnlineSdkUrl = onlineSdkUrl;
        mFuelApiUrl = fuelApiUrl;
        mTournamentApiUrl = tournamentApiUrl;
        mChallengeApiUrl = challengeApiUrl;
        mCdnApiUrl = cdnApiUrl;
        mTransactionApiUrl = transactionApiUrl;
        mDynamicsApiUrl = dynamicsApiUrl;
    }

    /**
     * Sets the URLs and analytics ID of the DEBUG environment.
     */
    static void setDebugEnvironment(String onlineSdkUrl, String fuelApiUrl, String tournamentApiUrl, String challengeApiUrl,
                                    String cdnApiUrl, String transactionApiUrl, String dynamicsApiUrl, String analyticsId) {
        // setDebugEnvironment takes the analytics ID last, but set takes it first; swapping them
        // would store the ID in a URL field.
        DEBUG.set(analyticsId, onlineSdkUrl, fuelApiUrl, tournamentApiUrl, challengeApiUrl, cdnApiUrl, transactionApiUrl, dynamicsApiUrl);
    }

    /**
     * The environment's lowercase name, such as "sandbox".
     */
    String value() {
        return mValue;
    }

    String analyticsId() {
        return mAnalyticsId;
    }

    String onlineSdkUrl() {
        return mOnlineSdkUrl;
    }

    String fuelApiUrl() {
        return mFuelApiUrl;
    }

    String tournamentApiUrl() {
        return mTournamentApiUrl;
    }

    String challengeApiUrl() {
        return mChallengeApiUrl;
    }

    String cdnApiUrl() {
        return mCdnApiUrl;
    }

    String transactionApiUrl() {
        return mTransactionApiUrl;
    }

    String dynamicsApiUrl() {
        return mDynamicsApiUrl;
    }
}
