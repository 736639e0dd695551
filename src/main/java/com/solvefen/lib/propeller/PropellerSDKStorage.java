/*
 * Persists the SDK's state in one private SharedPreferences file, reached through the application
 * context, with a store and load pair for each kind of data. Strings are stored directly, and a
 * null value removes the key. Bundles pass through JSONHelper as JSON text on the way in and on
 * the way out. Cooldowns, the run count and the notification mask are kept as numbers. Every store
 * writes with commit, so it blocks until the write ends and returns whether it succeeded.
 */
package com.solvefen.lib.propeller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's private storage on the device, kept in one SharedPreferences file. Bundles are kept
 * as JSON text.
 */
final class PropellerSDKStorage {

    /**
     * The name of the preferences file; changing it would leave all earlier stored data behind.
     */
    private static final String PREFERENCES_NAME = "PropellerSDK";
    private static final String USER_DETAILS = "userDetails";
    private static final String SOCIAL_LOGIN_DATA = "socialLoginData";
    private static final String LAST_MATCH_RESULT = "lastMatchResult";
    private static final String LAST_ONLINE_MATCH_RESULT = "lastOnlineMatchResult";
    private static final String TOURNAMENT_INFO = "tournamentInfo";
    private static final String DYNAMIC_DATA = "dynamicData";
    private static final String CACHED_IMAGE_DATA = "cachedImageData";
    /**
     * Prepended to each cooldown key, so cooldown "daily" is kept under "cooldown.daily" and stays
     * apart from the fixed keys.
     */
    private static final String COOLDOWN_PREFIX = "cooldown.";
    private static final String USER_CONDITIONS = "userConditions";
    private static final String USER_VALUES = "userValues";
    private static final String FUEL_DATA = "fuelData";
    private static final String APPLICATION_RUNS = "applicationRuns";
    private static final String ENABLED_NOTIFICATIONS_MASK = "enabledNotificationsMask";
    private static final String UID = "uid";

    /**
     * Set once this process has counted its application run.
     */
    private static boolean sApplicationDataStored;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private PropellerSDKStorage() {
    }

