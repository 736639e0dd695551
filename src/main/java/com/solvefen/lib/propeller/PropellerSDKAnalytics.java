/*
 * Builds analytics events as JSON and posts them, without waiting, to the analytics URL read from
 * the dynamic data. init stores the fields common to every event once, and instance() gives that
 * object to callers. send adds to those fields the event name, the user's analytics ID, the time
 * and the properties. Neither send method checks shouldSendAnalytics, so callers decide on
 * sampling. An error is sent as the event "error", with errorEvent naming the event that failed.
 */
package com.solvefen.lib.propeller;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends analytics events, as JSON, to the analytics URL of the dynamic data.
 */
final class PropellerSDKAnalytics {

    /**
     * Each value is the event name written to the "event" field, or to "errorEvent" for errors.
     */
    enum Event {
        APP_RUN("appRun"),
        ACTIVE_USER("activeUser"),
        LAUNCH("launch"),
        LAUNCH_WITH_RESULT("launchWithResult"),
        FUEL_API("fuelApi"),
        HARVEST_LOGIN("harvestLogin"),
        REQUEST_USER_INFO("requestUserInfo"),
        REQUEST_USER_VALUES("requestUserValues"),
        TRANSACTION_SERVER_CONNECTION("transactionServerConnection");

        private final String mValue;

        Event(String value) {
            mValue = value;
        }

        String value() {
            return mValue;
        }
    }

    /**
     * The values are the keys written inside the "properties" object.
     */
    enum Property {
        APP_RUN_TYPE("appRunType"),
        CONTEXT("context"),
        TOURNAMENT_ID("tournamentID"),
        MATCH_ID("matchID");

        private final String mValue;

        Property(String value) {
            mValue = value;
        }

        String value() {
            return mValue;
        }
    }

    enum ErrorDataField {
        CODE("code"),
        DATA("data"),
        URL("url");

        private final String mValue;

        ErrorDataField(String value) {
            mValue = value;
        }

        String value() {
            return mValue;
        }
    }

    /**
     * Stays null until init runs, so instance() returns null before then.
     */
    private static PropellerSDKAnalytics sInstance;
    /**
     * Filled once by the constructor and copied into the JSON of every event.
     */
    private final Map<String, Object> mSource = new HashMap<>();

    private PropellerSDKAnalytics(String gameId, String analyticsId, String osType, String osVersion, String platform, String launcherVersion, String buildNumber) {
        mSource.put("gameID", gameId);
        mSource.put("analyticsID", analyticsId);
        mSource.put("osType", osType);
        mSource.put("osVersion", osVersion);
        mSource.put("platform", platform);
        mSource.put("launcherVersion", launcherVersion);
        mSource.put("buildNumber", buildNumber);
    }

    /**
     * Only the first call has any effect.
     */
    static void init(String gameId, String analyticsId, String osType, String osVersion, String platform, String launcherVersion, String buildNumber) {
        if (sInstance == null) {
            sInstance = new PropellerSDKAnalytics(gameId, analyticsId, osType, osVersion, platform, launcherVersion, buildNumber);
        }
    }

    static PropellerSDKAnalytics instance() {
        return sInstance;
    }

    /**
     * A user sends analytics when the hash of the user's analytics ID falls in the sample: one user
     * in ANALYTICS_SAMPLING_FACTOR.
     */
    boolean shouldSendAnalytics(Context context) {
        // A Long-typed entry yields a Long, either stored or the default 1, so the cast holds.
        long samplingFactor = (Long) PropellerSDKDynamicData.ANALYTICS_SAMPLING_FACTOR.value(context);

        // A factor of 0 or less is treated like 1, which also keeps floorMod from dividing by
        // zero.
        if (samplingFactor <= 1) {
            return true;
        }

        String userAnalyticsId = getUserAnalyticsId(context);
        // floorMod keeps the remainder non-negative for negative hash codes: with factor 10, a
        // hash of -7 gives 3 and is left out, while 20 gives 0 and is sent. A user with no stored
        // analytics ID is never sampled in.
        return userAnalyticsId != null && Math.floorMod(userAnalyticsId.hashCode(), samplingFactor) == 0;
    }

    void sendAnalytics(Context context, Event event) {
        sendAnalytics(context, event, null);
    }

    void sendAnalytics(Context context, Event event, Map<Property, Object> properties) {
        // The enum keys become their wire names, and a null map gives an empty one, so
        // "properties" is always an object.
        Map<String, Object> propertyValues = new HashMap<>();

        if (properties != null) {
            for (Map.Entry<Property, Object> entry : properties.entrySet()) {
                propertyValues.put(entry.getKey().value(), entry.getValue());
            }
        }

        send(context, event.value(), propertyValues, null);
    }

    void sendErrorAnalytics(Context context, Event event, String message) {
        sendErrorAnalytics(context, event, message, null);
    }

    /**
     * Errors are sent whatever the sampling.
     */
    void sendErrorAnalytics(Context context, Event event, String message, Map<String, Object> data) {
        Map<String, Object> error = new HashMap<>();
        error.put("message", message);

        if (data != null) {
            error.put("data", data);
        }

        // The event name is fixed to "error", and the failed event's name goes into errorEvent.
        send(context, "error", error, event.value());
    }

    private static String getUserAnalyticsId(Context context) {
        Bundle userDetails = PropellerSDKStorage.loadUserDetails(context);
        // Null when no user details have been stored yet.
        return userDetails == null ? null : userDetails.getString(PropellerSDKUserDetail.ANALYTICS_ID.value());
    }

    private void send(Context context, String eventName, Map<String, Object> properties, String errorEvent) {
        byte[] payload;

        try {
            JSONObject json = JSONHelper.toJSONObject(mSource);
            json.put("event", eventName);
            // putOpt leaves the key out when errorEvent is null, so plain events carry no
            // errorEvent field.
            json.putOpt("errorEvent", errorEvent);
            // org.json drops the key when the value is null, so events sent before the user
            // details exist have no userAnalyticsID.
            json.put("userAnalyticsID", getUserAnalyticsId(context));
            // Whole seconds since the epoch: 5,999 ms gives 5.
            json.put("time", System.currentTimeMillis() / 1000);
            json.put("properties", JSONHelper.toJSONObject(properties));
            payload = json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException jsonException) {
            // An event that cannot be encoded is dropped, and nothing is posted.
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException, "Problem encoding the analytics event " + eventName);
            return;
        }

        // The URL is read on every send, so new dynamic data applies from the next event.
        final Uri uri = Uri.parse((String) PropellerSDKDynamicData.ANALYTICS_API_URL.value(context));

        // Analytics failures are only logged, so that they never report themselves.
        PropellerSDKUtil.getHttpClient(PropellerSDKUtil.getBaseUrl(uri)).post(PropellerSDKUtil.getUrlPath(uri), "application/json", payload, new AsyncCallback() {
            public void onComplete(HttpResponse httpResponse) {
                // Any status other than exactly 200, other 2xx codes included, is logged as a
                // failure.
                if (httpResponse.getStatus() != 200) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Analytics request failed with HTTP status " + httpResponse.getStatus() + " for " + uri);
                }
            }

            public void onError(Exception exception) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Analytics request failed for " + uri + ": " + exception);
            }
        });
    }
}
