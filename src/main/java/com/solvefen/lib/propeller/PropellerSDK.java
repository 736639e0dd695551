package com.solvefen.lib.propeller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.turbomanage.httpclient.HttpResponse;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A singleton class that handles a Propeller game network requests, notifications, and activity events.
 * The methods herein are for performing explicit actions as specified by the game.
 */
public final class PropellerSDK implements PropellerSDKNotificationListener, FuelTransactionAPIListener {
    /**
     * The current file version.
     */
    private static final String CLIENT_VERSION = "4.3.198";
    /**
     * The launcher version reported to the servers.
     */
    private static final String LAUNCHER_VERSION = "4.3";
    /**
     * The application-specific Activity.
     */
    private static Activity sActivity;
    /**
     * Flag used by the implementing application to indicate if it maintains independent login functionality.
     */
    private static boolean sHasHostLoggedIn;
    /**
     * Locally stored deep link data from a notification, held until it is consumed by a launch or the web view.
     */
    private static Bundle sDeepLinkData;
    /**
     * Singleton instance of this class.
     */
    private static PropellerSDK sInstance;
    /**
     * Flag used to cache the Propeller SDK network environment in case configurations are set before being initialized.
     */
    private static PropellerSDKEnvironment sEnvironment;
    /**
     * The currently active Propeller SDK Activity.
     */
    private static PropellerSDKActivity sPropellerSDKActivity;
    /**
     * Key used with Intent extras to pass the launch parameters for the Propeller SDK.
     */
    static final String INTENT_EXTRA_LAUNCH_PARAMS = "intent_extra_psdk_launch_params";
    /**
     * Key used with Intent extras to pass the action for the Propeller SDK.
     */
    static final String INTENT_EXTRA_LAUNCH_ACTION = "intent_extra_psdk_launch_action";
    /**
     * Key used with Intent extras to pass the orientation for the Propeller SDK.
     */
    static final String INTENT_EXTRA_LAUNCH_ORIENTATION = "intent_extra_psdk_launch_orientation";
    /**
     * Key used with Intent extras to specify the volume control stream.
     */
    static final String INTENT_EXTRA_VOLUME_CONTROL_STREAM = "intent_extra_psdk_volume_control_stream";
    /**
     * Key used with Intent extras to pass the params for the Propeller SDK.
     */
    static final String INTENT_EXTRA_PARAMS = "intent_extra_psdk_params";
    /**
     * Key used with Intent extras to pass the URL for the Propeller SDK.
     */
    static final String INTENT_EXTRA_URL = "intent_extra_psdk_url";
    /**
     * Key used with Intent extras to pass the result for the Propeller SDK.
     */
    static final String INTENT_EXTRA_RESULT = "intent_extra_psdk_result";
    /**
     * Used to indicate if a Propeller SDK activity is being started.
     */
    private static boolean sIsStartingPropellerSDKActivity;
    /**
     * The application state from a notification that is pending an implicit launch broadcast.
     */
    private static PropellerSDKApplicationState sNotificationApplicationState;
    /**
     * Used to indicate if the application was paused and has not already been stopped.
     */
    static boolean sApplicationHasResumedFromBackground;
    /**
     * The request code to use when dealing with {@code Activity#startActivityForResult(Intent, int)}.
     */
    private static final int STARTACTIVITY_REQUEST_CODE = 12345;
    /**
     * The unique device ID used by the game.
     */
    private String mDeviceId;
    /**
     * The model of this device.
     */
    private String mPlatform;
    /**
     * The android OS version of this device.
     */
    private String mOSVersion;
    /**
     * The Propeller game ID provided during initialization of the SDK.
     */
    private String mGameId;
    /**
     * The Propeller game secret provided during initialization of the SDK.
     */
    private String mGameSecret;
    /**
     * The intent data received from the Propeller Activity for deferred processing.
     */
    private Intent mResultData;
    /**
     * The orientation in which the game's intended Activity should be launched.
     */
    private PropellerSDKOrientation mGameOrientation;
    /**
     * The default language code used by Propeller.
     */
    private String mGameLangCode;
    /**
     * The game's implemented interface listener.
     */
    private PropellerSDKListener mListener;
    /**
     * The last social action initiated by the SDK.
     */
    private PropellerSDKSocialAction mSocialActionInitiated;
    /**
     * Simple data storage of applicative social providers like Facebook, Twitter, etc.
     */
    private PropellerSDKSocialProviderManager mSocialProviderManager;
    /**
     * The challenge count for the game's user.
     */
    private int mChallengeCount;
    /**
     * The game's implemented notification listener.
     */
    private static PropellerSDKNotificationListener sNotificationListener;
    /**
     * The push notification token actively used by the Propeller SDK.
     */
    private static String sNotificationToken;
    /**
     * The most recent push notification token provided to the Propeller SDK.
     */
    private static String sNotificationTokenCache;
    /**
     * Flag used to indicate if the user details need to be updated with the current push notification details.
     */
    private static boolean sRequestUpdatePushNotificationDetails;
    /**
     * OS Type SDK sends to the server
     */
    private static final String OSTYPE = "Android";
    /**
     * The build number, derived from the client version.
     */
    private static final String BUILD_NUMBER = CLIENT_VERSION.substring(CLIENT_VERSION.lastIndexOf(".") + 1);
    /**
     * Identifier for the notification provider currently supported by the Propeller SDK.
     */
    private static final String NOTIFICATION_PROVIDER = "gcms";
    /**
     * Version of the notification provider currently supported by the Propeller SDK.
     */
    private static final String NOTIFICATION_VERSION = "2";
    /**
     * Key for the JSON payload within the GCM message.
     */
    private static final String NOTIFICATION_KEY_PAYLOAD = "payload";
    /**
     * Key for the APS data within the GCM message payload.
     */
    private static final String NOTIFICATION_KEY_APS = "aps";
    /**
     * Key for the number data within the local notification content.
     */
    private static final String NOTIFICATION_KEY_NUMBER = "number";
    /**
     * Key for the text data within the local notification content.
     */
    private static final String NOTIFICATION_KEY_TEXT = "text";
    /**
     * Key for the custom data within the GCM message.
     */
    private static final String NOTIFICATION_KEY_CUSTOM_DATA = "customData";
    /**
     * Key for the ticker data within the custom data content.
     */
    private static final String NOTIFICATION_KEY_TICKER = "ticker";
    /**
     * Key for the title data within the custom data content.
     */
    private static final String NOTIFICATION_KEY_TITLE = "title";
    /**
     * Key for the deep link data.
     */
    private static final String NOTIFICATION_KEY_DEEP_LINK = "deepLink";

    /**
     * The Propeller SDK initialization.
     *
     * @param gameId      Propeller game ID
     * @param gameSecret  Propeller game secret
     * @param environment the Propeller SDK network environment
     */
    private PropellerSDK(String gameId, String gameSecret, PropellerSDKEnvironment environment) {
        Assert.assertNotNull("The SDK environment is undefined", environment);
        Assert.assertTrue("The Fuel API server URL is undefined or the format is invalid", isValidUrl((String)PropellerSDKDynamicData.FUEL_API_URL.value(sActivity)));
        mGameId = gameId;
        mGameSecret = gameSecret;
        mDeviceId = PropellerSDKUtil.getUID(sActivity);
        // The model and SDK level are taken once here and sent with every launch and
        // user-conditions update. A worked example: SDK 23 gives "level 23".
        mPlatform = Build.MODEL;
        mOSVersion = "level " + Build.VERSION.SDK_INT;
        logSDKInfo();
        initAnalytics(gameId, environment.analyticsId());
        initFuelAPI(gameId, gameSecret);
    }