    /**
     * The application context makes any Activity or Service context reach the same file.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private static boolean storeString(Context context, String key, String value) {
        SharedPreferences.Editor editor = getPreferences(context).edit();

        // A null value removes the key, so a later loadString returns null, just as for a key
        // never stored.
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }

        // commit writes synchronously and returns false when the write fails; the public store
        // methods pass that result on.
        return editor.commit();
    }

    private static String loadString(Context context, String key) {
        // Returns null for a key that was never stored or was removed.
        return getPreferences(context).getString(key, null);
    }

    /**
     * Stores the bundle as JSON text; null or an empty bundle clears the entry.
     */
    private static boolean storeBundle(Context context, String key, Bundle bundle) {
        String value = null;

        if (bundle != null && !bundle.isEmpty()) {
            try {
                value = JSONHelper.toJSONObject(bundle).toString();
            } catch (JSONException jsonException) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException, "Problem storing " + key);
                // On a conversion failure nothing is written, so the value stored before stays in
                // place.
                return false;
            }
        }

        return storeString(context, key, value);
    }

    private static Bundle loadBundle(Context context, String key) {
        // The stored text is null when nothing is kept; when JSONHelper yields no object, the
        // method returns null.
        JSONObject json = JSONHelper.parseJSONObject(loadString(context, key));

        if (json != null) {
            try {
                return JSONHelper.toBundle(json);
            } catch (JSONException jsonException) {
                // A stored value that cannot become a Bundle is logged and treated as absent.
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException, "Problem loading " + key);
            }
        }

        return null;
    }

    static boolean storeUserDetails(Context context, Bundle userDetails) {
        return storeBundle(context, USER_DETAILS, userDetails);
    }

    static Bundle loadUserDetails(Context context) {
        return loadBundle(context, USER_DETAILS);
    }

    static boolean storeSocialLoginData(Context context, String socialLoginData) {
        return storeString(context, SOCIAL_LOGIN_DATA, socialLoginData);
    }

    static String loadSocialLoginData(Context context) {
        return loadString(context, SOCIAL_LOGIN_DATA);
    }

    static boolean storeLastMatchResultData(Context context, Bundle matchResult) {
        return storeBundle(context, LAST_MATCH_RESULT, matchResult);
    }

    static Bundle loadLastMatchResultData(Context context) {
        return loadBundle(context, LAST_MATCH_RESULT);
    }

    static boolean storeLastOnlineMatchResultData(Context context, Bundle matchResult) {
        return storeBundle(context, LAST_ONLINE_MATCH_RESULT, matchResult);
    }

    static Bundle loadLastOnlineMatchResultData(Context context) {
        return loadBundle(context, LAST_ONLINE_MATCH_RESULT);
    }

    static boolean storeTournamentInfoData(Context context, String tournamentInfo) {
        return storeString(context, TOURNAMENT_INFO, tournamentInfo);
    }

    static String loadTournamentInfoData(Context context) {
        return loadString(context, TOURNAMENT_INFO);
    }

    static boolean storeDynamicData(Context context, Bundle dynamicData) {
        return storeBundle(context, DYNAMIC_DATA, dynamicData);
    }

    static Bundle loadDynamicData(Context context) {
        return loadBundle(context, DYNAMIC_DATA);
    }

    static boolean storeCachedImageData(Context context, Bundle cachedImageData) {
        return storeBundle(context, CACHED_IMAGE_DATA, cachedImageData);
    }

    /**
     * The index of cached image files by image key; empty while nothing is cached.
     */
    static Bundle loadCachedImageData(Context context) {
        Bundle cachedImageData = loadBundle(context, CACHED_IMAGE_DATA);
        // Returning a fresh empty Bundle instead of null lets callers add entries and store it
        // back without a null check.
        return cachedImageData == null ? new Bundle() : cachedImageData;
    }

    static boolean storeCooldownData(Context context, String key, long endDate) {
        // Kept as a long under the prefixed key; nothing in this class removes it, it is only
        // overwritten.
        return getPreferences(context).edit().putLong(COOLDOWN_PREFIX + key, endDate).commit();
    }

    /**
     * Returns the stored end date of the cooldown, or 0 when none is stored.
     */
    static long loadCooldownData(Context context, String key) {
        return getPreferences(context).getLong(COOLDOWN_PREFIX + key, 0L);
    }

    static boolean storeUserConditions(Context context, Bundle userConditions) {
        return storeBundle(context, USER_CONDITIONS, userConditions);
    }

    static Bundle loadUserConditions(Context context) {
        return loadBundle(context, USER_CONDITIONS);
    }

    static boolean storeUserValues(Context context, Bundle userValues) {
        return storeBundle(context, USER_VALUES, userValues);
    }

    static Bundle loadUserValues(Context context) {
        return loadBundle(context, USER_VALUES);
    }

    static boolean storeFuelData(Context context, Bundle fuelData) {
        return storeBundle(context, FUEL_DATA, fuelData);
    }

    /**
     * Counts the application's runs: only the first call of each process adds one.
     */
    static void storeApplicationData(Context context) {
        // The flag is static, so it lasts for the process: once a run is counted, later calls do
        // nothing. For example, with 3 runs stored, the first call writes 4 and sets the flag, and
        // a second call leaves 4.
        if (!sApplicationDataStored) {
            // The flag takes commit's result, so a failed write leaves it false and the next call
            // tries again.
            sApplicationDataStored = getPreferences(context).edit().putInt(APPLICATION_RUNS, loadApplicationRuns(context) + 1).commit();
        }
    }

    static int loadApplicationRuns(Context context) {
        // Returns 0 until the first run is counted.
        return getPreferences(context).getInt(APPLICATION_RUNS, 0);
    }

    static boolean storeEnabledNotificationsMask(Context context, int mask) {
        return getPreferences(context).edit().putInt(ENABLED_NOTIFICATIONS_MASK, mask).commit();
    }

    static int loadEnabledNotificationsMask(Context context) {
        // Returns 0 both when the stored mask is 0 and when none was ever stored;
        // hasEnabledNotificationsMask tells these cases apart.
        return getPreferences(context).getInt(ENABLED_NOTIFICATIONS_MASK, 0);
    }

    static boolean hasEnabledNotificationsMask(Context context) {
        return getPreferences(context).contains(ENABLED_NOTIFICATIONS_MASK);
    }

    static boolean storeUID(Context context, String uid) {
        return storeString(context, UID, uid);
    }

    static String loadUID(Context context) {
        // Returns null until getUID in PropellerSDKUtil first creates and stores an ID.
        return loadString(context, UID);
    }
}
