/*
 * Holds the parameter names exchanged with the SDK page and the servers, each as the string
 * returned by value(). Some enum names differ from their strings: LANG_CODE is "lang",
 * PLATFORM_VERSION is "platform" and SDK_ACTION is "action".
 */
package com.solvefen.lib.propeller;

/**
 * Names of the parameters exchanged with the SDK page and the servers.
 */
enum PropellerSDKParam {
    ALLOW_CACHE("allowCache"),
    ANALYTICS_ID("analyticsID"),
    BUILD_NUMBER("buildNumber"),
    COUNTRY_CODE("countryCode"),
    DEVELOPMENT("development"),
    DEVICE_ID("deviceID"),
    GAME_BUILD("gameBuild"),
    GAME_ID("gameID"),
    GAME_SECRET("gameSecret"),
    GAME_VERSION("gameVersion"),
    HOST_LOGIN("hostLogin"),
    LANG_CODE("lang"),
    LAUNCHER_VERSION("launcherVersion"),
    MATCH_ID("matchID"),
    NOTIFICATION_PROVIDER("notificationProvider"),
    NOTIFICATION_TOKEN("notificationToken"),
    NOTIFICATION_VERSION("notificationVersion"),
    OS_TYPE("osType"),
    OS_VERSION("osVersion"),
    PLATFORM_VERSION("platform"),
    RESOLUTION_LONG("resolutionLong"),
    RESOLUTION_SHORT("resolutionShort"),
    SCORE("score"),
    SCREEN_DENSITY("screenDensity"),
    SDK_ACTION("action"),
    TIMEZONE("timezone"),
    TOURNAMENT_ID("tournamentID"),
    TYPE("type"),
    USER_CONDITIONS("userConditions"),
    USER_CONDITIONS_AUTOS("userConditionsAutos"),
    USER_PRESENT("userPresent"),
    VERSION("version");

    private final String mValue;

    PropellerSDKParam(String value) {
        mValue = value;
    }

    /**
     * Code that builds or reads messages must use this string, not name(), which gives the enum
     * constant's name.
     */
    public String value() {
        return mValue;
    }
}