    /**
     * Logs pertinent Propeller SDK configuration info.
     */
    private void logSDKInfo() {
        StringBuilder infoLog = new StringBuilder();
        infoLog.append("Client Version: ");
        infoLog.append(CLIENT_VERSION);
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.INFO, infoLog.toString());
        // This needs sEnvironment to be set before the constructor runs, which initializeCore
        // makes sure of.
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Environment: " + sEnvironment.value() + " (" + sEnvironment + ")\nGame ID: " + mGameId);
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.VERBOSE, "Online SDK URL: " + sEnvironment.onlineSdkUrl()
                               + "\nFuel API URL: " + sEnvironment.fuelApiUrl()
                               + "\nTournament API URL: " + sEnvironment.tournamentApiUrl()
                               + "\nChallenge API URL: " + sEnvironment.challengeApiUrl()
                               + "\nCDN API URL: " + sEnvironment.cdnApiUrl()
                               + "\nTransaction API URL: " + sEnvironment.transactionApiUrl()
                               + "\nAnalytics ID: " + sEnvironment.analyticsId());
    }

    /**
     * Initializes the Propeller SDK analytics.
     *
     * @param gameId      Propeller game ID
     * @param analyticsId the analytics ID of the environment
     */
    private void initAnalytics(String gameId, String analyticsId) {
        // Generate a user analytics ID if one is not defined.

        initDefaultUserAnalyticsId(sActivity);

        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "PropellerSDK Initialize starting Analytics");

        PropellerSDKAnalytics.init(gameId, analyticsId, OSTYPE, mOSVersion, mPlatform, LAUNCHER_VERSION, BUILD_NUMBER);

        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "PropellerSDK sending analytics");

        PropellerSDKAnalytics propellerSDKAnalytics = PropellerSDKAnalytics.instance();

        // An "init" app-run event is always sent when sampling allows it. An active-user event
        // follows only if a user is stored.
        if (propellerSDKAnalytics.shouldSendAnalytics(sActivity)) {
            Map<PropellerSDKAnalytics.Property, Object> properties = new HashMap<>();

            properties.put(PropellerSDKAnalytics.Property.APP_RUN_TYPE, "init");

            propellerSDKAnalytics.sendAnalytics(sActivity, PropellerSDKAnalytics.Event.APP_RUN, properties);

            if (PropellerSDKUtil.hasUser(sActivity)) {
                Map<PropellerSDKAnalytics.Property, Object> activeUserProperties = new HashMap<>();

                activeUserProperties.put(PropellerSDKAnalytics.Property.CONTEXT, "init");

                propellerSDKAnalytics.sendAnalytics(sActivity, PropellerSDKAnalytics.Event.ACTIVE_USER, activeUserProperties);
            }
        }
    }

    /**
     * Initializes the user analytics ID for the specified context to a new UUID if one is not currently defined.
     *
     * @param context The current Android context
     */
    private void initDefaultUserAnalyticsId(Context context) {
        String userAnalyticsId = null;

        // Load the existing user details.

        Bundle userDetails = PropellerSDKStorage.loadUserDetails(context);

        // If the details exists, then acquire the analytics ID if present.

        if (userDetails != null) {
            userAnalyticsId = userDetails.getString(PropellerSDKUserDetail.ANALYTICS_ID.value());
        }

        // If the analytics ID is not present, then create and assign one.

        if (TextUtils.isEmpty(userAnalyticsId)) {
            if (userDetails == null) {
                userDetails = new Bundle();
            }

            userDetails.putString(PropellerSDKUserDetail.ANALYTICS_ID.value(), UUID.randomUUID().toString());
            PropellerSDKStorage.storeUserDetails(context, userDetails);
        }
    }

    /**
     * Initializes the Fuel API. The Fuel API is used for the social login and access to Propeller tournament info.
     *
     * @param gameId     Propeller game ID
     * @param gameSecret Propeller game secret
     */
    private void initFuelAPI(String gameId, String gameSecret) {
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "PropellerSDK Initialize starting Fuel API");

        // Initialize the Fuel API instance.

        FuelAPI.init(gameId, gameSecret);

        // Request dynamic data.

        requestDynamicData();

        // Submit a user values request for the FUEL data.

        syncFuelData();
    }

    /**
     * Initializes the game-specific cooldowns. Initialization restores the cooldowns consistently with previously requested cooldown duration.
     */
    private void initCooldowns() {
        // Sync the tournament data if not currently cooling down.

        initCooldown(sActivity, PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO);

        // Request dynamic data.

        initCooldown(sActivity, PropellerSDKDynamicData.COOLDOWN_REQUEST_DYNAMIC_DATA);
    }

    /**
     * Initializes the specified dynamic cooldown for the specified context. Initialization resumes the previous cooldown period.
     *
     * @param context      The current Android context
     * @param dynamicData  The dynamic cooldown (time-based) to initialize
     */
    private void initCooldown(Context context, PropellerSDKDynamicData dynamicData) {
        // Get the currently scheduled cooldown expiration date.

        long cooldownEndDate = PropellerSDKStorage.loadCooldownData(sActivity, dynamicData.key());

        // If the cooldown period exceeds the date for the cooldown expiration, then start the cooldowns off using the expiration date instead.

        long currentDate = System.currentTimeMillis();

        // Only a cooldown that has not yet expired is resumed. The remaining time is capped at the
        // currently configured duration, which is dynamic seconds multiplied by 1000. A worked
        // example: a stored end 600 s away with a configured 300 s limit resumes at 300,000 ms.
        if (cooldownEndDate > currentDate) {
            long cooldownEndDateLimit = currentDate + ((Long)dynamicData.value(context)) * 1000;

            if (cooldownEndDate > cooldownEndDateLimit) {
                cooldownEndDate = cooldownEndDateLimit;
            }

            // Initialize the designated cooldown.

            long cooldownPeriod = cooldownEndDate - currentDate;

            PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();

            cooldownManager.start(context, dynamicData.key(), cooldownPeriod);
        }
    }

    /**
     * Initializes local push notifications.
     */
    private void initNotifications() {
        // If this is the first application run, then enable notifications by default.

        if (PropellerSDKUtil.isApplicationFirstRun(sActivity) || !PropellerSDKStorage.hasEnabledNotificationsMask(sActivity)) {
            PropellerSDKNotificationManager.setEnabled(sActivity, true, instance(), PropellerSDKNotificationType.ALL);
        }
    }

    /**
     * Processes any backlog of match result data.
     */
    private void processMatchResultBacklog() {
        // Get the last match result.

        Bundle lastMatchResult = PropellerSDKStorage.loadLastMatchResultData(sActivity);

        // If a last match result exists, then submit it directly to the Fuel API.

        if (isValidMatchResult(lastMatchResult)) {
            // The backlog from an earlier run is resubmitted without storing it again, starting
            // again at retry count 0.
            performSubmitMatchResult(lastMatchResult, 0);
        }

        // If the last match result exists but is invalid, then clear it.

        else if (lastMatchResult != null && !lastMatchResult.isEmpty()) {
            PropellerSDKStorage.storeLastMatchResultData(sActivity, null);
        }
    }

    /**
     * If not explicitly defined, explicitly uses the Propeller SDK sandbox environment.
     */
    public static void useSandbox() {
        if (sEnvironment != null) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Attempting to use a Sandbox configuration on an already defined " + sEnvironment.value() + " environment");
        } else {
            sEnvironment = PropellerSDKEnvironment.SANDBOX;
        }
    }

    /**
     * If not explicitly defined, explicitly uses the specified debug environment configuration.
     *
     * @param onlineSdkUrl       debug environment online SDK URL
     * @param fuelApiUrl         debug environment Fuel API URL
     * @param tournamentApiUrl   debug environment tournament API URL
     * @param challengeApiUrl    debug environment challenge API URL
     * @param cdnApiUrl          debug environment CDN API URL
     * @param transactionApiUrl  debug environment transaction API URL
     * @param dynamicsApiUrl     debug environment dynamic data API URL
     */
    public static void useDebugServers(
                                  String onlineSdkUrl,
                                  String fuelApiUrl,
                                  String tournamentApiUrl,
                                  String challengeApiUrl,
                                  String cdnApiUrl,
                                  String transactionApiUrl,
                                  String dynamicsApiUrl) {
        if (sEnvironment != null) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Attempting to use a Debug configuration on an already defined " + sEnvironment.value() + " environment");
        } else {
            // Set the debug parameters for the debug environment.

            PropellerSDKEnvironment.setDebugEnvironment(onlineSdkUrl, fuelApiUrl, tournamentApiUrl, challengeApiUrl, cdnApiUrl, transactionApiUrl, dynamicsApiUrl, PropellerSDKEnvironment.SANDBOX.analyticsId());

            // Set the Propeller SDK environment to debug.

            sEnvironment = PropellerSDKEnvironment.DEBUG;
        }
    }

    /**
     * Initializes the Propeller SDK.
     *
     * @param gameId     Propeller game ID
     * @param gameSecret Propeller game secret
     */
    public static void initialize(String gameId, String gameSecret) {
        initialize(gameId, gameSecret, null);
    }

    /**
     * Initializes the Propeller SDK.
     *
     * @param gameId        Propeller game ID
     * @param gameSecret    Propeller game secret
     * @param gameHasLogin  if set to {@code true} the game has a login mechanism
     * @param gameHasInvite if set to {@code true} the game has an invite mechanism
     * @param gameHasShare  if set to {@code true} the game has a share mechanism
     */
    public static void initialize(String gameId, String gameSecret, boolean gameHasLogin, boolean gameHasInvite, boolean gameHasShare) {
        final String[] PROPELLER_SOCIAL_CAP = new String[3];
        PROPELLER_SOCIAL_CAP[0] = gameHasLogin ? "\"" + PropellerSDKSocialAction.LOGIN.value() + "\"" : "null";
        PROPELLER_SOCIAL_CAP[1] = gameHasInvite ? "\"" + PropellerSDKSocialAction.INVITE.value() + "\"" : "null";
        PROPELLER_SOCIAL_CAP[2] = gameHasShare ? "\"" + PropellerSDKSocialAction.SHARE.value() + "\"" : "null";

        // This builds JSON by hand. A capability the game lacks becomes a JSON null, and
        // parseSocialProviderManager skips those.
        final String auxData = "{\"social\":[{\"provider\":\"facebook\",\"cap\":[" + TextUtils.join(",", PROPELLER_SOCIAL_CAP) + "]}]}";

        initialize(gameId, gameSecret, auxData);
    }

    /**
     * Initializes the Propeller SDK.
     *
     * @param gameId      Propeller game ID
     * @param gameSecret  Propeller game secret
     * @param auxData     the Propeller SDK auxiliary details
     */
    private static void initialize(String gameId, String gameSecret, String auxData) {
        // Initialize the core configurations and parameters.

        initializeDynamics(gameId, gameSecret);

        // Check that all the environment-specific URLs are valid.

        String onlineSdkUrl = (String)PropellerSDKDynamicData.ONLINE_SDK_URL.value(sActivity);
        String tournamentApiUrl = (String)PropellerSDKDynamicData.TOURNAMENT_API_URL.value(sActivity);
        String challengeApiUrl = (String)PropellerSDKDynamicData.CHALLENGE_API_URL.value(sActivity);
        String cdnApiUrl = (String)PropellerSDKDynamicData.CDN_API_URL.value(sActivity);
        String transactionApiUrl = (String)PropellerSDKDynamicData.TRANSACTION_API_URL.value(sActivity);

        Assert.assertTrue("The online SDK server URL is undefined or the format is invalid", isValidUrl(onlineSdkUrl));
        Assert.assertTrue("The Tournament API server URL is undefined or the format is invalid", isValidUrl(tournamentApiUrl));
        Assert.assertTrue("The Challenge API server URL is undefined or the format is invalid", isValidUrl(challengeApiUrl));
        Assert.assertTrue("The CDN API server URL is undefined or the format is invalid", isValidUrl(cdnApiUrl));
        Assert.assertTrue("The TRANSACTION API server URL is undefined or the format is invalid", isValidUrl(transactionApiUrl));

        // Initialize the properties of the SDK singleton instance.

        PropellerSDK instance = instance();

        // These defaults are written on every public initialize, but only after initializeCore. On
        // a repeated call they also reset orientation and language.
        sHasHostLoggedIn = false;

        instance.mSocialActionInitiated = null;
        instance.mSocialProviderManager = parseSocialProviderManager(auxData);
        instance.mGameOrientation = PropellerSDKOrientation.CURRENT_AUTO;
        instance.mGameLangCode = "en";
        instance.mChallengeCount = 0;

        // Initialize the game-specific cooldown timers.

        instance.initCooldowns();

        // Initialize notifications.

        instance.initNotifications();

        // Process any match result backlog.

        instance.processMatchResultBacklog();

        // Request tournament info.

        instance.requestTournamentInfo(false);
    }

    /**
     * Initializes the dynamic parameters of the SDK.
     *
     * @param gameId      Propeller game ID
     * @param gameSecret  Propeller game secret
     */
    public static void initializeDynamics(String gameId, String gameSecret) {
        // Initialize the core singleton.

        initializeCore(gameId, gameSecret);

        Assert.assertTrue("The Dynamics API server URL is undefined or the format is invalid", isValidUrl((String) PropellerSDKDynamicData.DYNAMICS_API_URL.value(sActivity)));
    }

    /**
     * Initializes the core configurations and parameters.
     *
     * @param gameId      Propeller game ID.
     * @param gameSecret  Propeller game secret.
     */
    private static void initializeCore(String gameId, String gameSecret) {
        PropellerSDK instance = instance();

        // A second initialize only logs a warning. The game ID, secret and environment of the
        // first call stay in effect.
        if (instance != null) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Attempting to re-initialize the Propeller SDK");
        } else {
            Assert.assertTrue("The game ID is undefined or the format is invalid", isValidGameId(gameId));
            Assert.assertTrue("The game secret is undefined or the format is invalid", isValidGameSecret(gameSecret));
            // setActivity (through onCreate) must run before initialize. Every call into storage
            // and dynamic data here depends on sActivity.
            Assert.assertNotNull("Must call setActivity() first", sActivity);

            // If the environment is not explicitly set, then set it to production.

            if (sEnvironment == null) {
                sEnvironment = PropellerSDKEnvironment.PRODUCTION;
            }

            // Initialize the singleton.

            sInstance = new PropellerSDK(gameId, gameSecret, sEnvironment);

            // Request the user info.

            requestUserInfo();
        }
    }

    /**
     * Provides access to perform API calls on the singleton instance of the Propeller SDK.
     *
     * @return the singleton instance of the Propeller SDK
     */
    public static PropellerSDK instance() {
        return sInstance;
    }

    /**
     * Indicates if the Propeller SDK activity is currently present.
     *
     * @return {@code true} if the activity is active and {@code false} otherwise.
     */
    private static boolean isLaunched() {
        return sPropellerSDKActivity != null;
    }

    /**
     * Indicates whether or not the specified game ID is valid.
     *
     * @param gameId the game ID to validate
     * @return {@code true} if the game ID is valid and {@code false} otherwise
     */
    private static boolean isValidGameId(String gameId) {
        return !TextUtils.isEmpty(gameId);
    }

    /**
     * Indicates whether or not the specified game secret is valid.
     *
     * @param gameSecret the game secret to validate
     * @return {@code true} if the game secret is valid and {@code false} otherwise
     */
    private static boolean isValidGameSecret(String gameSecret) {
        return !TextUtils.isEmpty(gameSecret);
    }

    /**
     * Indicates whether or not the specified orientation is valid.
     *
     * @param gameOrientation the orientation to validate
     * @return {@code true} if the orientation is valid and {@code false} otherwise
     */
    private static boolean isValidGameOrientation(String gameOrientation) {
        return PropellerSDKOrientation.findByValue(gameOrientation) != null;
    }

    /**
     * Indicates whether or not the specified URL is valid.
     *
     * @param sdkUrl the URL to validate
     * @return {@code true} if the URL is valid and {@code false} otherwise
     */
    private static boolean isValidUrl(String sdkUrl) {
        boolean ok = false;
        if (!TextUtils.isEmpty(sdkUrl)) {
            try {
                // Only URI syntax is checked, so a relative or scheme-less string still passes.
                new URI(sdkUrl);
                ok = true;
            } catch (URISyntaxException e) {
                // Do nothing, just return false.
            }
        }

        return ok;
    }

    /**
     * Indicates whether or not the specified tournament is valid.
     *
     * @param tournamentId the tournament to validate
     * @return {@code true} if the tournament is valid and {@code false} otherwise
     */
    private static boolean isValidTournamentId(String tournamentId) {
        return !TextUtils.isEmpty(tournamentId);
    }

    /**
     * Indicates whether or not the specified match is valid.
     *
     * @param matchId the match to validate
     * @return {@code true} if the match is valid and {@code false} otherwise
     */
    private static boolean isValidMatchId(String matchId) {
        return !TextUtils.isEmpty(matchId);
    }

    /**
     * Indicates whether or not the specified score is valid.
     *
     * @param score the score to validate
     * @return {@code true} if the score is valid and {@code false} otherwise
     */
    private static boolean isValidScore(Object score) {
        return score != null;
    }

    /**
     * Indicates whether or not the match result data is valid.
     *
     * @param matchResult the match result data to validate
     * @return {@code true} if the match result data is valid and {@code false} otherwise
     */
    private static boolean isValidMatchResult(Bundle matchResult) {
        // Every key must be present, and the tournament and match IDs must be non-empty strings.
        // The score may be any non-null value.
        boolean ok = (matchResult != null &&
                      matchResult.containsKey(PropellerSDKParam.TOURNAMENT_ID.value()) &&
                      matchResult.containsKey(PropellerSDKParam.MATCH_ID.value()) &&
                      matchResult.containsKey(PropellerSDKParam.SCORE.value()));

        if (ok) {
            ok = (isValidTournamentId(matchResult.getString(PropellerSDKParam.TOURNAMENT_ID.value())) &&
                  isValidMatchId(matchResult.getString(PropellerSDKParam.MATCH_ID.value())) &&
                  isValidScore(matchResult.get(PropellerSDKParam.SCORE.value())));
        }

        return ok;
    }

    /**
     * Sets the Android Activity for the Propeller SDK. This must be called first in each of the implemented activity callbacks.
     *
     * @param activity the current Android Activity to register with the SDK.
     */
    private static void setActivity(Activity activity) {
        Assert.assertNotNull("The Activity set for the SDK is null", activity);
        sActivity = activity;
    }

    /**
     * Sets the currently active Propeller SDK Activity.
     *
     * @param propellerSDKActivity The currently active Propeller SDK Activity, or {@code null} if it is not active.
     */
    static void setPropellerSDKActivity(PropellerSDKActivity propellerSDKActivity) {
        sPropellerSDKActivity = propellerSDKActivity;
    }

    /**
     * Updates the application's persistable social login information with the specified social data.
     * This should be used in cases where the host application is maintaining an existing login mechanism.
     * NOTE; This resets the stored user details.
     *
     * @param socialLoginData The social detail info
     * @return {@code true} if the specified social login data is valid and successfully saved or {@code false} otherwise
     */
    private boolean setSocialLoginData(Map<String, Object> socialLoginData) {
        boolean ok = false;

        // Valid data replaces the stored social login, clears the user details (which resets the
        // challenge count), and then asks for user info again.
        if (sActivity != null && socialLoginData != null && validateSocialLoginData(socialLoginData)) {
            // Convert the Map into a JSON object.

            JSONObject socialLoginDataJSON;

            try {
                socialLoginDataJSON = JSONHelper.toJSONObject(socialLoginData);
            } catch (JSONException jsonException) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException, "Problem coercing a Map into a JSON object");
                return false;
            }

            // Store the social login data.

            PropellerSDKStorage.storeSocialLoginData(sActivity, socialLoginDataJSON.toString());

            // Remove the previous user details.

            updateUserDetails(new Bundle());

            // Request the user info.

            requestUserInfo();

            ok = true;
        }

        return ok;
    }

    /**
     * Record the user's challenge counts.
     *
     * @param count The user's challenge count
     */
    void setChallengeCounts(int count) {
        mChallengeCount = count;
    }

    /**
     * Use setOrientation to update what orientation the game should launch in: portrait or landscape
     *
     * @param orientation the string value equivalent of the {@code PropellerSDKOrientation}.
     */
    public void setOrientation(String orientation) {
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "setOrientation to " + orientation);
        Assert.assertTrue("The gameOrientation format is invalid", isValidGameOrientation(orientation));

        mGameOrientation = PropellerSDKOrientation.findByValue(orientation);
    }

    /**
     * Used to specify the language for the game's SDK web portion.
     *
     * @param langCode the specified language to be used as the default game language.
     */
    @SuppressLint("DefaultLocale")
    public void setLanguageCode(String langCode) {
        if (langCode == null) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Undefined language code");
        } else if (langCode.length() < 2) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Invalid language code: " + langCode);
        } else {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Setting language code to " + langCode);
            // Only the first two letters are kept, in lower case. A worked example: "EN-us"
            // becomes "en". Codes shorter than two letters are rejected and leave the previous
            // code in place.
            mGameLangCode = langCode.substring(0, 2).toLowerCase();
            LocalizedString.sharedInstance().setLanguage(mGameLangCode);
        }
    }

    /**
     * Specifies the device's drawable resource ID to be used for Propeller push notifications.
     *
     * @param iconResId the drawable resource ID or {@code 0} to use the application's default icon
     * @return {@code true} if the drawable resource ID is valid or {@code 0} and {@code false} otherwise.
     */
    public boolean setNotificationIcon(int iconResId) {
        return PropellerSDKUtil.setNotificationSmallIconResId(iconResId);
    }

    /**
     * Specifies the device's drawable name to be used for Propeller push notifications.
     *
     * @param iconName the drawable resource name or {@code null} to use the application's default icon
     * @return {@code true} if the drawable resource name is valid or {@code null} and {@code false} otherwise.
     */
    public boolean setNotificationIcon(String iconName) {
        int iconResId = 0;

        if (iconName != null) {
            String packageName = sActivity.getPackageName();

            iconResId = sActivity.getResources().getIdentifier(iconName, "drawable", packageName);

            // getIdentifier returns 0 for an unknown name. A null name passes 0 through, which
            // means the application's default icon.
            if (iconResId == 0) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unable to retrieve the drawable resource ID for " + iconName);
                return false;
            }
        }

        return setNotificationIcon(iconResId);
    }

    /**
     * Specifies the device's notification registration token that will be used for Propeller.
     *
     * @param notificationToken the notification registration token
     */
    public static void setNotificationToken(String notificationToken) {
        // If the cached notification token has changed, then cache the new token and dispatch the actual token set if appropriate.

        if (!TextUtils.equals(notificationToken, sNotificationTokenCache)) {
            sNotificationTokenCache = notificationToken;

            boolean notificationsEnabled = isNotificationEnabled(sActivity, PropellerSDKNotificationType.PUSH);

            // Dispatch an undefined token only when push notifications are disabled and a token is in use,
            // and a defined token only when push notifications are enabled and no token is in use.

            boolean dispatchInnerNotificationToken =
                       ((TextUtils.isEmpty(notificationToken) && !notificationsEnabled && !TextUtils.isEmpty(sNotificationToken)) ||
                        (!TextUtils.isEmpty(notificationToken) && notificationsEnabled && TextUtils.isEmpty(sNotificationToken)));

            if (dispatchInnerNotificationToken) {
                setInnerNotificationToken(notificationToken);
            }
        }
    }

    /**
     * Specifies the device's notification registration token that will be used internally by Propeller.
     *
     * @param notificationToken the notification registration token
     */
    private static void setInnerNotificationToken(String notificationToken) {
        if (!TextUtils.equals(notificationToken, sNotificationToken)) {
            sNotificationToken = notificationToken;

            // Update the user's push notification details.

            sRequestUpdatePushNotificationDetails = !requestUpdatePushNotificationDetails(sNotificationToken);
        }
    }

    /**
     * Returns a JSON object containing the login status of the host application for the appropriate social providers.
     *
     * @return a JSON object containing the login status of the host application for the appropriate social providers.
     */
    private JSONObject getHostLoginData() {
        // Retrieve a set of providers that have login capability.

        final String[] PROVIDER_CAPABILITIES = { PropellerSDKSocialAction.LOGIN.value() };
        Set<String> providers = mSocialProviderManager.getProviders(PROVIDER_CAPABILITIES);

        // Initialize the resulting JSON object.

        JSONObject hostLoginData = new JSONObject();

        // Create a resulting JSON entry for each of the provider's login status.

        for (String provider : providers) {
            if (!TextUtils.isEmpty(provider)) {
                try {
                    hostLoginData.put(provider, sHasHostLoggedIn);
                } catch (JSONException jsonException) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException, "Problem setting the host login data for " + provider);
                }
            }
        }

        // Return the result.

        return hostLoginData;
    }

    /**
     * Returns the cached tournament data.
     *
     * @return the cached tournament data
     */
    private List<Object> getTournaments() {
        List<Object> list = null;

        // Get the cached tournament data.

        String jsonString = PropellerSDKStorage.loadTournamentInfoData(sActivity);

        // If the cached data exists, then parse the data.

        if (jsonString != null) {
            try {
                list = JSONHelper.toList(new JSONArray(jsonString), true);
            } catch (JSONException jsonException) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException, "Problem parsing tournament info");
            }
        }

        return list;
    }

    /**
     * Returns a bundle containing the active tournament info that ends next, or {@code null} if a valid active tournament does not exist.
     *
     * @return a bundle containing the active tournament info that ends next, or {@code null} if a valid active tournament does not exist
     */
    private Bundle getTournamentInfo() {
        Bundle tournamentInfo = null;

        // Get the existing tournament info.

        List<Object> list = getTournaments();

        if (list != null) {
            // Get the cached start and end dates.

            long currentDate = System.currentTimeMillis();
            String startDateKey = "startDate";
            long tournamentStartDate = 0;
            String endDateKey = "endDate";
            // Long.MAX_VALUE as the starting bound makes sure the first tournament that qualifies
            // replaces it.
            long tournamentEndDate = Long.MAX_VALUE;

            // Determine the active tournament info that ends next.

            for (Object item : list) {
                Bundle bundle = (Bundle)item;
                long startDate = bundle.getLong(startDateKey, -1);
                long endDate = bundle.getLong(endDateKey, -1);

                // Entries missing either date are skipped. Of the tournaments whose end is still
                // in the future, the one with the smallest end date wins. Note that the start date
                // is not compared with now, so a tournament that has not yet started can be
                // chosen.
                if (startDate != -1 && endDate != -1) {
                    if (currentDate < endDate) {
                        if (endDate < tournamentEndDate) {
                            tournamentInfo = bundle;
                            tournamentStartDate = startDate;
                            tournamentEndDate = endDate;
                        }
                    }
                }
            }

            // If the tournament exists, then convert the date ranges from milliseconds to seconds.

            if (tournamentInfo != null) {
                // The cache holds milliseconds, but the broadcast gets seconds. The tournament
                // bundle comes from a fresh parse of the cache, so dividing here leaves the stored
                // data unchanged.
                tournamentInfo.putLong(startDateKey, tournamentStartDate / 1000);
                tournamentInfo.putLong(endDateKey, tournamentEndDate / 1000);
            }
        }

        return tournamentInfo;
    }

    /**
     * Launches the game's associated Propeller SDK page with the specified parameters.
     *
     * @param action   the action to trigger on the Propeller SDK page
     * @param params   the bundle of params to pass to the Propeller SDK page
     * @param listener the SDK listener to call upon SDK completion
     */
    private boolean launch(PropellerSDKAction action, Bundle params, PropellerSDKListener listener) {
        boolean ok = false;

        if (action != null) {
            // Set the game's implemented interface listener.

            mListener = listener;

            final String PACKAGE_NAME = sActivity.getApplicationContext().getPackageName();

            // Specify the launch parameters.

            Intent intent = new Intent(sActivity, PropellerSDKActivity.class);
            // Extra keys are prefixed with the package name. The onResume result lookup uses the
            // same prefix.
            intent.putExtra(PACKAGE_NAME + "." + INTENT_EXTRA_URL, Uri.parse((String)PropellerSDKDynamicData.ONLINE_SDK_URL.value(sActivity)));
            intent.putExtra(PACKAGE_NAME + "." + INTENT_EXTRA_PARAMS, params == null ? new Bundle() : params);
            intent.putExtra(PACKAGE_NAME + "." + INTENT_EXTRA_LAUNCH_PARAMS, getLaunchParams(action));
            // The action is passed by ordinal, so both sides depend on the enum order of
            // PropellerSDKAction.
            intent.putExtra(PACKAGE_NAME + "." + INTENT_EXTRA_LAUNCH_ACTION, action.ordinal());
            intent.putExtra(PACKAGE_NAME + "." + INTENT_EXTRA_LAUNCH_ORIENTATION, mGameOrientation == null ? PropellerSDKOrientation.CURRENT_AUTO.value() : mGameOrientation.value());
            intent.putExtra(PACKAGE_NAME + "." + INTENT_EXTRA_VOLUME_CONTROL_STREAM, sActivity.getVolumeControlStream());
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            // onPause checks this flag, so the pause caused by starting the SDK activity is not
            // counted as going to the background. It must be set before startActivityForResult.
            sIsStartingPropellerSDKActivity = true;

            sActivity.startActivityForResult(intent, STARTACTIVITY_REQUEST_CODE);
            sActivity.overridePendingTransition(0, 0);

            if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.MEMORY)) {
                PropellerSDKUtil.dumpMemoryInfo(true);
            }

            ok = true;
        }

        return ok;
    }

    /**
     * Launches the game's associated Propeller SDK page. Use this uncontextualized launch method when there is no result from the last SDK usage,
     * or when a social login is required for contextualizing a result.
     *
     * @param listener the SDK listener to call upon SDK completion
     */
    public boolean launch(PropellerSDKListener listener) {
        boolean ok = false;

        // If the Propeller SDK page is not already launched (which is disallowed), then...
        if (!isLaunched()) {
            Bundle lastOnlineMatchResult = PropellerSDKStorage.loadLastOnlineMatchResultData(sActivity);

            // A stored online match result takes priority. Because of it, the launch becomes a
            // RESULT launch even without a new match.
            if (isValidMatchResult(lastOnlineMatchResult)) {
                // Launch the Propeller SDK with the previous match results.

                ok = launchWithMatchResult(lastOnlineMatchResult, listener);
            } else {
                // Clear invalid match results.

                if (lastOnlineMatchResult != null && !lastOnlineMatchResult.isEmpty()) {
                    PropellerSDKStorage.storeLastOnlineMatchResultData(sActivity, null);
                }

                PropellerSDKAnalytics propellerSDKAnalytics = PropellerSDKAnalytics.instance();

                if (propellerSDKAnalytics.shouldSendAnalytics(sActivity)) {
                    propellerSDKAnalytics.sendAnalytics(sActivity, PropellerSDKAnalytics.Event.LAUNCH);
                }

                // If social login is supported but no social login is present, then attempt to satisfy it first.

                if (validateDelayedLaunch(sActivity) && delayedLaunch(listener)) {
                    ok = true;
                } else {
                    // Direct launch with no result.

                    ok = launch(PropellerSDKAction.LAUNCH, null, listener);
                }
            }
        }

        return ok;
    }

    /**
     * Launches the game's associated Propeller SDK page. Use this contextualized launch method when there is a result from the last SDK usage.
     *
     * @param matchResult the results of the just completed offline match
     * @param listener    the SDK listener to call upon SDK completion
     */
    private boolean launchWithMatchResult(Bundle matchResult, PropellerSDKListener listener) {
        PropellerSDKAnalytics propellerSDKAnalytics = PropellerSDKAnalytics.instance();

        if (propellerSDKAnalytics.shouldSendAnalytics(sActivity)) {
            Map<PropellerSDKAnalytics.Property, Object> properties = new HashMap<>();

            properties.put(PropellerSDKAnalytics.Property.TOURNAMENT_ID, matchResult.get(PropellerSDKParam.TOURNAMENT_ID.value()));
            properties.put(PropellerSDKAnalytics.Property.MATCH_ID, matchResult.get(PropellerSDKParam.MATCH_ID.value()));

            propellerSDKAnalytics.sendAnalytics(sActivity, PropellerSDKAnalytics.Event.LAUNCH_WITH_RESULT, properties);
        }

        return launch(PropellerSDKAction.RESULT, matchResult, listener);
    }

    /**
     * Returns {@code true} if a delayed SDK launch is supported and {@code false} otherwise.
     *
     * @param listener the SDK listener to call upon successful social-login
     * @return {@code true} if a delayed SDK launch is supported and {@code false} otherwise
     */
    private boolean delayedLaunch(final PropellerSDKListener listener) {
        // The listener is stored even when delayedLaunch returns false. The fallback launch then
        // sets it again.
        mListener = listener;
        return listener == null ? false : requestSocialLoginPermission(sActivity,
            new Runnable() {
                @Override
                public void run() {
                    // When the user agrees but the listener declines the social login, the SDK
                    // still launches plainly. Declining the dialog or cancelling it also launches
                    // plainly.
                    if (!socialLogin(true, listener)) {
                        launch(PropellerSDKAction.LAUNCH, null, listener);
                    }
                }
            },
            new Runnable() {
                @Override
                public void run() {
                    launch(PropellerSDKAction.LAUNCH, null, listener);
            }
        });
    }

    /**
     * Returns the launch parameters for the Propeller SDK Intent.
     *
     * @param action the specified action
     * @return the launch parameters for the Propeller SDK
     */
    private Bundle getLaunchParams(PropellerSDKAction action) {
        Bundle params = new Bundle();

        params.putString(PropellerSDKParam.LAUNCHER_VERSION.value(), LAUNCHER_VERSION);
        params.putString(PropellerSDKParam.BUILD_NUMBER.value(), BUILD_NUMBER);
        params.putString(PropellerSDKParam.SDK_ACTION.value(), action.value());
        params.putString(PropellerSDKParam.GAME_ID.value(), mGameId);
        params.putString(PropellerSDKParam.GAME_SECRET.value(), mGameSecret);
        params.putString(PropellerSDKParam.DEVICE_ID.value(), mDeviceId);
        params.putString(PropellerSDKParam.LANG_CODE.value(), mGameLangCode);
        params.putString(PropellerSDKParam.OS_TYPE.value(), OSTYPE);
        params.putString(PropellerSDKParam.OS_VERSION.value(), mOSVersion);
        params.putString(PropellerSDKParam.PLATFORM_VERSION.value(), mPlatform);

        // If the notification token exists and enabled, then pass it as a parameter.

        if (sNotificationToken != null && PropellerSDKNotificationManager.isEnabled(sActivity, PropellerSDKNotificationType.PUSH)) {
            params.putString(PropellerSDKParam.NOTIFICATION_PROVIDER.value(), NOTIFICATION_PROVIDER);
            params.putString(PropellerSDKParam.NOTIFICATION_TOKEN.value(), sNotificationToken);
            params.putString(PropellerSDKParam.NOTIFICATION_VERSION.value(), NOTIFICATION_VERSION);
        }

        Resources resources = sActivity.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        params.putString(PropellerSDKParam.SCREEN_DENSITY.value(), Float.toString(displayMetrics.density));

        // Flag a development build when debugging is enabled.

        if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.DEFAULT)) {
            params.putString(PropellerSDKParam.DEVELOPMENT.value(), "1");
        }

        // Set the host login data if there is an available social login.

        if (hasSocialLogin()) {
            params.putString(PropellerSDKParam.HOST_LOGIN.value(), getHostLoginData().toString());
        }

        // Check that the user information is present.

        String userStartDate = null;
        Bundle userDetails = PropellerSDKStorage.loadUserDetails(sActivity);

        if (userDetails != null) {
            userStartDate = userDetails.getString(PropellerSDKUserDetail.START_DATE.value());
        }

        // A user counts as present when a start date is stored.
        params.putString(PropellerSDKParam.USER_PRESENT.value(), TextUtils.isEmpty(userStartDate) ? "0" : "1");

        String analyticsId = userDetails != null ? userDetails.getString(PropellerSDKUserDetail.ANALYTICS_ID.value()) : null;

        params.putString(PropellerSDKParam.ANALYTICS_ID.value(), analyticsId);

        // Process any deep link data and add it the launch parameters.

        processDeepLinkForLaunch(params);

        // Return the result.

        return params;
    }

    /**
     * Sync the user's challenge counts.
     */
    public void syncChallengeCounts() {
        // With no network, nothing is broadcast. Without a connection, listeners get no
        // challenge-count update.
        if (PropellerSDKUtil.hasNetworkConnection(sActivity)) {
            // Request the challenge counts.

            List<String> tournamentList = new ArrayList<>();

            // "0" is the single tournament ID in this request.
            tournamentList.add("0");

            // Broadcast the current challenge count in case the request fails.

            if (!requestChallengeCounts(tournamentList)) {
                broadcastChallengeCount(mChallengeCount);
            }
        }
    }

    /**
     * Syncs the current tournament data.
     */
    public void syncTournamentInfo() {
        if (PropellerSDKUtil.hasNetworkConnection(sActivity)) {
            // Send tournament info request.

            if (!requestTournamentInfo(true)) {
                // Broadcast the current tournament info if the request could not be made.

                broadcastTournamentInfo(getTournamentInfo());
            }
        }
    }

    /**
     * Call syncVirtualGood to initiate the server polling for virtual goods.
     *
     * @return {@code true} if the request server is accessible and {@code false} otherwise.
     */
    public boolean syncVirtualGoods() {
        boolean ok = false;

        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "syncVirtualGoods");

        if (PropellerSDKUtil.hasNetworkConnection(sActivity)) {
            // Initialize instance just-in-time.

            FuelTransactionAPI.init(sActivity, this, mGameId, mGameSecret);

            // A connect is requested only when no virtual goods session is active. The UI-thread
            // task checks again before connecting.
            if (!FuelTransactionAPI.instance().vgServerActive()) {
                // Request the virtual goods on the UI thread.

                sActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        requestVirtualGoods();
                    }});

                ok = true;
            }
        }

        return ok;
    }

    /**
     * Call acknowledgeVirtualGoods to acknowledge the virtual goods
     *
     * @param transactionId the ID of the transaction to acknowledge
     * @param consumed      flag used to indicate if the transaction results in a consumable purchase
     * @return {@code true} if the request server is accessible and {@code false} otherwise.
     */
    public boolean acknowledgeVirtualGoods(final String transactionId, final boolean consumed) {
        boolean ok = false;

        if (PropellerSDKUtil.hasNetworkConnection(sActivity)) {
            // Initialize instance just-in-time.

            FuelTransactionAPI.init(sActivity, this, mGameId, mGameSecret);

            if (FuelTransactionAPI.instance().vgServerActive()) {
                // Check that the specified transaction is the active one.

                String vgTransactionID = FuelTransactionAPI.instance().vgServerTransactionID();

                // Only the transaction that is currently active on the virtual goods server may be
                // acknowledged. Empty IDs never match.
                if (!TextUtils.isEmpty(vgTransactionID) && !TextUtils.isEmpty(transactionId) && transactionId.equals(vgTransactionID)) {
                    // Process consumable items.

                    sActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            ackVirtualGoods(transactionId, consumed);
                        }});

                    ok = true;
                }
            }
        }

        return ok;
    }

    /**
     * Set the host login data if available
     *
     * @param hostLoginData A map containing the host login data to be passed to the Propeller SDK.
     * @return {@code true} if the login data is valid and successfully saved, or if the data is to be ignored, and {@code false} otherwise.
     */
    public boolean sdkSocialLoginCompleted(Map<String, Object> hostLoginData) {
        // If we were provided host login data, then set the flag indicating that application has its own login flow.

        sHasHostLoggedIn = (hostLoginData != null);

        boolean ok = false;

        // Set the social login data if valid; otherwise, only return OK if intentionally undefined.

        if (hostLoginData == null) {
            ok = true;
        } else if (setSocialLoginData(hostLoginData)) {
            ok = true;
        } else {
            // Log the bad data.

            String hostLoginDataString = PropellerSDKUtil.toString(hostLoginData);

            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unable to store the social login data: " + hostLoginDataString);
        }

        // Indicate the social action completed.

        ok = sdkSocialActionCompleted(PropellerSDKSocialAction.LOGIN) && ok;

        return ok;
    }

    /**
     * Dispatches the completion of the social invite action.
     *
     * @return {@code true} if the action result was successfully dispatched and {@code false} otherwise.
     */
    public boolean sdkSocialInviteCompleted() {
        return sdkSocialActionCompleted(PropellerSDKSocialAction.INVITE);
    }

    /**
     * Dispatches the completion of the social share action.
     *
     * @return {@code true} if the action result was successfully dispatched and {@code false} otherwise.
     */
    public boolean sdkSocialShareCompleted() {
        return sdkSocialActionCompleted(PropellerSDKSocialAction.SHARE);
    }

    /**
     * Completes the specified social action by relaunching the SDK if that action was the pending one.
     *
     * @param socialAction the completed action
     * @return {@code false} if the relaunch failed and {@code true} otherwise.
     */
    private boolean sdkSocialActionCompleted(PropellerSDKSocialAction socialAction) {
        boolean ok = true;

        // If there is a pending social action for which we are waiting, then complete the result with an SDK launch, and clear the pending action.

        if (mSocialActionInitiated == socialAction) {
            mSocialActionInitiated = null;

            ok = launch(PropellerSDKAction.LAUNCH, null, mListener);
        }

        return ok;
    }

    /**
     * Call onCreate in the Activity's onCreate callback.
     *
     * @param activity the current Android Activity to register with the SDK
     */
    public static void onCreate(Activity activity) {
        // Register the Activity with the Propeller SDK.

        setActivity(activity);

        // Clear any pending Propeller notifications.

        PropellerSDKUtil.clearNotifications(activity);

        // Store the current application data.

        PropellerSDKStorage.storeApplicationData(activity);
    }

    /**
     * Call onActivityResult in the Activity's onActivityResult callback.
     *
     * @param activity    the current Android Activity to register with the SDK
     * @param requestCode the request code defined during the launch initiation
     * @param resultCode  the result code set by the launched activity
     * @param data        the intent data set by the launched activity
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Register the Activity with the Propeller SDK.

        setActivity(activity);

        PropellerSDK instance = instance();

        // Only results of the SDK's own request code are kept, and cancelled results are ignored.
        // A non-cancel result with no Intent is reported as a failure right away. A valid one is
        // deferred until onResume.
        if (instance != null && requestCode == STARTACTIVITY_REQUEST_CODE && resultCode != Activity.RESULT_CANCELED) {
            if (data == null) {
                instance.reportSdkFailed(activity, "Missing or undefined expected Intent");
            } else {
                instance.mResultData = data;
            }
        }
    }

    /**
     * Call onResume in the Activity's onResume callback.
     *
     * @param activity the current Android Activity to register with the SDK
     */
    public static void onResume(Activity activity) {
        // Register the Activity with the Propeller SDK.

        setActivity(activity);

        // If we are returning from a background state, then report the application run.

        if (sApplicationHasResumedFromBackground) {
            // The flag is cleared first, so only one resume is reported for each background
            // transition.
            sApplicationHasResumedFromBackground = false;

            PropellerSDKAnalytics propellerSDKAnalytics = PropellerSDKAnalytics.instance();

            if (propellerSDKAnalytics != null && propellerSDKAnalytics.shouldSendAnalytics(activity)) {
                Map<PropellerSDKAnalytics.Property, Object> properties = new HashMap<>();

                properties.put(PropellerSDKAnalytics.Property.APP_RUN_TYPE, "resume");

                propellerSDKAnalytics.sendAnalytics(sActivity, PropellerSDKAnalytics.Event.APP_RUN, properties);

                if (PropellerSDKUtil.hasUser(activity)) {
                    Map<PropellerSDKAnalytics.Property, Object> activeUserProperties = new HashMap<>();

                    activeUserProperties.put(PropellerSDKAnalytics.Property.CONTEXT, "resume");

                    propellerSDKAnalytics.sendAnalytics(activity, PropellerSDKAnalytics.Event.ACTIVE_USER, activeUserProperties);
                }
            }
        }

        // If there is an implicit launch pending, then dispatch the notification of it.

        if (sNotificationApplicationState != null) {
            PropellerSDKApplicationState applicationState = sNotificationApplicationState;
            sNotificationApplicationState = null;

            if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.NOTIFICATIONS)) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Notification application state: " + applicationState.value());
            }

            broadcastImplicitLaunch(activity, applicationState);
        } else if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.NOTIFICATIONS)) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Notification application state is not defined");
        }

        // Handle any Propeller SDK results.

        PropellerSDK instance = instance();

        if (instance != null && instance.mResultData != null) {
            // The result is cleared before it is dispatched, so a listener that relaunches or
            // resumes cannot process the same result twice.
            Intent resultData = instance.mResultData;
            instance.mResultData = null;
            String packageName = activity.getApplicationContext().getPackageName();
            String key = packageName + "." + INTENT_EXTRA_RESULT;
            PropellerSDKResult result = resultData.getParcelableExtra(key);

            if (result == null) {
                instance.reportSdkFailed(activity, "Missing or undefined Intent extra " + key);
            } else {
                // Process the result data.

                PropellerSDKResult.State sdkResultState = result.getState();

                if (sdkResultState == null) {
                    instance.reportSdkFailed(activity, "Result state is not set");
                } else {
                    switch (sdkResultState) {
                        case SUCCESS:
                               instance.handleActivityResultSuccess(activity, result);
                               break;

                        case FAILED:
                               instance.handleActivityResultFailed(activity, result);
                               break;

                        default: break; // Do nothing, just return.
                    }

                    if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.MEMORY)) {
                        PropellerSDKUtil.dumpMemoryInfo(true);
                    }
                }
            }
        }
    }

    /**
     * Call onPause in the Activity's onPause callback.
     *
     * @param activity the current Android Activity to register with the SDK
     */
    public static void onPause(Activity activity) {
        // Register the Activity with the Propeller SDK.

        setActivity(activity);

        // Determine if the application is going to the background rather than starting the Propeller SDK activity or finishing.

        if (sIsStartingPropellerSDKActivity) {
            sIsStartingPropellerSDKActivity = false;
        } else {
            // When the activity is finishing, this is not treated as going to the background, so
            // no resume run is reported.
            sApplicationHasResumedFromBackground = !activity.isFinishing();
        }
    }

    /**
     * Handle a GCM notification by displaying it in the OS Notification tray. Call this from your BroadcastReceiver onReceive method.
     *
     * @param context              the current Android application context
     * @param gcmMessageIntent     A GCMMessage Intent containing the Propeller payload
     * @param activityLaunchIntent A reference Intent instance that will be used to transmit the intent data as extras to the Activity launched via notification.
     * @return {@code true} if the notification message was successfully handled and {@code false} otherwise
     */
    public static boolean handleGCMNotification(Context context, Intent gcmMessageIntent, Intent activityLaunchIntent) {
        boolean ok = false;

        if (context != null && gcmMessageIntent != null) {
            // Get the notification payload.

            String payloadJSONString = gcmMessageIntent.getStringExtra(NOTIFICATION_KEY_PAYLOAD);
            JSONObject payloadJSONObject = JSONHelper.parseJSONObject(payloadJSONString);

            if (payloadJSONObject == null) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Problem parsing the GCM notification playload");
            } else {
                // Coerce the JSON payload object into a bundle.

                Bundle gcmMessageData;

                try {
                    gcmMessageData = JSONHelper.toBundle(payloadJSONObject);
                } catch (JSONException jsonException) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException, "Problem coercing JSON object to a Bundle");
                    return false;
                }

                // Validate the notification.

                if (!validateNotification(context, gcmMessageData)) {
                    // Do nothing; let validateNotification() log the error.
                } else {
                    // Log the notification content.

                    if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.NOTIFICATIONS)) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "GCM notification: " + gcmMessageData.toString());
                    }

                    // If the application is currently running, then process the deep link if one exists.

                    if (PropellerSDKUtil.isApplicationRunning(context, true)) {
                        // Handle deep link data if present.

                        if (handleDeepLinkData(context, gcmMessageData)) {
                            if (isLaunched()) {
                                // Process the deep link data.

                                instance().processDeepLinkForWebView();
                            } else {
                                // Broadcast the implicit launch state immediately.

                                broadcastImplicitLaunch(context, PropellerSDKApplicationState.RUNNING);
                            }
                        }

                        ok = true;
                    } else {
                        // Determine if FUEL notifications are enabled.

                        if (!PropellerSDKNotificationManager.isEnabled(context, PropellerSDKNotificationType.PUSH)) {
                            // Do nothing; FUEL notifications are disabled.

                            ok = true;
                        } else {
                            // Get the APS data from the payload.

                            Bundle apsData = gcmMessageData.getBundle(NOTIFICATION_KEY_APS);

                            if (apsData == null) {
                                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "GCM notification aps content is missing or invalid");
                            } else {
                                // Get the text (alert) and badge number (badge) from the aps data.

                                String ticker = null;
                                String text = apsData.getString("alert");
                                int number = apsData.getInt("badge", 0);

                                // Get the game-specific custom data from the message.

                                String customDataJSONString = gcmMessageIntent.getStringExtra(NOTIFICATION_KEY_CUSTOM_DATA);

                                String title = null;

                                if (!TextUtils.isEmpty(customDataJSONString)) {
                                    JSONObject customDataJSONObject = JSONHelper.parseJSONObject(customDataJSONString);

                                    if (customDataJSONObject == null) {
                                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Problem parsing the GCM notification custom data");
                                        // Custom data that is present but not valid JSON drops the
                                        // whole notification.
                                        return false;
                                    } else {
                                        // Extract the ticker text and title bar.

                                        ticker = customDataJSONObject.optString(NOTIFICATION_KEY_TICKER, ticker);
                                        title = customDataJSONObject.optString(NOTIFICATION_KEY_TITLE, title);
                                    }
                                }

                                // If the ticker is missing, then default to the text; if the title is missing, then default to the application's label.

                                if (ticker == null) {
                                    ticker = text;
                                }

                                if (title == null) {
                                    title = PropellerSDKUtil.getApplicationLabel(context);
                                }

                                // Add the payload data to the Intent.

                                activityLaunchIntent.putExtras(gcmMessageData);

                                // Ensure the intent can launch while the application is closed.

                                activityLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                // Post the notification with the specified intent and data.

                                if (!PropellerSDKUtil.postNotification(context, activityLaunchIntent, PropellerSDKUtil.getNotificationSmallIconResId(context), ticker,
                                      PropellerSDKUtil.getNotificationLargeIconBitmap(context), title, text, number)) {
                                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Problem posting the GCM notification message");
                                } else {
                                    ok = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return ok;
    }

    /**
     * Handle a local OS notification by displaying it in the Android notification tray. Call this from your BroadcastReceiver onReceive method.
     *
     * @param context              the current Android application context
     * @param localMessageIntent   A local message Intent containing the Propeller payload
     * @param activityLaunchIntent A reference Intent instance that will be used to transmit the intent data as extras to the Activity launched via notification.
     * @return {@code true} if the local OS notification was successfully handled and {@code false} otherwise
     */
    public static boolean handleLocalNotification(Context context, Intent localMessageIntent, Intent activityLaunchIntent) {
        boolean ok = false;

        if (context != null && localMessageIntent != null) {
            // Get the local message content as a bundle.

            Bundle localMessageData = localMessageIntent.getExtras();

            // Validate the notification message data.

            if (!validateNotification(context, localMessageData)) {
                // Do nothing; let validateNotification() log the error.
            } else {
                // Log the notification content.

                if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.NOTIFICATIONS)) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Local notification: " + localMessageData.toString());
                }

                // If the application is currently running, then handle any deep link data.

                if (PropellerSDKUtil.isApplicationRunning(context, true)) {
                    // Handle deep link data if present.

                    if (handleDeepLinkData(context, localMessageData)) {
                        if (isLaunched()) {
                            // Process the deep link data.

                            instance().processDeepLinkForWebView();
                        } else {
                            // Broadcast the implicit launch state immediately.

                            broadcastImplicitLaunch(context, PropellerSDKApplicationState.RUNNING);
                        }
                    }

                    ok = true;
                } else {
                    // Determine if FUEL notifications are enabled.

                    if (!PropellerSDKNotificationManager.isEnabled(context, PropellerSDKNotificationType.LOCAL)) {
                        // Do nothing; FUEL notifications are disabled.

                        ok = true;
                    } else {
                        // Add the payload data to the Intent.

                        activityLaunchIntent.putExtras(localMessageData);

                        // Ensure the intent can launch while the application is closed.

                        activityLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // Post the local notification payload information.

                        if (!PropellerSDKUtil.postNotification(context, activityLaunchIntent, PropellerSDKUtil.getNotificationSmallIconResId(context),
                                 localMessageData.getString(NOTIFICATION_KEY_TICKER), PropellerSDKUtil.getNotificationLargeIconBitmap(context),
                                 localMessageData.getString(NOTIFICATION_KEY_TITLE), localMessageData.getString(NOTIFICATION_KEY_TEXT),
                                 localMessageData.getInt(NOTIFICATION_KEY_NUMBER, 0))) {
                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Problem posting the local notification");
                        } else {
                            ok = true;
                        }
                    }
                }
            }
        }

        return ok;
    }

    /**
     * Handle a notification. Call this from the welcome Activity initialization.
     *
     * @param context             the current Android application context
     * @param notificationData    A notification message data containing a Propeller payload
     * @param isApplicationLaunch {@code true} if the application is being launched and {@code false} otherwise
     * @return {@code true} if the notification was successfully handled and {@code false} otherwise
     */
    public static boolean handleNotification(Context context, Bundle notificationData, boolean isApplicationLaunch) {
        boolean ok = false;

        // Validate the notification data.

        if (!validateNotification(context, notificationData)) {
            // Do nothing; let validateNotification() log the error.
        } else {
            // Handle deep link data if present.
            // NOTE: The application state needs to be queued if the Propeller SDK is NOT running.

            if (handleDeepLinkData(context, notificationData)) {
                if (isLaunched()) {
                    // Process the deep link data.

                    instance().processDeepLinkForWebView();
                } else {
                    // Define the queued notification state using the isApplicationLaunch parameter.

                    sNotificationApplicationState = isApplicationLaunch ? PropellerSDKApplicationState.STARTING : PropellerSDKApplicationState.RESUMING;
                }
            }

            ok = true;
        }

        return ok;
    }

    /**
     * Indicates whether or not the specified notification data is valid.
     *
     * @param context              the current Android application context
     * @param notificationData     the notification data to validate
     * @return {@code true} if notification data is valid and {@code false} otherwise
     */
    private static boolean validateNotification(Context context, Bundle notificationData) {
        boolean ok = false;

        if (notificationData != null) {
            // Get the notification ID.

            String fuelId = notificationData.getString("grantooId");

            if (fuelId == null) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Notification ID is missing");
            } else if (!fuelId.equals("faddface")) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Notification ID is invalid");
            } else {
                ok = true;
            }
        }

        return ok;
    }

    /**
     * Parses the auxiliary data to determine social provider capabilities.
     *
     * @param auxData     the Propeller SDK's auxiliary data
     * @return an PropellerSDKSocialProviderManager representation of the auxiliary data's social provider data
     */
    private static PropellerSDKSocialProviderManager parseSocialProviderManager(String auxData) {
        PropellerSDKSocialProviderManager socialProviderManager = new PropellerSDKSocialProviderManager();

        if (!TextUtils.isEmpty(auxData)) {
            try {
                JSONObject auxDataJSON = new JSONObject(auxData);

                if (!auxDataJSON.isNull("social")) {
                    JSONArray providersJSON = auxDataJSON.getJSONArray("social");
                    int numProviders = providersJSON.length();

                    for (int providerIndex = 0; providerIndex < numProviders; providerIndex++) {
                        JSONObject providerJSON = providersJSON.getJSONObject(providerIndex);
                        String provider = providerJSON.isNull("provider") ? null : providerJSON.getString("provider");
                        JSONArray capabilitiesJSON = providerJSON.isNull("cap") ? new JSONArray() : providerJSON.getJSONArray("cap");
                        Set<String> capabilities = new HashSet<>();
                        int numCapabilities = capabilitiesJSON.length();

                        for (int capabilityIndex = 0; capabilityIndex < numCapabilities; capabilityIndex++) {
                            // Null capabilities are skipped. A provider is still added with an
                            // empty set, which then supports no action.
                            String capability = capabilitiesJSON.isNull(capabilityIndex) ? null : capabilitiesJSON.getString(capabilityIndex);

                            if (capability != null) {
                                capabilities.add(capability);
                            }
                        }

                        socialProviderManager.add(provider, capabilities);
                    }
                }
            } catch (JSONException jsonException) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException, "Problem parsing social provider data");
            }
        }

        return socialProviderManager;
    }

    /**
     * Returns {@code true} if a delayed launch is permissible and {@code false} otherwise.
     *
     * @param context      the current Android Context
     * @return {@code true} if a delayed launch is permissible and {@code false} otherwise
     */
    private boolean validateDelayedLaunch(Context context) {
        boolean ok = false;

        // Check if the game supports social login.

        if (hasSocialLogin()) {
            // Check if the current user has validated social login data.

            String socialLoginData = PropellerSDKStorage.loadSocialLoginData(context);

            if (!validateSocialLoginData(socialLoginData)) {
                // Check the type of the current user.

                Bundle userDetails = PropellerSDKStorage.loadUserDetails(context);

                if (userDetails != null) {
                    // Only an undefined or "harvest" user type permits a delayed launch.

                    String type = userDetails.getString(PropellerSDKUserDetail.TYPE.value());

                    if (type == null || type.equals("harvest")) {
                        ok = true;
                    }
                } else {
                    ok = true;
                }
            }
        }

        return ok;
    }

    /**
     * Indicates whether or not the specified social login data is valid.
     *
     * @param data the social login data to validate
     * @return {@code true} if the social login data is valid and {@code false} otherwise
     */
    private static boolean validateSocialLoginData(Map<String, Object> data) {
        boolean ok = false;

        // Check if the specified social data is valid.

        if (data == null) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Social login data is undefined");
        } else if (!data.isEmpty()) {
            // Check that all the required social data fields are present and valid.

            final PropellerSDKSocialParam[] REQUIRED_SOCIAL_PARAMS =
                { PropellerSDKSocialParam.PROVIDER, PropellerSDKSocialParam.ID, PropellerSDKSocialParam.TOKEN, PropellerSDKSocialParam.EMAIL };

            for (PropellerSDKSocialParam parameter : REQUIRED_SOCIAL_PARAMS) {
                String key = parameter.value();

                if (!data.containsKey(key)) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Missing expected required parameter: " + key);
                    return ok;
                } else {
                    Object valueObject = data.get(key);

                    if (valueObject == null) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Invalid value for parameter: " + key);
                        return ok;
                    } else if (!(valueObject instanceof String)) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Invalid value type for parameter: " + key);
                        return ok;
                    } else {
                        String value = (String)valueObject;

                        if (TextUtils.isEmpty(value)) {
                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Empty value for parameter: " + key);
                            return ok;
                        }
                    }
                }
            }

            // If there were no problems encountered, then the social login data is valid.

            ok = true;
        } else {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Social login data is empty");
        }

        return ok;
    }

    /**
     * Indicates whether or not the specified social login data is valid.
     *
     * @param data the social login data to validate
     * @return {@code true} if the social login data is valid and {@code false} otherwise
     */
    static boolean validateSocialLoginData(String data) {
        boolean ok = false;

        if (data == null) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Social login data is undefined");
        } else {
            // Parse the JSON string.

            JSONObject dataJSON = JSONHelper.parseJSONObject(data);

            if (dataJSON == null) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Problem parsing social login data");
            } else {
                // Convert the JSONObject to a Map.

                Map<String, Object> map;

                try {
                    map = JSONHelper.toMap(dataJSON);
                } catch (JSONException jsonException) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException, "Problem coercing JSON object into a Map");
                    return ok;
                }

                // Validate the social login data.

                ok = validateSocialLoginData(map);
            }
        }

        return ok;
    }

    /**
     * Updates the current cached images with the images specified in the current dynamic data parameters.
     *
     * @param context the current Android Context
     */
    private void updateCachedImages(Context context) {
        updateCachedImage(context, PropellerSDKDynamicData.LANDSCAPE_LOADING_SCREEN.key(), (String)PropellerSDKDynamicData.LANDSCAPE_LOADING_SCREEN.value(context));
        updateCachedImage(context, PropellerSDKDynamicData.PORTRAIT_LOADING_SCREEN.key(), (String)PropellerSDKDynamicData.PORTRAIT_LOADING_SCREEN.value(context));
    }

    /**
     * Updates the named image in the cache with the image specified by the image URL.
     *
     * @param context        the current Android Context
     * @param imageCacheKey  the key of the cached image
     * @param imageUrlString the URL of the image to place in the cache
     */
    private void updateCachedImage(final Context context, final String imageCacheKey, String imageUrlString) {
        if (!TextUtils.isEmpty(imageUrlString)) {
            // Get the image filename.

            String[] imageUrlStringParts = TextUtils.split(imageUrlString, "/");

            // The file name is the last "/" segment of the URL. A worked example:
            // ".../img/load.png" gives "load.png".
            if (imageUrlStringParts.length != 0) {
                final String remoteFilename = imageUrlStringParts[imageUrlStringParts.length - 1];

                // Check if the image has already been previously downloaded.

                final Bundle cachedImageData = PropellerSDKStorage.loadCachedImageData(context);

                if (cachedImageData != null) {
                    final String localFilepath = cachedImageData.getString(imageCacheKey);

                    if (localFilepath != null) {
                        File file = new File(localFilepath);

                        // A missing cached file is removed from the index, then the image is
                        // downloaded again.
                        if (!file.exists() || !file.isFile()) {
                            cachedImageData.remove(imageCacheKey);
                            PropellerSDKStorage.storeCachedImageData(context, cachedImageData);
                        } else {
                            String localFilename = file.getName();

                            // Only the file name is compared. The same name under a different URL
                            // path counts as already cached.
                            if (localFilename.equals(remoteFilename)) {
                                // The image is already cached and current, nothing more to do.

                                return;
                            }
                        }
                    }

                    // Initiate download of the newer image.

                    PropellerSDKDownloader.PropellerSDKDownloaderListener listener =
                        new PropellerSDKDownloader.PropellerSDKDownloaderListener() {
                          public void onCompleted(PropellerSDKDownloader.PropellerSDKDownloaderItem... items) {
                              if (items != null && items.length != 0) {
                                  PropellerSDKDownloader.PropellerSDKDownloaderItem item = items[0];

                                  if (!item.completed()) {
                                      PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Problem downloading image to cache");

                                      // A failed download deletes its partial file and leaves the
                                      // previous cache entry unchanged.
                                      if (!item.destinationFile().delete()) {
                                          PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Problem cleaning up cached image partial");
                                      }
                                  } else {
                                      // Indicate the new cached image in the index as stored now, since the other image's download may have updated it.

                                      Bundle currentCachedImageData = PropellerSDKStorage.loadCachedImageData(context);
                                      currentCachedImageData.putString(imageCacheKey, item.destinationFile().getAbsolutePath());
                                      PropellerSDKStorage.storeCachedImageData(context, currentCachedImageData);

                                      // Remove the previously cached image.

                                      if (localFilepath != null) {
                                          File oldFile = new File(localFilepath);

                                          if (!oldFile.delete()) {
                                              PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Problem cleaning up previous cached image");
                                          }
                                      }
                                  }
                              }
                          }
                    };

                    PropellerSDKUtil.downloadFile(context, imageUrlString, null, remoteFilename, listener);
                }
            }
        }
    }

    /**
     * Stores the specified user details in the private storage on the device.
     *
     * @param userDetails a bundle containing the user details storage
     * @return {@code true} if the user details was successfully stored and {@code false} otherwise.
     */
    boolean updateUserDetails(Bundle userDetails) {
        boolean ok = false;

        if (userDetails != null) {
            // An empty bundle means the user was logged out, so the challenge count goes back to
            // 0.
            if (userDetails.isEmpty()) {
                mChallengeCount = 0;
            }

            boolean syncFuelData = true;

            Bundle currentUserDetails = PropellerSDKStorage.loadUserDetails(sActivity);

            if (currentUserDetails != null) {
                String userID = currentUserDetails.getString(PropellerSDKUserDetail.ID.value());

                if (!TextUtils.isEmpty(userID)) {
                    String newUserID = userDetails.getString(PropellerSDKUserDetail.ID.value());

                    // Fuel data is synced on every change of stored user details. The only
                    // exception is when both the old and new details carry the same non-empty user
                    // ID.
                    if (!TextUtils.isEmpty(newUserID) && newUserID.equals(userID)) {
                        syncFuelData = false;
                    }
                }
            }

            ok = PropellerSDKStorage.storeUserDetails(sActivity, userDetails);

            if (syncFuelData) {
                syncFuelData();
            }
        }

        return ok;
    }

    /**
     * Returns {@code true} of the social login action is supported and {@code false} otherwise.
     *
     * @return {@code true} if the social login action is supported and {@code false} otherwise.
     */
    boolean hasSocialLogin() {
        // This depends on mSocialProviderManager, which is set in initialize. It must not be
        // called before that.
        return mSocialProviderManager.hasCapabilities(PropellerSDKSocialAction.LOGIN.value());
    }

    /**
     * Returns {@code true} of the social invite action is supported and {@code false} otherwise.
     *
     * @return {@code true} if the social invite action is supported and {@code false} otherwise.
     */
    boolean hasSocialInvite() {
        return mSocialProviderManager.hasCapabilities(PropellerSDKSocialAction.INVITE.value());
    }

    /**
     * Returns {@code true} of the social share action is supported and {@code false} otherwise.
     *
     * @return {@code true} if the social share action is supported and {@code false} otherwise.
     */
    boolean hasSocialShare() {
        return mSocialProviderManager.hasCapabilities(PropellerSDKSocialAction.SHARE.value());
    }

    /**
     * Lauches the social login mechanism for the game.
     *
     * @return {@code true} if the social login action is supported and {@code false} otherwise.
     */
    boolean socialLogin(boolean allowCache) {
        return socialLogin(allowCache, mListener);
    }

    /**
     * Lauches the social login mechanism for the game.
     *
     * @param listener the listener to use for processing the social login
     * @return {@code true} if the social login action is supported and {@code false} otherwise.
     */
    private boolean socialLogin(boolean allowCache, PropellerSDKListener listener) {
        boolean ok = false;

        // Initiate the social login sequence if supported.

        if (hasSocialLogin() && listener != null) {
            mSocialActionInitiated = PropellerSDKSocialAction.LOGIN;
            ok = listener.sdkSocialLogin(allowCache);
        }

        return ok;
    }

    /**
     * Lauches the social invite mechanism for the game.
     *
     * @param inviteDetail The social detail info
     * @return {@code true} if the social invite action is supported and {@code false} otherwise.
     */
    boolean socialInvite(Map<String, Object> inviteDetail) {
        boolean ok = false;

        // Initiate the social invite sequence if supported.

        if (hasSocialInvite() && mListener != null) {
            mSocialActionInitiated = PropellerSDKSocialAction.INVITE;
            ok = mListener.sdkSocialInvite(inviteDetail);
        }

        return ok;
    }

    /**
     * Lauches the social share mechanism for the game.
     *
     * @param shareDetail The social detail info
     * @return {@code true} if the social share action is supported and {@code false} otherwise.
     */
    boolean socialShare(Map<String, Object> shareDetail) {
        boolean ok = false;

        // Initiate the social share sequence if supported.

        if (hasSocialShare() && mListener != null) {
            mSocialActionInitiated = PropellerSDKSocialAction.SHARE;
            ok = mListener.sdkSocialShare(shareDetail);
        }

        return ok;
    }

    /**
     * Dispatches the activity onCreate forwarding call to the implemented listener.
     *
     * @param context the current application Context
     * @param savedInstanceState the state previously saved during activity saving and destruction
     */
    void sdkOnCreate(Context context, Bundle savedInstanceState) {
        if (mListener != null) {
            mListener.sdkOnCreate(context, savedInstanceState);
        }
    }

    /**
     * Dispatches the activity onRestart forwarding call to the implemented listener.
     */
    void sdkOnRestart(Context context) {
        if (mListener != null) {
            mListener.sdkOnRestart(context);
        }
    }

    /**
     * Dispatches the activity onStart forwarding call to the implemented listener.
     */
    void sdkOnStart(Context context) {
        if (mListener != null) {
            mListener.sdkOnStart(context);
        }
    }

    /**
     * Dispatches the activity onRestoreInstanceState forwarding call to the implemented listener.
     *
     * @param context the current application Context
     * @param savedInstanceState the state previously saved.
     */
    void sdkOnRestoreInstanceState(Context context, Bundle savedInstanceState) {
        if (mListener != null) {
            mListener.sdkOnRestoreInstanceState(context, savedInstanceState);
        }
    }

    /**
     * Dispatches the activity onActivityResult forwarding call to the implemented listener.
     *
     * @param context the current application Context
     * @param requestCode the request code defined during the launch initiation
     * @param resultCode the result code code set by the launched activity
     * @param data the intent data set by the launched activity
     */
    void sdkOnActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        if (mListener != null) {
            mListener.sdkOnActivityResult(context, requestCode, resultCode, data);
        }
    }

    /**
     * Dispatches the activity onResume forwarding call to the implemented listener.
     *
     * @param context the current application Context
     */
    void sdkOnResume(Context context) {
        if (mListener != null) {
            mListener.sdkOnResume(context);
        }
    }

    /**
     * Dispatches the activity onPause forwarding call to the implemented listener.
     *
     * @param context the current application Context
     */
    void sdkOnPause(Context context) {
        if (mListener != null) {
            mListener.sdkOnPause(context);
        }
    }

    /**
     * Dispatches the activity onSaveInstanceState forwarding call to the implemented listener.
     *
     * @param context the current application Context
     * @param outState a Bundle into which transient state for the activity is saved.
     */
    void sdkOnSaveInstanceState(Context context, Bundle outState) {
        if (mListener != null) {
            mListener.sdkOnSaveInstanceState(context, outState);
        }
    }

    /**
     * Dispatches the activity onStop forwarding call to the implemented listener.
     *
     * @param context the current application Context
     */
    void sdkOnStop(Context context) {
        if (mListener != null) {
            mListener.sdkOnStop(context);
        }
    }

    /**
     * Dispatches the activity onDestroy forwarding call to the implemented listener.
     *
     * @param context the current application Context
     */
    void sdkOnDestroy(Context context) {
        if (mListener != null) {
            mListener.sdkOnDestroy(context);
        }
    }

    /**
     * Returns the Propeller SDK network environment.
     *
     * @return the Propeller SDK network environment
     */
    static PropellerSDKEnvironment getEnvironment() {
        return sEnvironment;
    }

    /**
     * Returns an action by analyzing the result's data.
     *
     * @param context    the current Android Context
     * @param resultData the success result's data
     * @return the action associated to the result's data or {@code null} if one cannot be determined or is invalid
     */
    private PropellerSDKAction getResultAction(Context context, Bundle resultData) {
        PropellerSDKAction resultAction = null;

        if (resultData == null || resultData.isEmpty()) {
            reportSdkFailed(context, "Missing expected result data");
        } else {
            // Determine the action type indicated from the result data.

            String key = PropellerSDKParam.SDK_ACTION.value();

            // Check that the result type is defined and is a valid known type.

            String value = resultData.getString(key);

            if (TextUtils.isEmpty(value)) {
                reportSdkFailed(context, "Missing expected result data type " + key);
            } else {
                resultAction = PropellerSDKAction.findByValue(value);
                if (resultAction == null) {
                    reportSdkFailed(context, "Invalid or unhandled result data action");
                } else {
                    // The action key is removed so that it does not reach the listener's result
                    // map.
                    resultData.remove(key);
                }
            }
        }

        return resultAction;
    }

    /**
     * Dispatches a SUCCESS result to the implemented listener.
     *
     * @param context the current application Context
     * @param result  the result to dispatch
     */
    private void handleActivityResultSuccess(Context context, PropellerSDKResult result) {
        Bundle resultData = result.getData();
        PropellerSDKAction resultAction = getResultAction(context, resultData);

        if (resultAction != null) {
            switch (resultAction) {
                case LOGOUT:
                case DISMISS:
                       handleSdkCompletedWithExit(context);
                       break;

                case RESPOND:
                       handleSdkCompletedWithMatch(context, resultData);
                       break;

                case SOCIAL_LOGIN:
                       handleSdkSocialLogin(resultData);
                       break;

                case SOCIAL_INVITE:
                       handleSdkSocialPost(resultData, PropellerSDKSocialAction.INVITE);
                       break;

                case SOCIAL_SHARE:
                       handleSdkSocialPost(resultData, PropellerSDKSocialAction.SHARE);
                       break;

                default:
                       reportSdkFailed(context, "Invalid or unhandled success result (" + resultAction.name() + ")");
                       break;
            }
        }
    }

    /**
     * Dispatches a FAILED result to the implemented listener.
     *
     * @param context the current application Context
     * @param result  the result to dispatch
     */
    private void handleActivityResultFailed(Context context, PropellerSDKResult result) {
        Bundle resultData = result.getData();
        String resultMessage = result.getMessage();

        // A failure with no data skips action parsing and goes straight to the listener.
        if (resultData == null) {
            handleSdkFailed(context, resultMessage, resultData);
        } else {
            PropellerSDKAction resultAction = getResultAction(context, resultData);

            if (resultAction != null) {
                switch (resultAction) {
                    case FAILED:
                           handleSdkFailed(context, resultMessage, resultData);
                           break;

                    default:
                           reportSdkFailed(context, "Invalid or unhandled failed result (" + resultAction.name() + ")");
                           break;
                }
            }
        }
    }

    /**
     * Dispatches the exit action result to the implemented listener.
     *
     * @param context the current application Context
     */
    @SuppressWarnings("unused")
    private void handleSdkCompletedWithExit(Context context) {
        if (mListener != null) {
            mListener.sdkCompletedWithExit();
        }
    }

    /**
     * Dispatches the match action result to the implemented listener.
     *
     * @param context    the current application Context
     * @param result the data set by the launched activity
     */
    private void handleSdkCompletedWithMatch(Context context, Bundle result) {
        if (result == null) {
            reportSdkFailed(context, "Missing expected match result");
        } else {
            // Convert the result data bundle into a map.

            Map<String, Object> resultMap = new HashMap<>();

            try {
                resultMap.putAll(PropellerSDKUtil.toMap(result));
            } catch (IllegalArgumentException illegalArgumentException) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, illegalArgumentException, "Problem converting sdk match result data bundle to a map");
            }

            // Remove the JSON-based match parameters from the map and replace them with a JSON-sourced map.

            Map<String, Object> params = new HashMap<>();

            resultMap.put("params", params);

            // The raw "paramsJSON" string is replaced by a parsed "params" map. That map is always
            // present, and empty when parsing fails.
            String paramsJSON = (String)resultMap.remove("paramsJSON");
            JSONObject jsonObject = JSONHelper.parseJSONObject(paramsJSON);

            if (jsonObject != null) {
                try {
                    params.putAll(JSONHelper.toMap(jsonObject));
                } catch (JSONException jsonException) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException, "Problem parsing sdk match result params JSON to a map");
                }

                // Ensure the round number is an integer.

                Object round = params.get("round");

                // The round comes as a string from JSON and is turned into an Integer. A
                // non-numeric value throws here.
                if (round instanceof String) {
                    params.put("round", Integer.valueOf((String)round));
                }
            }

            // Dispatch the match result data to the implemented listener.

            if (mListener != null) {
                mListener.sdkCompletedWithMatch(resultMap);
            }
        }
    }

    /**
     * Dispatches the failure result to the implemented listener.
     *
     * @param context the current application Context
     * @param message the result message
     * @param result  the Bundle data associated with the result
     */
    private void handleSdkFailed(Context context, String message, Bundle result) {
        Map<String, Object> resultMap = null;

        // Convert the failure data bundle into a map.

        try {
            resultMap = PropellerSDKUtil.toMap(result);
        } catch (IllegalArgumentException illegalArgumentException) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, illegalArgumentException, "Problem converting sdk failure data bundle to a map");
        }

        // Dispatch the failure result to the implemented listener.

        if (mListener != null) {
            mListener.sdkFailed(message, resultMap);
        }

        // Display the error message when debugging is enabled.

        if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.DEFAULT)) {
            AlertDialog.Builder builder = PropellerSDKUtil.createAlertDialogBuilder(context);

            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle("Propeller SDK Failure");
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setCancelable(true);
            builder.create().show();
        }
    }

    /**
     * Dispatches the social login action result to the implemented listener.
     *
     * @param result the result to dispatch
     * @return {@code true} if the action result was successfully dispatched and {@code false} otherwise.
     */
    private boolean handleSdkSocialLogin(Bundle result) {
        boolean ok = false;

        String param = PropellerSDKParam.ALLOW_CACHE.value();
        String allowCacheString = result.getString(param);

        // The flag must be a recognized true or false string. Anything else aborts the social
        // login.
        if (allowCacheString == null) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, "Missing expected query parameter " + param);
        } else if (!PropellerSDKUtil.isFalse(allowCacheString) && !PropellerSDKUtil.isTrue(allowCacheString)) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, "Invalid value for " + param + ": " + allowCacheString);
        } else {
            boolean allowCache = PropellerSDKUtil.isTrue(allowCacheString);

            // Initiate the social login action.

            ok = socialLogin(allowCache);
        }

        return ok;
    }

    /**
     * Dispatches the social post action result to the implemented listener.
     *
     * @param result the result to dispatch
     * @param action the social post action
     *
     * @return {@code true} if the action result was successfully dispatched and {@code false} otherwise.
     */
    private boolean handleSdkSocialPost(Bundle result, PropellerSDKSocialAction action) {
        boolean ok = false;

        // Convert the social post detail data bundle into a map.

        Map<String, Object> socialPostDetail = PropellerSDKUtil.toMap(result);

        if (socialPostDetail == null) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, "Invalid social post details");
        } else if (socialPostDetail.isEmpty()) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, "Missing social post details");
        } else {
            switch (action) {
                case INVITE:
                    ok = socialInvite(socialPostDetail);
                    break;

                case SHARE:
                    ok = socialShare(socialPostDetail);
                    break;

                default:
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, "Social action is not a 'post' type: " + action.value());
                    break;
            }
        }

        return ok;
    }

    /**
     * Dispatches the failure result with the specified message to the implemented listener.
     *
     * @param context the current application Context
     * @param message the result message
     */
    private void reportSdkFailed(Context context, String message) {
        // Log the error.

        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, message, 1);

        // Dispatch the failure result to the implemented listener.

        handleSdkFailed(context, PropellerSDKUtil.getLogString(message, 1), null);
    }

    /**
     * Requests the user info to be stored on the device.
     *
     * @return {@code true} if the call is made without error and {@code false} otherwise.
     */
    private static boolean requestUserInfo() {
        boolean requestUserInfo = false;

        if (sActivity != null && sInstance != null) {
            FuelAPI.RequestCallback callback =
                new FuelAPI.RequestCallback() {
                    @SuppressWarnings("unchecked")
                    public void onCompleted(FuelAPI.Request request, Map<String, Object> responseResult) {
                        super.onCompleted(request, responseResult);

                        // If the Propeller SDK is active, then the result is ignored.

                        if (isLaunched()) {
                            // If the SDK screen is showing, the fetched user info is dropped so it
                            // does not overwrite details while the SDK is in use.
                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "SDK active ... user info request result ignored");
                        } else {
                            // Parse the result data.

                            Map<String, Object> result = (Map<String, Object>)responseResult.get(FuelAPI.DataField.RESULT.value());

                            // Pull the user detail object from the result, and extract its fields.

                            Map<String, Object> user = (Map<String, Object>)result.get(FuelAPI.DataField.USER.value());

                            Bundle userDetails = new Bundle();

                            setUserDetail(userDetails, PropellerSDKUserDetail.ID, user, FuelAPI.DataField.ID);
                            setUserDetail(userDetails, PropellerSDKUserDetail.TOKEN, result, FuelAPI.DataField.PLAYER_TOKEN);
                            setUserDetail(userDetails, PropellerSDKUserDetail.ANALYTICS_ID, user, FuelAPI.DataField.ANALYTICS_ID);
                            setUserDetail(userDetails, PropellerSDKUserDetail.TYPE, user, FuelAPI.DataField.USER_TYPE);
                            setUserDetail(userDetails, PropellerSDKUserDetail.START_DATE, user, FuelAPI.DataField.CREATED_AT);
                            setUserDetail(userDetails, PropellerSDKUserDetail.COUNTRY, user, FuelAPI.DataField.COUNTRY_CODE);
                            setUserDetail(userDetails, PropellerSDKUserDetail.ANALYTICS_PROPERTIES, user, FuelAPI.DataField.ANALYTICS_PROPERTIES);

                            // Store the retrieved user info.

                            PropellerSDK propellerSdk = PropellerSDK.instance();

                            if (propellerSdk == null) {
                                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, "Propeller SDK instance is null");
                            } else if (!propellerSdk.updateUserDetails(userDetails)) {
                                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unable to update user details");
                            } else {
                                // If an update is being requested, then submit it now.

                                if (sRequestUpdatePushNotificationDetails) {
                                    sRequestUpdatePushNotificationDetails = false;

                                    requestUpdatePushNotificationDetails(sNotificationToken);
                                }

                                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Logged in user");

                                PropellerSDKAnalytics propellerSDKAnalytics = PropellerSDKAnalytics.instance();

                                if (propellerSDKAnalytics != null && propellerSDKAnalytics.shouldSendAnalytics(sActivity)) {
                                    if (PropellerSDKUtil.hasUser(sActivity)) {
                                        Map<PropellerSDKAnalytics.Property, Object> properties = new HashMap<>();

                                        properties.put(PropellerSDKAnalytics.Property.CONTEXT, "login");

                                        propellerSDKAnalytics.sendAnalytics(sActivity, PropellerSDKAnalytics.Event.ACTIVE_USER, properties);
                                    }
                                }
                            }
                        }
                    }

                    public void onError(FuelAPI.Request request, Map<String, Object> errorResult) {
                        super.onError(request, errorResult);

                        PropellerSDKAnalytics propellerSDKAnalytics = PropellerSDKAnalytics.instance();

                        if (propellerSDKAnalytics != null) {
                            Map<String, Object> errorData = new HashMap<>();

                            errorData.put(PropellerSDKAnalytics.ErrorDataField.CODE.value(), errorResult.get(FuelAPI.DataField.ERROR_CODE.value()));
                            errorData.put(PropellerSDKAnalytics.ErrorDataField.URL.value(), request.url);

                            propellerSDKAnalytics.sendErrorAnalytics(sActivity, PropellerSDKAnalytics.Event.REQUEST_USER_INFO, "Server application error", errorData);
                        }
                    }

                    private boolean setUserDetail(Bundle userDetails, PropellerSDKUserDetail userDetail, Map<String, Object> data, FuelAPI.DataField dataField) {
                        boolean ok = false;

                        Object userDetailValueObject = data.get(dataField.value());
                        String userDetailValue;

                        if (userDetailValueObject == null) {
                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Missing " + dataField.name() + " info field");
                        } else {
                            if (userDetailValueObject instanceof Map) {
                                @SuppressWarnings("unchecked")
                                Map<String, Object> map = (Map<String, Object>)userDetailValueObject;
                                JSONObject object;

                                try {
                                    object = JSONHelper.toJSONObject(map);
                                } catch (JSONException jsonException) {
                                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException, "Unable to coerce Map into JSONObject");
                                    return ok;
                                }

                                userDetailValue = object.toString();
                            } else if (userDetailValueObject instanceof List) {
                                @SuppressWarnings("unchecked")
                                List<Object> list = (List<Object>)userDetailValueObject;
                                JSONArray array;

                                try {
                                    array = JSONHelper.toJSONArray(list);
                                } catch (JSONException jsonException) {
                                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException, "Unable to coerce List into JSONArray");
                                    return ok;
                                }

                                userDetailValue = array.toString();
                            } else {
                                // Scalar values are stored trimmed, as strings. Maps and lists are
                                // stored as JSON text. A missing or blank value leaves that detail
                                // out.
                                userDetailValue = userDetailValueObject.toString().trim();

                                if (TextUtils.isEmpty(userDetailValue)) {
                                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Invalid " + dataField.name() + " info field");
                                    return ok;
                                }
                            }

                            userDetails.putString(userDetail.value(), userDetailValue);

                            ok = true;
                        }

                        return ok;
                    }
                };

            requestUserInfo = FuelAPI.instance().requestUserInfo(sActivity, PropellerSDKUtil.getUID(sActivity), sNotificationToken, NOTIFICATION_VERSION, callback);
        }

        return requestUserInfo;
    }

    /**
     * Requests the challenge counts.
     *
     * @param tournamentList list of tournament IDs to retrieve the challenge counts for
     * @return {@code true} if the call is made without error and {@code false} otherwise.
     */
    private boolean requestChallengeCounts(List<String> tournamentList) {
        FuelAPI.RequestCallback callback =
            new FuelAPI.RequestCallback() {
                @SuppressWarnings("unchecked")
                public void onCompleted(FuelAPI.Request request, Map<String, Object> responseResult) {
                    super.onCompleted(request, responseResult);

                    List<Object> result = (List<Object>)responseResult.get(FuelAPI.DataField.RESULT.value());

                    int count = 0;

                    for (Object item : result) {
                        Map<String, Object> tournament = (Map<String, Object>)item;
                        // The total is the sum of every tournament's count.
                        int tournamentCount = ((Integer)tournament.get(FuelAPI.DataField.COUNT.value()));
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "retrieveChallengeCount of " + tournamentCount);
                        count += tournamentCount;
                    }

                    PropellerSDK propellerSDK = PropellerSDK.instance();

                    if (propellerSDK == null) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Propeller SDK instance is null");
                    } else {
                        // Record the most recently retrieved challenge counts.

                        mChallengeCount = count;

                        // Broadcast the updated challenge count.

                        propellerSDK.broadcastChallengeCount(mChallengeCount);
                    }
                }
            };

        return FuelAPI.instance().requestChallengeCounts(sActivity, tournamentList, callback);
    }

    /**
     * Requests the tournament info.
     *
     * @param broadcastResult If set {@code true} will broadcast the cached tournament info following the request sequence
     * @return {@code true} if the call is made without error and {@code false} otherwise.
     */
    private boolean requestTournamentInfo(final boolean broadcastResult) {
        FuelAPI.RequestCallback callback =
            new FuelAPI.RequestCallback() {
                @SuppressWarnings("unchecked")
                public void onCompleted(FuelAPI.Request request, Map<String, Object> responseResult) {
                    super.onCompleted(request, responseResult);

                    if (responseResult == null || responseResult.isEmpty()) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Missing tournament info request result");
                    } else {
                        List<Object> result = (List<Object>) responseResult.get(FuelAPI.DataField.RESULT.value());

                        if (result == null) {
                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Missing tournament info result");
                        } else {
                            // Tournaments are targeted either by a country list or, for test tournaments, by a user ID list.
                            // If any test tournament targets this user, then only the test tournaments are used.

                            // Create lists where test tournaments can be separated from live tournaments.

                            List<Object> liveFilteredResultList = new ArrayList<>();
                            List<Bundle> liveNotificationDataList = new ArrayList<>();
                            List<Object> testFilteredResultList = new ArrayList<>();
                            List<Bundle> testNotificationDataList = new ArrayList<>();

                            // Cache the country code or default to the client's locale.

                            String countryCode = Locale.getDefault().getCountry();

                            // The user ID will be used to filter out restricted tournament results.

                            String userId = null;

                            // Get the user's details if available for the country code and ID.

                            Bundle userDetails = PropellerSDKStorage.loadUserDetails(sActivity);

                            if (userDetails != null) {
                                String userCountryCode = userDetails.getString(PropellerSDKUserDetail.COUNTRY.value());

                                // A stored country of "unknown" counts as no country, and the
                                // device locale's country is used instead.
                                if (userCountryCode != null && !userCountryCode.equals("unknown")) {
                                    countryCode = userCountryCode;
                                }

                                userId = userDetails.getString(PropellerSDKUserDetail.ID.value());
                            }

                            if (userId == null) {
                                // An empty user ID can never equal a target, because empty targets
                                // are skipped above. A user without an ID therefore never matches
                                // a test tournament.
                                userId = "";
                            }

                            // Used to process tournament data.

                            PropellerSDK propellerSDK = PropellerSDK.instance();

                            if (propellerSDK == null) {
                                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Propeller SDK instance is null");
                            }

                            else {
                                // Iterate through the list of tournaments for country filtered input.

                                for (Object resultItemObject : result) {
                                    Map<String, Object> resultItem = (Map<String, Object>)resultItemObject;
                                    boolean isTestTournamentData = false;

                                    // Filter out the input by country code array.

                                    String key = FuelAPI.DataField.COUNTRIES.value();
                                    List<Object> countries = (List<Object>)resultItem.get(key);

                                    // A non-empty country list makes this a live tournament,
                                    // matched against the user's country. Only an absent or empty
                                    // country list falls through to the test-user ID list.
                                    if (countries != null && !countries.isEmpty()) {
                                        boolean isValidCountry = false;

                                        // Attempt to find a listed country that matches the user's country.

                                        for (Object countryObject : countries) {
                                            String country = (String)countryObject;

                                            if (countryCode.equals(country)) {
                                                isValidCountry = true;
                                                break;
                                            }
                                        }

                                        if (!isValidCountry) {
                                            // This tournament is not targeted to this user.

                                            continue;
                                        }
                                    } else {
                                        // Filter out the input by the test user ID list.

                                        key = FuelAPI.DataField.USER_ID_LIST.value();

                                        if (!resultItem.containsKey(key)) {
                                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Missing expected test tournament targets");
                                            continue;
                                        } else {
                                            // Get an array of user ID's for which this tournament is intended.

                                            Object userIdListObject = resultItem.get(key);

                                            if (!(userIdListObject instanceof List)) {
                                                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Invalid test tournament targets");
                                                continue;
                                            } else {
                                                // Search for any test user IDs that match this user.

                                                @SuppressWarnings("unchecked")
                                                List<Object> userIdList = (List<Object>)userIdListObject;

                                                for (Object userIdObject : userIdList) {
                                                    if (userIdObject == null) {
                                                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Undefined test tournament target");
                                                        continue;
                                                    } else if (!(userIdObject instanceof String)) {
                                                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Invalid test tournament target type");
                                                        continue;
                                                    } else {
                                                        String userIdItem = (String)userIdObject;

                                                        if (TextUtils.isEmpty(userIdItem)) {
                                                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Invalid test tournament target");
                                                            continue;
                                                        } else {
                                                            if (userId.equals(userIdItem)) {
                                                                isTestTournamentData = true;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }

                                                // If this user is not in the list, then this tournament is not intended for them.

                                                if (!isTestTournamentData) {
                                                    continue;
                                                }
                                            }
                                        }
                                    }

                                    // The map to collect the relevant filtered fields from the array of maps result.

                                    Map<String, Object> filteredResultItem = new HashMap<>();

                                    // The bundle to hold notification data for later scheduling.

                                    Bundle notificationData = new Bundle();

                                    key = FuelAPI.DataField.ID.value();

                                    if (resultItem.containsKey(key)) {
                                        String id = (String)resultItem.get(key);

                                        filteredResultItem.put("id", id);

                                        // Used for local notifications.

                                        notificationData.putString("id", id);
                                    }

                                    key = FuelAPI.DataField.NAME.value();

                                    if (resultItem.containsKey(key)) {
                                        filteredResultItem.put("name", resultItem.get(key));
                                    }

                                    key = FuelAPI.DataField.CAMPAIGN_NAME.value();

                                    if (resultItem.containsKey(key)) {
                                        filteredResultItem.put("campaignName", resultItem.get(key));
                                    }

                                    key = FuelAPI.DataField.SPONSOR_NAME.value();

                                    if (resultItem.containsKey(key)) {
                                        filteredResultItem.put("sponsorName", resultItem.get(key));
                                    }

                                    // The dates are in seconds and need to be converted to milliseconds.

                                    key = FuelAPI.DataField.START_DATE.value();

                                    if (resultItem.containsKey(key)) {
                                        try {
                                            // Server dates are seconds held as strings. A worked
                                            // example: "1500000000" becomes 1,500,000,000,000 ms.
                                            // A non-numeric value drops only that field, and the
                                            // tournament is still kept.
                                            long startDate = Long.parseLong((String)resultItem.get(key)) * 1000;

                                            filteredResultItem.put("startDate", startDate);

                                            notificationData.putLong("startDate", startDate);
                                        } catch (NumberFormatException numberFormatException) {
                                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, numberFormatException, "Problem parsing start date");
                                        }
                                    }

                                    key = FuelAPI.DataField.END_DATE.value();

                                    if (resultItem.containsKey(key)) {
                                        try {
                                            long endDate = Long.parseLong((String)resultItem.get(key)) * 1000;

                                            filteredResultItem.put("endDate", endDate);

                                            notificationData.putLong("endDate", endDate);
                                        } catch (NumberFormatException numberFormatException) {
                                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, numberFormatException, "Problem parsing end date");
                                        }
                                    }

                                    // Logo URL.

                                    key = FuelAPI.DataField.SDK_LOGO.value();

                                    if (resultItem.containsKey(key)) {
                                        filteredResultItem.put("logo", resultItem.get(key));
                                    }

                                    // Notifications message containing notification type associated to the corresponding notification text.

                                    key = FuelAPI.DataField.NOTIFICATIONS.value();

                                    if (resultItem.containsKey(key)) {
                                        try {
                                            notificationData.putBundle("notifications",
                                                                                PropellerSDKUtil.toBundle((Map<String, Object>)resultItem.get(key)));
                                        } catch (IllegalArgumentException illegalArgumentException) {
                                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, illegalArgumentException, "Problem converting tournament notifications data map to a bundle");
                                        }
                                    }

                                    if (isTestTournamentData) {
                                        testFilteredResultList.add(filteredResultItem);
                                        testNotificationDataList.add(notificationData);
                                    } else {
                                        liveFilteredResultList.add(filteredResultItem);
                                        liveNotificationDataList.add(notificationData);
                                    }
                                }

                                // Select the result lists depending on whether or not test data was found.

                                boolean useTestTournamentData = !testFilteredResultList.isEmpty();
                                List<Object> filteredResultList = useTestTournamentData ? testFilteredResultList : liveFilteredResultList;
                                List<Bundle> notificationDataList = useTestTournamentData ? testNotificationDataList : liveNotificationDataList;

                                // Schedule any available local notifications.

                                if (PropellerSDKNotificationManager.isEnabled(sActivity, PropellerSDKNotificationType.LOCAL)) {
                                    Class<?> broadcastReceiverClass = PropellerSDKUtil.getLocalNotificationReceiverClass(sActivity);

                                    for (Bundle notificationData : notificationDataList) {
                                        // Track the tournament's notifications whose dates get normalized.

                                        Set<PropellerSDKLocalNotification> normalizedNotifications = new HashSet<>();

                                        propellerSDK.scheduleTournamentNotification(sActivity, broadcastReceiverClass,
                                            PropellerSDKLocalNotification.TOURNAMENT_END, notificationData, normalizedNotifications);

                                        propellerSDK.scheduleTournamentNotification(sActivity, broadcastReceiverClass,
                                            PropellerSDKLocalNotification.TOURNAMENT_END_WARN, notificationData, normalizedNotifications);

                                        propellerSDK.scheduleTournamentNotification(sActivity, broadcastReceiverClass,
                                            PropellerSDKLocalNotification.TOURNAMENT_START, notificationData, normalizedNotifications);

                                        propellerSDK.scheduleTournamentNotification(sActivity, broadcastReceiverClass,
                                            PropellerSDKLocalNotification.TOURNAMENT_START_WARN, notificationData, normalizedNotifications);
                                    }
                                }

                                // Encode the tournament info as a JSON array.

                                JSONArray tournamentInfoJSON;

                                try {
                                    tournamentInfoJSON = JSONHelper.toJSONArray(filteredResultList);
                                } catch (JSONException jsonException) {
                                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException, "Problem encoding the tournament info");
                                    // If encoding fails, the previous tournament cache is kept and
                                    // nothing is broadcast. Notifications were already scheduled
                                    // from the new data.
                                    return;
                                }

                                // Store the tournament information.

                                PropellerSDKStorage.storeTournamentInfoData(sActivity, tournamentInfoJSON.toString());

                                // Broadcast the tournament info if relevant.

                                if (broadcastResult) {
                                    // Broadcast the active tournament info that ends next.

                                    Bundle tournamentInfo = propellerSDK.getTournamentInfo();

                                    propellerSDK.broadcastTournamentInfo(tournamentInfo);
                                }
                            }
                        }
                    }
                }
            };

        return FuelAPI.instance().requestTournamentInfo(sActivity, callback);
    }

    /**
     * Requests the dynamic data to be stored on the device.
     *
     * @return {@code true} if the call is made without error and {@code false} otherwise.
     */
    boolean requestDynamicData() {
        Bundle dynamicData = PropellerSDKStorage.loadDynamicData(sActivity);

        // With no stored dynamic data there is no checksum to send, and the first request goes out without one.
        final String checksum = dynamicData == null ? null : dynamicData.getString(FuelAPI.DataField.CHECKSUM.value());

        return FuelAPI.instance().requestDynamicData(sActivity, checksum,
                new FuelAPI.RequestCallback() {
                    public void onCompleted(FuelAPI.Request request, Map<String, Object> responseResult) {
                        super.onCompleted(request, responseResult);
                        handleDynamicData(sActivity, responseResult, checksum);
                    }
                    // Any failure of the main request falls back once to the secondary endpoint
                    // with the same checksum. Failures of that fallback are not handled further.
                    public void onError(FuelAPI.Request request, Map<String, Object> errorResult) {
                        requestDynamicDataFallback(checksum);
                    }
                    public void onNonRecoverableError(FuelAPI.Request request, Exception e) {
                        requestDynamicDataFallback(checksum);
                    }
                    public void onFailed(FuelAPI.Request request, HttpResponse response) {
                        requestDynamicDataFallback(checksum);
                    }
                });
    }

    /**
     * Requests the dynamic data to be stored on the device using the fallback request.
     *
     * @param checksum the cached checksum for the dynamic data
     * @return {@code true} if the call is made without error and {@code false} otherwise.
     */
    private boolean requestDynamicDataFallback(final String checksum) {
        return FuelAPI.instance().requestDynamicDataFallback(sActivity, checksum, new FuelAPI.RequestCallback() {
            public void onCompleted(FuelAPI.Request request, Map<String, Object> responseResult) {
                super.onCompleted(request, responseResult);
                handleDynamicData(sActivity, responseResult, checksum);
            }
        });
    }

    /**
     * Handles the dynamic data retrieved from the remote server.
     *
     * @param context        the current Android Context
     * @param responseResult the response result containing the dynamic data
     * @param checksum       the checksum associated with the cached dynamic data
     */
    @SuppressWarnings("unchecked")
    private void handleDynamicData(Context context, Map<String, Object> responseResult, String checksum) {
        Map<String, Object> result = (Map<String, Object>)responseResult.get(FuelAPI.DataField.RESULT.value());
        String updatedChecksum = (String)result.get(FuelAPI.DataField.CHECKSUM.value());

        if (TextUtils.isEmpty(updatedChecksum)) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Missing expected checksum value from result");
        } else {
            // If the checksum has changed, then process the new dynamic data.

            if (!updatedChecksum.equals(checksum)) {
                Bundle updatedDynamicData = new Bundle();
                Map<String, Object> data = (Map<String, Object>)result.get(FuelAPI.DataField.DATA.value());

                if (data != null && !data.isEmpty()) {
                    // Process the data objects that correspond to the dynamic data keys.

                    for (String dataKey : data.keySet()) {
                        Map<String, Object> map = (Map<String, Object>)data.get(dataKey);
                        JSONObject json;

                        try {
                            json = JSONHelper.toJSONObject(map);
                        } catch (JSONException jsonException) {
                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException, "Problem parsing dynamic data");
                            continue;
                        }

                        // Only add the dynamic data if it has one or more fields.

                        if (json.length() != 0) {
                            updatedDynamicData.putString(dataKey, json.toString());
                        }
                    }
                }

                // Store the new checksum with the dynamic data.

                updatedDynamicData.putString(FuelAPI.DataField.CHECKSUM.value(), updatedChecksum);

                // Store the updated dynamic data.

                PropellerSDKStorage.storeDynamicData(context, updatedDynamicData);
            }

            // Sync the cached images.

            updateCachedImages(context);
        }
    }

    /**
     * Sends the device's push notification details to the FUEL servers.
     *
     * @param notificationToken  the device's notification registration token, or {@code null} to disable push notifications
     *
     * @return {@code true} if the call is made without error and {@code false} otherwise
     */
    private static boolean requestUpdatePushNotificationDetails(String notificationToken) {
        boolean ok = false;

        if (sInstance != null) {
            // A null token sends null provider and version, which unregisters push on the server.
            boolean notificationsDisabled = notificationToken == null;
            String provider = notificationsDisabled ? null : NOTIFICATION_PROVIDER;
            String version = notificationsDisabled ? null : NOTIFICATION_VERSION;

            FuelAPI.RequestCallback callback = new FuelAPI.RequestCallback() {};

            // Send the device's new notification configuration to FUEL.

            ok = (FuelAPI.instance().requestUpdatePushNotificationDetails(sActivity, notificationToken, provider, version, PropellerSDKUtil.getUID(sActivity), callback));
        }

        return ok;
    }

    /**
     * Submits the match results to Propeller along with the player's relevant score.
     *
     * @param matchResult the extras used to set the appropriate match parameters including tournament ID, match ID, score, and an optional round number
     * @return {@code true} if submission was a success
     */
    public boolean submitMatchResult(Map<String, Object> matchResult) {
        Bundle matchResultBundle;

        try {
            matchResultBundle = PropellerSDKUtil.toBundle(matchResult);
        } catch (IllegalArgumentException illegalArgumentException) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, illegalArgumentException, "Problem converting match result data map to a bundle");
            return false;
        }

        return submitMatchResult(matchResultBundle);
    }

    /**
     * Submits the match results to Propeller along with the player's relevant score.
     *
     * @param matchResult the extras used to set the appropriate match parameters including tournament ID, match ID, score, and an optional round number
     * @return {@code true} if submission was a success
     */
    private boolean submitMatchResult(Bundle matchResult) {
        boolean ok = false;

        // Validate the match result data.

        if (!isValidMatchResult(matchResult)) {
            // Do nothing.
        } else {
            // Cache the last match result.

            PropellerSDKStorage.storeLastMatchResultData(sActivity, matchResult);
            PropellerSDKStorage.storeLastOnlineMatchResultData(sActivity, matchResult);

            // Send the match result, retaining the backlog of the match result for subsequent application runs.

            ok = performSubmitMatchResult(matchResult, 0);
        }

        return ok;
    }

    /**
     * Submits the match results to Propeller along with the player's relevant score.
     *
     * @param matchResult the extras used to set the appropriate match parameters including tournament ID, match ID, score, and an optional round number
     * @param retryCount  the number of attempts to submit the match result
     * @return {@code true} if submission was a success
     */
    private boolean performSubmitMatchResult(final Bundle matchResult, final long retryCount) {
        FuelAPI.RequestCallback callback =
            new FuelAPI.RequestCallback() {
                public void onCompleted(FuelAPI.Request request, Map<String, Object> responseResult) {
                    super.onCompleted(request, responseResult);

                    // Submission was a success, so cleanup backlog.

                    cleanupSubmitMatchResult();
                }
                public void onError(FuelAPI.Request request, Map<String, Object> errorResult) {
                    super.onError(request, errorResult);

                    // The server returned an error, so cleanup backlog and don't bother trying to submit again.

                    cleanupSubmitMatchResult();
                }
                public void onFailed(FuelAPI.Request request, HttpResponse response) {
                    super.onFailed(request, response);

                    // The request failed, so try submitting again at a later time.

                    retrySubmitMatchResult();
                }
                public void onNonRecoverableError(FuelAPI.Request request, Exception e) {
                    super.onNonRecoverableError(request, e);

                    // The request raised an exception, so try submitting again at a later time.

                    retrySubmitMatchResult();
                }
                private void retrySubmitMatchResult() {
                    PropellerSDKDynamicData dynamicData = PropellerSDKDynamicData.REQUEST_RETRY_LIMIT_SUBMIT_MATCH_RESULT;
                    long retryLimit = ((Long)dynamicData.value(sActivity)).longValue();

                    // If there is no limit to the number of retries (<= 0) OR...
                    // if the number of retries don't exceed the limit, then schedule a repost of the match.

                    if (retryLimit <= 0 || retryCount < retryLimit) {
                        // Send the match result.

                        dynamicData = PropellerSDKDynamicData.REQUEST_RETRY_DELAY_SUBMIT_MATCH_RESULT;

                        long delay = ((Long)dynamicData.value(sActivity)).longValue();

                        performSubmitMatchResult(matchResult, retryCount + 1, delay);
                    }
                }
                private void cleanupSubmitMatchResult() {
                    // Attempt to get the last match result.

                    Bundle lastMatchResult = PropellerSDKStorage.loadLastMatchResultData(sActivity);

                    // Remove the match result only if it exists and its match ID is the same as the one submitted.

                    if (lastMatchResult != null && !lastMatchResult.isEmpty() &&
                        TextUtils.equals(lastMatchResult.getString(PropellerSDKParam.MATCH_ID.value()), matchResult.getString(PropellerSDKParam.MATCH_ID.value()))) {
                        // Clear the match result to indicate that it has been completely processed.

                        PropellerSDKStorage.storeLastMatchResultData(sActivity, null);
                    }
                }
            };

        return FuelAPI.instance().requestSubmitMatchResult(sActivity, matchResult, callback);
    }

    /**
     * Submits the match results to Propeller after the specified delay.
     *
     * @param matchResult the extras used to set the appropriate match parameters including tournament ID, match ID, score, and an optional round number
     * @param retryCount  the number of attempts to submit the match result
     * @param delay       the interval that the handler should wait to submit a repeat attempt
     */
    private void performSubmitMatchResult(final Bundle matchResult, final long retryCount, long delay) {
        // The Handler binds to the calling thread's Looper, so this needs a thread that has one.
        // Callback threads then decide where the retry runs.
        Handler handler = new Handler();

        // Schedule the submission to occur once the delay has elapsed.

        handler.postDelayed(
            new Runnable() {
                public void run() {
                    performSubmitMatchResult(matchResult, retryCount);
                }
            },
            delay);
    }

    /**
     * Notifies of virtual goods transaction results.
     *
     * @param netSuccess true if network request was successful
     * @param netResult  transaction result
     */
    public void fuelTransactionAPICallback(boolean netSuccess, Bundle netResult) {
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "fuelTransactionAPICallback");

        // Virtual goods failure scenarios will result in a transaction rollback.

        String transactionID = FuelTransactionAPI.instance().vgServerTransactionID();

        // Handle the response.

        if (!netSuccess) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "failed netSuccess");

            // Force a roll-back of the open transaction, if there is one.

            if (!TextUtils.isEmpty(transactionID)) {
                Bundle bundle = new Bundle();

                bundle.putString("transactionID", transactionID);

                broadcastVirtualGoodRollback(bundle);
            }
        }

        // Missing result case.

        else if (netResult == null || netResult.isEmpty()) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "failed netResult");

            // Force a transaction roll-back.

            Bundle bundle = new Bundle();

            bundle.putString("transactionID", transactionID);

            broadcastVirtualGoodRollback(bundle);
            FuelTransactionAPI.instance().sendMessageToVGServer(sActivity, FuelTransactionAPI.VGServerMessage.VGSM_DISCONNECT);
        } else {
            boolean success = netResult.getBoolean("success", false);

            if (!success) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "failed success");

                // Force a transaction roll-back.

                Bundle bundle = new Bundle();

                bundle.putString("transactionID", transactionID);

                broadcastVirtualGoodRollback(bundle);
                FuelTransactionAPI.instance().sendMessageToVGServer(sActivity, FuelTransactionAPI.VGServerMessage.VGSM_DISCONNECT);
            } else {
                // The response type is an ordinal index into VGServerResponse.
                FuelTransactionAPI.VGServerResponse response = FuelTransactionAPI.VGServerResponse.values()[netResult.getInt("type")];

                switch (response) {
                    // Successful connection.

                    case VGSR_CONNECTED:
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "VGSR_CONNECTED");

                        boolean connectResult = netResult.getBoolean("result", false);

                        // Connected, so query for goods.

                        if (connectResult) {
                            FuelTransactionAPI.instance().sendMessageToVGServer(sActivity, FuelTransactionAPI.VGServerMessage.VGSM_QUERY);
                        }

                        break;

                        // The answer for a query.

                    case VGSR_QUERYRESULT:
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "VGSR_QUERYRESULT");

                        // Populate the result with the transaction and virtual goods data.

                        Map<String, Object> result = new HashMap<>();

                        result.put("transactionID", transactionID);

                        // Convert the JSON data to a list.

                        String virtualGoodsAsJSON = netResult.getString("result");
                        List<Object> virtualGoods = new ArrayList<>();

                        try {
                            virtualGoods.addAll(JSONHelper.toList(new JSONArray(virtualGoodsAsJSON), false));
                        } catch (JSONException jsonException) {
                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException, "Problem converting virtual goods JSON to a list");
                        }

                        result.put("virtualGoods", virtualGoods);

                        Bundle bundle = null;

                        try {
                            bundle = PropellerSDKUtil.toBundle(result);
                        } catch (IllegalArgumentException illegalArgumentException) {
                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, illegalArgumentException, "Problem converting virtual goods data map to a bundle");
                        }

                        broadcastVirtualGoodList(bundle);

                        // An empty goods list ends the session right away. A non-empty list waits
                        // for acknowledgeVirtualGoods.
                        if (virtualGoods.isEmpty()) {
                            // The list is empty, so disconnect the client VGS connection to cleanup.

                            FuelTransactionAPI.instance().sendMessageToVGServer(sActivity, FuelTransactionAPI.VGServerMessage.VGSM_DISCONNECT);
                        }

                        break;

                        // The virtual goods processing completed.

                    case VGSR_PROCESSED:
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "VGSR_PROCESSED");

                        // If the processing failed, then force a transaction roll-back.

                        boolean processResult = netResult.getBoolean("result", false);

                        // A failed processing step triggers a rollback broadcast. In both cases
                        // the session is then disconnected.
                        if (!processResult) {
                            Bundle rollbackBundle = new Bundle();

                            rollbackBundle.putString("transactionID", transactionID);

                            broadcastVirtualGoodRollback(rollbackBundle);
                        }

                        // Disconnect the client VGS connection to cleanup.

                        FuelTransactionAPI.instance().sendMessageToVGServer(sActivity, FuelTransactionAPI.VGServerMessage.VGSM_DISCONNECT);

                        break;

                        // The connection closed.

                    case VGSR_CLOSED:
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "VGSR_CLOSED");
                        break;

                    default: break; // Do nothing, just return.
                }
            }
        }
    }

    /**
     * Connects to the virtual goods server to begin virtual goods processing.
     */
    private void requestVirtualGoods() {
        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "requestVirtualGoods");

        // Connect to the virtual goods server if not already active.

        if (!FuelTransactionAPI.instance().vgServerActive()) {
            FuelTransactionAPI.instance().sendMessageToVGServer(sActivity, FuelTransactionAPI.VGServerMessage.VGSM_CONNECT);
        }
    }

    /**
     * Acknowledges or concludes virtual goods processing.
     *
     * @param transactionId the ID of the transaction to acknowledge
     * @param consumed flag used to indicate if the transaction results in a consumable purchase
     */
    private void ackVirtualGoods(String transactionId, boolean consumed) {
        // Check whether the virtual goods server is active with a transaction.

        if (FuelTransactionAPI.instance().vgServerActive()) {
            String vgTransactionID = FuelTransactionAPI.instance().vgServerTransactionID();

            if (!TextUtils.isEmpty(vgTransactionID)) {
                // Check if processing is required.

                if (consumed) {
                    // Request virtual good processing.

                    if (!FuelTransactionAPI.instance().sendMessageToVGServer(sActivity, FuelTransactionAPI.VGServerMessage.VGSM_PROCESS)) {
                        // Force a transaction rollback.

                        Bundle bundle = new Bundle();

                        bundle.putString("transactionID", vgTransactionID);

                        broadcastVirtualGoodRollback(bundle);
                    }
                } else {
                    // Disconnect.

                    FuelTransactionAPI.instance().sendMessageToVGServer(sActivity, FuelTransactionAPI.VGServerMessage.VGSM_DISCONNECT);
                }
            }
        }
    }

    /**
     * Broadcasts the provided challenge count.
     *
     * @param count The challenge count to broadcast.
     */
    private void broadcastChallengeCount(int count) {
        Intent intent = new Intent("PropellerSDKChallengeCountChanged");

        intent.putExtra("count", count);

        LocalBroadcastManager.getInstance(sActivity).sendBroadcast(intent);
    }

    /**
     * Broadcasts the tournament info.
     *
     * @param data The tournament info, or {@code null} to only broadcast an empty notice
     */
    private void broadcastTournamentInfo(Bundle data) {
        Intent intent = new Intent("PropellerSDKTournamentInfo");

        if (data != null) {
            intent.putExtras(data);
        }

        LocalBroadcastManager.getInstance(sActivity).sendBroadcast(intent);
    }

    /**
     * Broadcasts the list of purchased virtual goods.
     *
     * @param data The list of purchased virtual goods, or {@code null} to only broadcast an empty list notice.
     */
    private void broadcastVirtualGoodList(Bundle data) {
        Intent intent = new Intent("PropellerSDKVirtualGoodList");

        if (data != null) {
            intent.putExtras(data);
        }

        LocalBroadcastManager.getInstance(sActivity).sendBroadcast(intent);
    }

    /**
     * Broadcasts the transaction ID to roll back.
     *
     * @param data The transaction ID to roll back, or {@code null} to only broadcast an empty rollback notice.
     */
    private void broadcastVirtualGoodRollback(Bundle data) {
        Intent intent = new Intent("PropellerSDKVirtualGoodRollback");

        if (data != null) {
            intent.putExtras(data);
        }

        LocalBroadcastManager.getInstance(sActivity).sendBroadcast(intent);
    }

    /**
     * Broadcasts the implicit launch trigger with the specified application state.
     *
     * @param context          the current Android Context
     * @param applicationState the application state active at the time of the implicit launch
     */
    private static void broadcastImplicitLaunch(Context context, PropellerSDKApplicationState applicationState) {
        Intent intent = new Intent("PropellerSDKImplicitLaunch");

        intent.putExtra("applicationState", applicationState.value());

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.NOTIFICATIONS)) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Broadcasting implicit launch for application state: " + applicationState.value());
        }
    }

    /**
     * Schedules the specified tournament notification if supported.
     *
     * @param context                the current Android Context
     * @param broadcastReceiverClass the receiver class for the scheduled alarm
     * @param type                   the type of tournament notification to schedule
     * @param tournament             the Bundle containing the tournament ID, start/end date, and notification messages
     * @param normalizedSet          the set of tournament notifications whose dates were normalized
     *
     * @return {@code true} if the specified tournament was scheduled without error and {@code false} otherwise
     */
    private boolean scheduleTournamentNotification(Context context, Class<?> broadcastReceiverClass, PropellerSDKLocalNotification type, Bundle tournament, Set<PropellerSDKLocalNotification> normalizedSet) {
        boolean ok;

        if (context == null || type == null || tournament == null || tournament.isEmpty() || normalizedSet == null) {
            ok = false;
        } else {
            String id = tournament.getString("id");

            if (id == null) {
                ok = false;
            } else {
                // Get the notification message text.

                String message = null;
                Bundle notifications = tournament.getBundle("notifications");

                if (notifications != null && !notifications.isEmpty()) {
                    message = notifications.getString(type.value());

                    // A blank notification message means no notification is used for this tournament.

                    if (message != null && message.equals("")) {
                        return false;
                    }
                }

                if (message == null) {
                    switch (type) {
                        case TOURNAMENT_END_WARN:
                            message = LocalizedString.sharedInstance().localString(LocalizedStringEnum.LSE_Tournament_End_Warn);
                            break;

                        case TOURNAMENT_START:
                            message = LocalizedString.sharedInstance().localString(LocalizedStringEnum.LSE_Tournament_Start);
                            break;

                        // TOURNAMENT_END and TOURNAMENT_START_WARN are scheduled only when the
                        // server supplies their text.
                        default:
                            // No default message for this local notification type.

                            return false;
                    }
                }

                // Determine the notification date.

                long date;

                switch (type) {
                    case TOURNAMENT_END_WARN:
                    case TOURNAMENT_END:
                           date = tournament.getLong("endDate");
                           break;

                    case TOURNAMENT_START:
                    case TOURNAMENT_START_WARN:
                           date = tournament.getLong("startDate");
                           break;

                    default:
                        // Invalid or unhandled local notification type.

                        return false;
                }

                // A missing date reads back as 0 from Bundle.getLong. That means the tournament
                // had no parseable date, so no alarm is scheduled.
                if (date == 0) {
                    ok = false;
                } else {
                    switch (type) {
                        case TOURNAMENT_END_WARN:
                            // Warn the user of an impending end of tournament notification 3 hours prior.

                            date += -10800000L;
                            break;

                        case TOURNAMENT_START_WARN:
                            // Warn the user of an impending start of tournament notification 1 day prior.

                            date += -86400000L;
                            break;

                        default: break; // Do nothing.
                    }

                    // The normalized time replaces the computed time only when it differs. Each
                    // tournament shares one normalizedSet across its four notification types, so
                    // only the first type whose time gets moved is still scheduled. A second moved
                    // type is dropped and returns false. This keeps several reminders from piling
                    // onto the same normalized slot.
                    long normalizedDate = PropellerSDKUtil.normalizeLocalNotificationTime(date);
                    boolean isDateNormalized = (normalizedDate != date);

                    if (isDateNormalized) {
                        // If more than one notification gets normalized, then drop the notification request.

                        normalizedSet.add(type);
                        // The set is per tournament and holds types, so the size passes 1 only
                        // when a second, different type was normalized. Scheduling order END,
                        // END_WARN, START, START_WARN decides which one survives.
                        if (normalizedSet.size() > 1) {
                            return false;
                        }
                    }

                    // Create the bundle to associate it to the alarm.

                    Bundle extras = new Bundle();

                    extras.putString(NOTIFICATION_KEY_TICKER, message);
                    extras.putString(NOTIFICATION_KEY_TITLE, PropellerSDKUtil.getApplicationLabel(context));
                    extras.putString(NOTIFICATION_KEY_TEXT, message);
                    extras.putInt(NOTIFICATION_KEY_NUMBER, 0);
                    // The notification ID that validateNotification checks when the alarm goes off.
                    extras.putString("grantooId", "faddface");

                    // Create the deep link data corresponding to the notification type.
                    Bundle deepLink = new Bundle();
                    deepLink.putString(PropellerSDKParam.SDK_ACTION.value(), "tournament");
                    deepLink.putString(PropellerSDKParam.TYPE.value(), type.value());
                    extras.putBundle(NOTIFICATION_KEY_DEEP_LINK, deepLink);

                    // Schedule the alarm.

                    ok = PropellerSDKUtil.scheduleAlarm(
                           context,
                           type.notificationId(id),
                           broadcastReceiverClass,
                           extras,
                           isDateNormalized ? normalizedDate : date,
                           Intent.FLAG_ACTIVITY_NEW_TASK);
                }
            }
        }

        return ok;
    }

    /**
     * Cancels the specified tournaments' notifications for which they are scheduled.
     *
     * @param context                the current Android Context
     * @param broadcastReceiverClass the receiver class for the scheduled alarms
     * @param type                   the type of notification to cancel
     * @param tournaments            the list of tournaments for which to cancel the specified notification type
     *
     * @return {@code true} if the arguments are valid and the cancellation was attempted and {@code false} otherwise.
     */
    private boolean cancelTournamentNotifications(Context context, Class<?> broadcastReceiverClass, PropellerSDKLocalNotification type, List<Object> tournaments) {
        boolean ok;

        if (context == null || broadcastReceiverClass == null || type == null || tournaments == null || tournaments.isEmpty()) {
            ok = false;
        } else {
            for (Object tournamentObject : tournaments) {
                if (tournamentObject == null) {
                    continue;
                }

                String tournamentId = ((Bundle)tournamentObject).getString("id");

                if (tournamentId == null) {
                    continue;
                }

                String alarmId = type.notificationId(tournamentId);

                PropellerSDKUtil.cancelAlarm(context, alarmId, broadcastReceiverClass);
            }

            ok = true;
        }

        return ok;
    }

    /**
     * Displays the social login permission dialog box and triggers the appropriate Runnable based on the user's choice.
     *
     * @param context        the Context sourcing the social login request
     * @param clickRunnable  the Runnable to call after receiving permission to interact with the social provider
     * @param cancelRunnable the Runnable to call if permission is declined or the dialog is cancelled
     * @return {@code true} always
     */
    @SuppressLint("DefaultLocale")
    private boolean requestSocialLoginPermission(Context context, final Runnable clickRunnable, final Runnable cancelRunnable) {
        // Determine the name of a social provider with login capability.

        final String[] PROVIDER_CAPABILITIES = { PropellerSDKSocialAction.LOGIN.value() };
        Set<String> providers = mSocialProviderManager.getProviders(PROVIDER_CAPABILITIES);

        String provider = "";

        // If several providers can log in, the last one in set iteration order is named. Blank
        // names are ignored, and none at all gives an empty name.
        for (String item : providers) {
            item = item.trim();

            if (!TextUtils.isEmpty(item)) {
                provider = item;
            }
        }

        // Upper case the first character of the provider.

        if (provider.length() > 0) {
            // Only the first letter is capitalized. A worked example: "facebook" becomes
            // "Facebook".
            provider = provider.substring(0, 1).toUpperCase() + provider.substring(1, provider.length());
        }

        final String message = LocalizedString.sharedInstance().localString(LocalizedStringEnum.LSE_Connect_Social, provider);

        sActivity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = PropellerSDKUtil.createAlertDialogBuilder(sActivity);

                builder.setCancelable(true);
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setMessage(message);
                builder.setPositiveButton(LocalizedString.sharedInstance().localString(LocalizedStringEnum.LSE_Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clickRunnable.run();
                    }
                });
                builder.setNegativeButton(LocalizedString.sharedInstance().localString(LocalizedStringEnum.LSE_No), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cancelRunnable.run();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        cancelRunnable.run();
                    }
                });
                builder.show();
            }
        });

        // The dialog is shown on the UI thread later, so the choice can only come back through the
        // runnables.
        return true;
    }

    /**
     * Callback: Dispatches the enabled status of the specified notification type.
     *
     * @param context          the current Android Context
     * @param notificationType the notification type that was enabled
     */
    public void sdkOnNotificationEnabled(Context context, PropellerSDKNotificationType notificationType) {
        boolean success = true;

        switch (notificationType) {
            // Enabling push applies the most recently cached token. Disabling push clears the
            // inner token, which unregisters it on the server.
            case PUSH: setInnerNotificationToken(sNotificationTokenCache); break;

            case LOCAL:
                   // Reset the tournament info cooldown if local notifications get re-enabled.

                   String dynamicDataKey = PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO.key();

                   // Clear the cooldown and store a zero value to force it to immediately expire.

                   PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();

                   cooldownManager.clear(dynamicDataKey);
                   // Storing 0 makes any later initCooldown treat this cooldown as already
                   // expired.
                   PropellerSDKStorage.storeCooldownData(context, dynamicDataKey, 0L);

                   // Sync the tournament info.

                   syncTournamentInfo();
                   break;

            default:
                   PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unhandled notification type " + notificationType.name());
                   return;
        }

        if (success) {
            if (sNotificationListener != null) {
                sNotificationListener.sdkOnNotificationEnabled(context, notificationType);
            }
        } else {
            // Revert the notification back to the disabled state without a callback.

            PropellerSDKNotificationManager.setEnabled(context, false, null, notificationType);
        }
    }

    /**
     * Callback: Dispatches the disabled status of the specified notification type.
     *
     * @param context          the current Android Context
     * @param notificationType the notification type that was disabled
     */
    public void sdkOnNotificationDisabled(Context context, PropellerSDKNotificationType notificationType) {
        boolean success = true;

        switch (notificationType) {
            case PUSH: setInnerNotificationToken(null); break;

            case LOCAL:
                   // Unschedule all local notifications.

                   Class<?> broadcastReceiverClass = PropellerSDKUtil.getLocalNotificationReceiverClass(context);

                   // Cancel all scheduled tournament notifications.

                   List<Object> tournaments = getTournaments();

                   // Cancellation uses the cached tournament list. Alarms for tournaments no
                   // longer in the cache are not cancelled.
                   cancelTournamentNotifications(context, broadcastReceiverClass, PropellerSDKLocalNotification.TOURNAMENT_END, tournaments);
                   cancelTournamentNotifications(context, broadcastReceiverClass, PropellerSDKLocalNotification.TOURNAMENT_END_WARN, tournaments);
                   cancelTournamentNotifications(context, broadcastReceiverClass, PropellerSDKLocalNotification.TOURNAMENT_START, tournaments);
                   cancelTournamentNotifications(context, broadcastReceiverClass, PropellerSDKLocalNotification.TOURNAMENT_START_WARN, tournaments);
                   break;

            default:
                   PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unhandled notification type " + notificationType.name());
                   // Nothing to do, just return.

                   return;
        }

        if (success) {
            if (sNotificationListener != null) {
                sNotificationListener.sdkOnNotificationDisabled(context, notificationType);
            }
        } else {
            // Revert the notification back to the enabled state without a callback.

            PropellerSDKNotificationManager.setEnabled(context, true, null, notificationType);
        }
    }

    /**
     * Sets the listener which the game implements to be notified when a notification is enabled or disabled
     *
     * @param notificationListener the notification listener
     */
    public static void setNotificationListener(PropellerSDKNotificationListener notificationListener) {
        sNotificationListener = notificationListener;
    }

    /**
     * Enables a notification of the specified type.
     *
     * @param notificationType the notification type to enable
     *
     * @return {@code true} if the notification was enabled without error for the given type and {@code false} otherwise
     */
    public static boolean enableNotification(PropellerSDKNotificationType notificationType) {
        // A null type fails without changing anything. The instance is passed so that the enable
        // callback reaches the SDK.
        return notificationType == null ? false : PropellerSDKNotificationManager.setEnabled(sActivity, true, instance(), notificationType);
    }

    /**
     * Disables a notification of the specified type.
     *
     * @param notificationType the notification type to disable
     *
     * @return {@code true} if the notification was disabled without error for the given type and {@code false} otherwise
     */
    public static boolean disableNotification(PropellerSDKNotificationType notificationType) {
        return notificationType == null ? false : PropellerSDKNotificationManager.setEnabled(sActivity, false, instance(), notificationType);
    }

    /**
     * Returns whether or not the specified notification type is enabled.
     *
     * @param context          the current Android Context
     * @param notificationType the notification type query
     *
     * @return {@code true} if the specified notification type is enabled and {@code false} otherwise
     */
    public static boolean isNotificationEnabled(Context context, PropellerSDKNotificationType notificationType) {
        return context == null || notificationType == null ? false : PropellerSDKNotificationManager.isEnabled(context, notificationType);
    }

    /**
     * Set user-specific parameters to identify the current user configuration.
     *
     * @param userConditions A Map of user condition key/value pairs.
     *
     * @return {@code true} if the user conditions are successfully set and {@code false} otherwise
     */
    public boolean setUserConditions(Map<String, Object> userConditions) {
        boolean ok;

        // A null or empty map is rejected and leaves the previously stored conditions in place.
        if (userConditions == null || userConditions.isEmpty()) {
            ok = false;
        } else {
            Map<String, Object> result = new HashMap<>();

            result.put(PropellerSDKParam.USER_CONDITIONS.value(), userConditions);
            // "1.1" matches the version that setUserConditionsAutos writes autos for.
            result.put(PropellerSDKParam.VERSION.value(), "1.1");

            ok = PropellerSDKStorage.storeUserConditions(sActivity, PropellerSDKUtil.toBundle(result));
        }

        return ok;
    }

    /**
     * Set user-specific parameters to identify the current user configuration.
     *
     * @param userConditionsJSONString A JSON object string of user condition key/value pairs.
     *
     * @return {@code true} if the user conditions are successfully set and {@code false} otherwise
     */
    public boolean setUserConditions(String userConditionsJSONString) {
        boolean ok = false;

        if (!TextUtils.isEmpty(userConditionsJSONString)) {
            JSONObject userConditionsJSON = JSONHelper.parseJSONObject(userConditionsJSONString);

            if (userConditionsJSON != null) {
                Map<String, Object> userConditions;

                try {
                    userConditions = JSONHelper.toMap(userConditionsJSON);
                } catch (JSONException jsonException) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException, "Problem coercing a JSON object to a Map");
                    return ok;
                }

                ok = setUserConditions(userConditions);
            }
        }

        return ok;
    }

    /**
     * Sets the user conditions to the latest standard auto user conditions.
     *
     * @return {@code true} if the user conditions autos are successfully set and {@code false} otherwise
     */
    @SuppressWarnings("unchecked")
    private boolean setUserConditionsAutos() {
        boolean ok = false;

        Bundle userConditions = PropellerSDKStorage.loadUserConditions(sActivity);
        String versionString = null;
        Map<String, Object> result = null;

        if (userConditions != null) {
            result = PropellerSDKUtil.toMap(userConditions);

            Object versionObject = result.get(PropellerSDKParam.VERSION.value());

            if (versionObject != null && versionObject instanceof String) {
                versionString = (String)versionObject;
            }
        }

        // Stored conditions without a version string are cleared and restarted at "1.1", including
        // any host conditions they held. Otherwise only the previous autos are replaced.
        if (versionString == null) {
            versionString = "1.1";

            if (result == null) {
                result = new HashMap<>();
            } else {
                result.clear();
            }

            result.put(PropellerSDKParam.VERSION.value(), versionString);
        } else {
            result.remove(PropellerSDKParam.USER_CONDITIONS_AUTOS.value());
        }

        Map<String, Object> userConditionsAutos = new HashMap<>();

        // Autos are written only for versions "1.0" and "1.1". Any other stored version makes this
        // return false, and no user values are requested.
        if (versionString.equals("1.0") || versionString.equals("1.1")) {
            userConditionsAutos.put(PropellerSDKParam.DEVICE_ID.value(), mDeviceId);
            userConditionsAutos.put(PropellerSDKParam.PLATFORM_VERSION.value(), mPlatform);
            userConditionsAutos.put(PropellerSDKParam.OS_VERSION.value(), mOSVersion);
            userConditionsAutos.put(PropellerSDKParam.COUNTRY_CODE.value(), Locale.getDefault().getCountry());
            userConditionsAutos.put(PropellerSDKParam.OS_TYPE.value(), OSTYPE);
            userConditionsAutos.put(PropellerSDKParam.BUILD_NUMBER.value(), BUILD_NUMBER);
            userConditionsAutos.put(PropellerSDKParam.GAME_VERSION.value(), PropellerSDKUtil.getApplicationVersionName(sActivity));
            userConditionsAutos.put(PropellerSDKParam.GAME_BUILD.value(), Integer.toString(PropellerSDKUtil.getApplicationVersionCode(sActivity)));

            // Record the long and short sides of the device's raw display size.

            Point rawDisplaySize = PropellerSDKUtil.getRawDisplaySize(sActivity);

            // The long and short sides are stored independently of orientation. A worked example:
            // 1080×1920 and 1920×1080 both give long 1920 and short 1080.
            if (rawDisplaySize.x < rawDisplaySize.y) {
                userConditionsAutos.put(PropellerSDKParam.RESOLUTION_LONG.value(), Integer.toString(rawDisplaySize.y));
                userConditionsAutos.put(PropellerSDKParam.RESOLUTION_SHORT.value(), Integer.toString(rawDisplaySize.x));
            } else {
                userConditionsAutos.put(PropellerSDKParam.RESOLUTION_LONG.value(), Integer.toString(rawDisplaySize.x));
                userConditionsAutos.put(PropellerSDKParam.RESOLUTION_SHORT.value(), Integer.toString(rawDisplaySize.y));
            }

            // The timezone offset is expressed in hours, so divide the raw offset by the number of milliseconds in an hour.

            TimeZone timeZone = TimeZone.getDefault();
            // A worked example: a raw offset of -18,000,000 ms gives "-5.0". getRawOffset leaves
            // out daylight saving.
            float timeZoneOffset = timeZone.getRawOffset() / 3.6E06F;

            userConditionsAutos.put(PropellerSDKParam.TIMEZONE.value(), Float.toString(timeZoneOffset));

            // Set the userConditionsAutos.

            result.put(PropellerSDKParam.USER_CONDITIONS_AUTOS.value(), userConditionsAutos);

            ok = PropellerSDKStorage.storeUserConditions(sActivity, PropellerSDKUtil.toBundle(result));
        }

        return ok;
    }

    /**
     * Requests a set of user values from the server based on the user conditions.
     *
     * @return {@code true} if the request was submitted successfully and {@code false} otherwise
     */
    public boolean syncUserValues() {
        boolean ok = false;

        // Immediately broadcast the cached user values.

        broadcastUserValues(null);

        if (PropellerSDKUtil.hasNetworkConnection(sActivity)) {
            // Reset the automatic user conditions in case they are out of date.

            if (setUserConditionsAutos()) {
                // Request an update of user values.

                ok = requestUserValues(true);
            }
        }

        return ok;
    }

    /**
     * Immediately submits a user values request for FUEL-specific data without requesting any game data.
     *
     * @return {@code true} if the request was submitted successfully and {@code false} otherwise
     */
    private boolean syncFuelData() {
        boolean ok = false;

        if (PropellerSDKUtil.hasNetworkConnection(sActivity)) {
            // Reset the automatic user conditions in case they are out of date.

            if (setUserConditionsAutos()) {
                // Request an update of user values.

                ok = requestUserValues(false);
            }
        }

        return ok;
    }

    /**
     * Requests a set of user values from the server based on the user conditions.
     *
     * @param isGameDataRequest flag used to indicate whether or not the game data portion is requested
     * @return {@code true} if the request was submitted successfully and {@code false} otherwise
     */
    private boolean requestUserValues(final boolean isGameDataRequest) {
        FuelAPI.RequestCallback callback =
            new FuelAPI.RequestCallback() {
                public void onCompleted(FuelAPI.Request request, Map<String, Object> responseResult) {
                    super.onCompleted(request, responseResult);

                    if (responseResult == null || responseResult.isEmpty()) {
                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Missing conditions info request result");
                    } else {
                        Bundle userValues = null;
                        
                        try {
                            userValues = PropellerSDKUtil.toBundle(responseResult);
                        } catch (IllegalArgumentException illegalArgumentException) {
                            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, illegalArgumentException, "Problem converting responseResult data map to a bundle");
                            return;
                        }

                        Bundle result = userValues.getBundle(FuelAPI.DataField.DYNAMICS_RESULT.value());

                        if (result == null) {
                            PropellerSDKAnalytics.instance().sendErrorAnalytics(sActivity, PropellerSDKAnalytics.Event.REQUEST_USER_VALUES, "Server returned result is null", null);
                        }
                        else {
                            Bundle fuelData = result.getBundle(FuelAPI.DataField.FUEL_DATA.value());

                            if (fuelData != null) {
                                PropellerSDKStorage.storeFuelData(sActivity, fuelData);
                            }

                            // Only store and broadcast the game data if it was requested.

                            if (isGameDataRequest) {
                                Bundle gameData = result.getBundle(FuelAPI.DataField.GAME_DATA.value());

                                if (gameData != null) {
                                    PropellerSDKStorage.storeUserValues(sActivity, gameData);
                                }

                                broadcastUserValues(gameData);
                            }
                        }
                    }
                }
                public void onError(FuelAPI.Request request, Map<String, Object> errorResult) {
                    super.onError(request, errorResult);
                    Map<String, Object> errorData = new HashMap<>();
                    String errorCode = (String)errorResult.get(FuelAPI.DataField.ERROR_CODE.value());

                    errorData.put(PropellerSDKAnalytics.ErrorDataField.CODE.value(), errorCode);
                    errorData.put(PropellerSDKAnalytics.ErrorDataField.URL.value(), request.url);
                    PropellerSDKAnalytics.instance().sendErrorAnalytics(sActivity, PropellerSDKAnalytics.Event.REQUEST_USER_VALUES, "Server application error", errorData);
                }
                public void onNonRecoverableError(FuelAPI.Request request, Exception exception) {
                    super.onNonRecoverableError(request, exception);
                    Map<String, Object> errorData = new HashMap<>();

                    errorData.put(PropellerSDKAnalytics.ErrorDataField.DATA.value(), exception.toString());
                    errorData.put(PropellerSDKAnalytics.ErrorDataField.URL.value(), request.url);
                    PropellerSDKAnalytics.instance().sendErrorAnalytics(sActivity, PropellerSDKAnalytics.Event.REQUEST_USER_VALUES, "Request exception", errorData);
                }
                public void onFailed(FuelAPI.Request request, HttpResponse httpResponse) {
                    super.onFailed(request, httpResponse);
                    Map<String, Object> errorData = new HashMap<>();
                    String errorCode = Integer.toString(httpResponse.getStatus());

                    errorData.put(PropellerSDKAnalytics.ErrorDataField.CODE.value(), errorCode);
                    errorData.put(PropellerSDKAnalytics.ErrorDataField.URL.value(), request.url);
                    PropellerSDKAnalytics.instance().sendErrorAnalytics(sActivity, PropellerSDKAnalytics.Event.REQUEST_USER_VALUES, "HTTP request error", errorData);
                }
            };

        return FuelAPI.instance().requestUserValues(sActivity, callback, isGameDataRequest);
    }

    /**
     * Broadcasts the specified user values, or the cached user values if none are specified.
     *
     * @param userValues The Bundle containing the user values
     */
    private void broadcastUserValues(Bundle userValues) {
        if (userValues == null) {
            userValues = PropellerSDKStorage.loadUserValues(sActivity);
        }

        Intent intent = new Intent("PropellerSDKUserValues");

        if (userValues != null) {
            intent.putExtras(userValues);
        }

        LocalBroadcastManager.getInstance(sActivity).sendBroadcast(intent);
    }

    /**
     * Processes the currently cached deep link data for launching the Propeller SDK.
     *
     * @param launchParams the Bundle containing the launch params to augment with the deep link data
     *
     * @return {@code true} if the currently cached deep link data was available and applied successfully and {@code false} otherwise
     */
    private boolean processDeepLinkForLaunch(Bundle launchParams) {
        boolean ok = false;

        // If there is deep link data to apply, then augment the launch params with it.

        if (sDeepLinkData != null) {
            String action = launchParams.getString(PropellerSDKParam.SDK_ACTION.value());

            if (!TextUtils.isEmpty(action)) {
                // Cannot launch deep link when there is a score result.

                if (!action.equals(PropellerSDKAction.RESULT.value())) {
                    // The stored data is cleared before it is merged, so the deep link is used
                    // exactly once.
                    Bundle deepLinkData = sDeepLinkData;

                    // Remove the deep link data after processing it.

                    sDeepLinkData = null;

                    // The deep link keys are merged into the launch params and overwrite any that
                    // have the same name.
                    launchParams.putAll(deepLinkData);

                    if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.DEEP_LINK)) {
                        Map<String, Object> deepLinkDataMap = PropellerSDKUtil.toMap(deepLinkData);
                        String deepLinkDataString = PropellerSDKUtil.toString(deepLinkDataMap);

                        PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, deepLinkDataString);
                    }

                    ok = true;
                } else {
                    // Clear the deep link data.

                    sDeepLinkData = null;
                }
            }
        }

        return ok;
    }

    /**
     * Processes the currently cached deep link data for routing the Propeller SDK web view.
     *
     * @return {@code true} if the deep link data was routed successfully within the web view and {@code false} otherwise
     */
    private boolean processDeepLinkForWebView() {
        boolean ok = false;

        // If there is deep link data to apply, then pass it to the web view.

        if (sDeepLinkData != null) {
            Bundle deepLinkData = sDeepLinkData;

            // Remove the deep link data after processing it.

            sDeepLinkData = null;

            if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.DEEP_LINK)) {
                Map<String, Object> deepLinkDataMap = PropellerSDKUtil.toMap(deepLinkData);
                String deepLinkDataString = PropellerSDKUtil.toString(deepLinkDataMap);

                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, deepLinkDataString);
            }

            // Convert the bundle to a JSON string.

            JSONObject deepLinkDataJSONObject = null;

            try {
                deepLinkDataJSONObject = JSONHelper.toJSONObject(deepLinkData);
            } catch (JSONException jsonException) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, jsonException, "Problem coercing bundle into a JSON object");
            }

            if (deepLinkDataJSONObject != null) {
                String deepLinkDataString = deepLinkDataJSONObject.toString();

                // Callers reach this only after isLaunched(), so the SDK activity reference is set
                // here. The deep link is consumed even if the JS call fails.
                if (sPropellerSDKActivity.callJSFunction("deepLink", deepLinkDataString)) {
                    ok = true;
                }
            }
        }

        return ok;
    }

    /**
     * Caches the deep link data from a FUEL notification's data.
     *
     * @param context the current Android Context
     * @param data    the Bundle containing the appropriate data including the deep link bundle extra
     */
    private static boolean handleDeepLinkData(Context context, Bundle data) {
        boolean ok = false;

        if (data != null && !data.isEmpty()) {
            Object deepLinkDataObject = data.get(NOTIFICATION_KEY_DEEP_LINK);

            if (deepLinkDataObject != null && deepLinkDataObject instanceof Bundle) {
                Bundle deepLinkData = (Bundle)deepLinkDataObject;

                // Only the most recent deep link is kept. A newer notification replaces one that
                // has not been consumed yet.
                sDeepLinkData = deepLinkData;

                if (PropellerSDKConstant.DEBUG.isEnabled(PropellerSDKDebug.Mode.DEEP_LINK)) {
                    Map<String, Object> deepLinkDataMap = PropellerSDKUtil.toMap(deepLinkData);
                    String deepLinkDataString = PropellerSDKUtil.toString(deepLinkDataMap);

                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, deepLinkDataString);
                }

                ok = true;
            }
        }

        return ok;
    }

    /**
     * Returns a Map representing the Propeller environment configuration settings.
     *
     * @return a Map representing the Propeller environment configuration settings
     */
    Map<String, Object> getPropellerEnvironment() {
        Map<String, Object> environment = new HashMap<>();

        environment.put("onlineSdkUrl", sEnvironment.onlineSdkUrl());
        environment.put("fuelApiUrl", sEnvironment.fuelApiUrl());
        environment.put("tournamentApiUrl", sEnvironment.tournamentApiUrl());
        environment.put("challengeApiUrl", sEnvironment.challengeApiUrl());
        environment.put("cdnApiUrl", sEnvironment.cdnApiUrl());
        environment.put("transactionApiUrl", sEnvironment.transactionApiUrl());
        environment.put("analyticsApiUrl", PropellerSDKDynamicData.ANALYTICS_API_URL.value(sActivity));
        environment.put("analyticsSamplingFactor", PropellerSDKDynamicData.ANALYTICS_SAMPLING_FACTOR.value(sActivity));
        environment.put("dynamicsApiUrl", sEnvironment.dynamicsApiUrl());
        environment.put("analyticsId", sEnvironment.analyticsId());
        environment.put("osType", OSTYPE);
        environment.put("osVersion", mOSVersion);
        environment.put("platform", mPlatform);
        environment.put("launcherVersion", LAUNCHER_VERSION);
        environment.put("buildNumber", BUILD_NUMBER);

        return environment;
    }
}
