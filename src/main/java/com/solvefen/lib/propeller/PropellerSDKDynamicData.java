package com.solvefen.lib.propeller;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings the servers may change. Each value comes from the dynamic data that
 * PropellerSDK.handleDynamicData stores, else from its default; server URLs default to the
 * current environment's.
 */
enum PropellerSDKDynamicData {
    /**
     * The null defaults of the URL keys are never returned: defaultValue reads them from the
     * environment.
     */
    ONLINE_SDK_URL("onlineSdkUrl", String.class, null),
    FUEL_API_URL("fuelApiUrl", String.class, null),
    TOURNAMENT_API_URL("tournamentApiUrl", String.class, null),
    CHALLENGE_API_URL("challengeApiUrl", String.class, null),
    CDN_API_URL("cdnApiUrl", String.class, null),
    TRANSACTION_API_URL("transactionApiUrl", String.class, null),
    DYNAMICS_API_URL("dynamicsApiUrl", String.class, null),
    /**
     * This default is the same for every environment.
     */
    ANALYTICS_API_URL("analyticsApiUrl", String.class, "https://analytics.propeller.solvefen.example/events"),
    /**
     * One user in this many sends analytics.
     */
    ANALYTICS_SAMPLING_FACTOR("analyticsSamplingFactor", Long.class, 1L),
    /**
     * Cooldowns, in seconds.
     */
    COOLDOWN_REQUEST_DYNAMIC_DATA("cooldownRequestDynamicData", Long.class, 3600L),
    COOLDOWN_SYNC_CHALLENGE_COUNTS("cooldownSyncChallengeCounts", Long.class, 60L),
    COOLDOWN_SYNC_TOURNAMENT_INFO("cooldownSyncTournamentInfo", Long.class, 300L),
    COOLDOWN_SYNC_USER_VALUES("cooldownSyncUserValues", Long.class, 300L),
    /**
     * The delay before a failed match result is submitted again, in milliseconds.
     */
    REQUEST_RETRY_DELAY_SUBMIT_MATCH_RESULT("requestRetryDelaySubmitMatchResult", Long.class, 30000L),
    /**
     * How often a failed match result is submitted again; 0 or less for no limit.
     */
    REQUEST_RETRY_LIMIT_SUBMIT_MATCH_RESULT("requestRetryLimitSubmitMatchResult", Long.class, 5L),
    /**
     * The image URLs shown while the SDK page loads.
     */
    LANDSCAPE_LOADING_SCREEN("landscapeLoadingScreen", String.class, ""),
    PORTRAIT_LOADING_SCREEN("portraitLoadingScreen", String.class, "");

    private final String mKey;
    private final Class<?> mType;
    /**
     * Either Long.class or String.class; value() accepts a stored entry only if its data type
     * suits this.
     */
    private final Object mDefaultValue;

    PropellerSDKDynamicData(String key, Class<?> type, Object defaultValue) {
        mKey = key;
        mType = type;
        mDefaultValue = defaultValue;
    }

    String key() {
        return mKey;
    }

    /**
     * Read at each call, so a change of environment or of the DEBUG URLs applies at once. With no
     * environment, PRODUCTION is used.
     */
    Object defaultValue() {
        PropellerSDKEnvironment environment = PropellerSDK.getEnvironment();

        if (environment == null) {
            environment = PropellerSDKEnvironment.PRODUCTION;
        }

        switch (this) {
            case ONLINE_SDK_URL: return environment.onlineSdkUrl();
            case FUEL_API_URL: return environment.fuelApiUrl();
            case TOURNAMENT_API_URL: return environment.tournamentApiUrl();
            case CHALLENGE_API_URL: return environment.challengeApiUrl();
            case CDN_API_URL: return environment.cdnApiUrl();
            case TRANSACTION_API_URL: return environment.transactionApiUrl();
            case DYNAMICS_API_URL: return environment.dynamicsApiUrl();
            default: return mDefaultValue;
        }
    }

    /**
     * Returns the stored value when there is one of the right type, else the default.
     */
    Object value(Context context) {
        Bundle dynamicData = PropellerSDKStorage.loadDynamicData(context);
        // Each stored entry is a JSON object string holding a data type and a data value.
        JSONObject data = dynamicData == null ? null : JSONHelper.parseJSONObject(dynamicData.getString(mKey));

        if (data != null) {
            FuelAPI.DataType dataType = FuelAPI.DataType.findByValue(data.optString(FuelAPI.DataField.DATA_TYPE.value()));
            String field = FuelAPI.DataField.DATA_VALUE.value();

            try {
                // A Long setting accepts only INTEGER entries; a DECIMAL one falls back to the
                // default.
                if (mType == Long.class && dataType == FuelAPI.DataType.INTEGER) {
                    return data.getLong(field);
                } else if (mType == String.class && dataType != null && dataType != FuelAPI.DataType.INTEGER
                           && dataType != FuelAPI.DataType.DECIMAL && dataType != FuelAPI.DataType.BOOLEAN) {
                    // A String setting accepts any known type except INTEGER, DECIMAL and BOOLEAN;
                    // an unknown type finds null and falls back to the default.
                    return data.getString(field);
                }
            } catch (JSONException jsonException) {
                // A matching type with a missing or bad value logs here and again below, then uses
                // the default.
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException, "Invalid dynamic data value for " + mKey);
            }

            // Reached for every unusable entry, whether its type or its value is wrong.
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unusable dynamic data for " + mKey + ": " + data);
        }

        // Also the result when nothing is stored for the key.
        return defaultValue();
    }
}
