/*
 * Sends a game's HTTP requests to its backend: player login, challenge counts, tournament info,
 * dynamic data, push-device details, match results and user values. Each public request method
 * first checks a gate, either a cooldown or the stored user details. It then builds a Request
 * whose URL joins a base URL from PropellerSDKDynamicData with mGameID, and passes it to
 * requestOnUiThread, which calls request on the activity's UI thread. request adds auth parameters
 * when a user and token are set, sends the request through AsyncHttpClient, and routes the outcome
 * to one of the four RequestCallback methods. An INVALID_TOKEN error goes to requestTokenRenewal,
 * which stores a new token and replays the original request. init must run before instance()
 * returns anything but null.
 */
package com.solvefen.lib.propeller;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton that holds the game ID and secret every request is built from.
 */
final class FuelAPI {

    /**
     * Null until init runs; after that it is never replaced.
     */
    private static FuelAPI sInstance;
    /**
     * Goes into every URL path except the token renewal URL, and into the auth parameters.
     */
    private String mGameID;
    /**
     * Sent only in the login and token renewal parameters, never added to authenticated requests.
     */
    private String mGameSecret;

    private FuelAPI(String gameID, String gameSecret) {
        mGameID = gameID;
        mGameSecret = gameSecret;
    }

    /**
     * Only the first call has any effect; later calls keep the first ID and secret even if they
     * pass different values.
     */
    public static void init(String gameID, String gameSecret) {
        if (sInstance == null) {
            sInstance = new FuelAPI(gameID, gameSecret);
        }
    }

    /**
     * Returns null if init has not been called yet.
     */
    public static FuelAPI instance() {
        return sInstance;
    }

    /**
     * Adds the three auth entries to the Request's own ParameterMap, so the map is changed in
     * place rather than copied.
     */
    private void addAuthentication(ParameterMap params, String userId, String userToken) {
        params.add(Param.AUTH_USER.value(), userId);
        params.add(Param.AUTH_TOKEN.value(), userToken);
        params.add(Param.AUTH_GAME_ID.value(), mGameID);
    }

    /**
     * With fallbackUrl true, the compiled default CDN URL is used instead of the value resolved
     * through the context. For example, base B and game ID G give B/games/G/dynamic_information.
     */
    private String getDynamicDataUrl(Context context, boolean fallbackUrl) {
        String cdnBaseUrl = (String) (fallbackUrl ? PropellerSDKDynamicData.CDN_API_URL.defaultValue() : PropellerSDKDynamicData.CDN_API_URL.value(context));
        return cdnBaseUrl + "/games/" + mGameID + "/dynamic_information";
    }

    /**
     * Every public request method and the token renewal path go through here rather than calling
     * request directly, so sending always starts on the activity's UI thread.
     */
    private void requestOnUiThread(final Activity activity, final Request request, final RequestCallback callback) {
        activity.runOnUiThread(new Runnable() {

            public void run() {
                request(activity, request, callback);
            }
        });
    }

    /**
     * Sends one Request. It maps each outcome to a single callback method: a transport exception
     * to onNonRecoverableError, a bad status or unreadable body to onFailed, a server error to
     * onError, and success to onCompleted. INVALID_TOKEN is handled differently and goes to token
     * renewal.
     */
    private void request(final Activity activity, final Request request, final RequestCallback callback) {
        // Add authentication if enabled
        if (!TextUtils.isEmpty(request.authUser) && !TextUtils.isEmpty(request.authToken)) {
            // Requests that never set both fields are sent without auth: login, tournament info,
            // dynamic data, user values and the token renewal itself.
            addAuthentication(request.params, request.authUser, request.authToken);
        }

        // The URL is split into a base and a path because the client is obtained per base URL and
        // its methods take only the path.
        Uri uri = Uri.parse(request.url);
        String baseUrl = PropellerSDKUtil.getBaseUrl(uri);
        String urlPath = PropellerSDKUtil.getUrlPath(uri);
        AsyncHttpClient httpClient = PropellerSDKUtil.getHttpClient(baseUrl);
       
        AsyncCallback httpCallback = new AsyncCallback() {

            // Transport-level failure with no HTTP status. It is logged and reported to analytics
            // as the exception class and message (for example "SocketTimeoutException: ..."), and
            // is never retried.
            public void onError(Exception e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "HTTP AsyncCallback error");
                String errorType = e.getClass().getSimpleName();
                String errorMessage = e.getMessage();
                Map<String, Object> eventData = new HashMap<String, Object>();
                eventData.put(PropellerSDKAnalytics.ErrorDataField.URL.value(), request.url);
                PropellerSDKAnalytics.instance().sendErrorAnalytics(activity, PropellerSDKAnalytics.Event.FUEL_API, errorType + ": " + errorMessage, eventData);   
                callback.onNonRecoverableError(request, e);
            }

            public void onComplete(HttpResponse httpResponse) {                
                int httpResponseStatus = httpResponse.getStatus();

                // Only exactly 200 counts as success, so 201 or 304 also end in onFailed.
                // Analytics are sent only for 400–599 and 204–206: a 404 is reported, while a 302
                // fails without a report.
                if (httpResponseStatus != 200) {
                    if ((httpResponseStatus <= 599 && httpResponseStatus >= 400) || (httpResponseStatus <= 206 && httpResponseStatus >= 204)) {
                        HashMap<String, Object> eventData = new HashMap<String, Object>();
                        eventData.put(PropellerSDKAnalytics.ErrorDataField.CODE.value(), httpResponseStatus);
                        eventData.put(PropellerSDKAnalytics.ErrorDataField.URL.value(), request.url);
                        PropellerSDKAnalytics.instance().sendErrorAnalytics(activity, PropellerSDKAnalytics.Event.FUEL_API, "HTTP request error", eventData);
                    }
                    callback.onFailed(request, httpResponse);
                    return;
                }

                String responseString = httpResponse.getBodyAsString();

                // A 200 with an empty or null body is treated as a failure, not as an empty
                // result.
                if (TextUtils.isEmpty(responseString)) {
                    callback.onFailed(request, httpResponse);
                    return;
                }

                Map<String, Object> responseResult = null;
               
                // On a JSONException, responseResult stays null, so the check below routes the
                // response to onFailed after the analytics report.
                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    responseResult = JSONHelper.toMap(jsonObject);
                } catch (JSONException e) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, e, "HTTP AsyncCallback JSON result parsing error");
                    String errorType = e.getClass().getSimpleName();
                    String errorMessage = e.getMessage();
                    Map<String, Object> eventData = new HashMap<String, Object>();
                    eventData.put(PropellerSDKAnalytics.ErrorDataField.URL.value(), request.url);
                    PropellerSDKAnalytics.instance().sendErrorAnalytics(activity, PropellerSDKAnalytics.Event.FUEL_API, errorType + ": " + errorMessage, eventData);
                }

                // The JSON data could not be parsed for some reason
                if (responseResult == null) {
                    callback.onFailed(request, httpResponse);
                    return;
                }

                // The body's "success" flag decides between the success path and the error-code
                // handling.
                boolean success = (Boolean) responseResult.get(DataField.SUCCESS.value());

                if (!success) {
                    String errorCode = (String) responseResult.get(DataField.ERROR_CODE.value());

                    // An error reply without an error code goes to onFailed, not onError, so
                    // onError always receives a map that carries a code.
                    if (TextUtils.isEmpty(errorCode)) {
                        callback.onFailed(request, httpResponse);
                        return;
                    }

                    // The player token has expired; request a new token and retry the request with the new token
                    if (errorCode.equals("INVALID_TOKEN")) {
                        // The original callback is not called here; requestTokenRenewal later
                        // either replays this request with the same callback or reports through
                        // that callback.
                        requestTokenRenewal(activity, request, callback);
                    } else {
                        // Any other error code passes the whole parsed map to onError.
                        callback.onError(request, responseResult);
                    }
                } else {                  
                    callback.onCompleted(request, responseResult);
                }
            }
        };

        // POST, DELETE and GET send request.params as form or query parameters. POST_JSON ignores
        // params and sends the payload bytes as the body with content type application/json.
        switch (request.method) {
            case POST:
                httpClient.post(urlPath, request.params, httpCallback);
                break;
            case DELETE:
                httpClient.delete(urlPath, request.params, httpCallback);
                break;
            case GET:
                httpClient.get(urlPath, request.params, httpCallback);
                break;
            case POST_JSON:
                // Auth parameters added above are not carried by a POST_JSON request, because only
                // the payload is sent.
                httpClient.post(urlPath, "application/json", request.payload, httpCallback);
                break;
        }
    }

    /**
     * Requests a new player token using the rejected one. Its callback stores the new token in the
     * user details and re-sends originalRequest through requestOnUiThread with originalCallback.
     * Failures of the renewal are forwarded to originalCallback.
     */
    private void requestTokenRenewal(final Activity activity, final Request originalRequest, final RequestCallback originalCallback) {
        RequestCallback tokenCallback = new RequestCallback() {

            @SuppressWarnings("unchecked")
            public void onCompleted(Request request, Map<String, Object> responseResult) {
                // The token sits one level down, under the "result" map of the renewal response.
                responseResult = (Map<String, Object>) responseResult.get(DataField.RESULT.value());
                String newToken = (String) responseResult.get(DataField.TOKEN.value());

                Bundle userDetails = PropellerSDKStorage.loadUserDetails(activity);

                // The original request is replayed only if the new token was written to storage.
                // This keeps the stored token and the token used in the replay the same.
                if (userDetails != null) {
                    userDetails.putString(PropellerSDKUserDetail.TOKEN.value(), newToken);
                    if (PropellerSDKStorage.storeUserDetails(activity, userDetails)) {
                        // Replacing authToken makes request add the auth entries again with the
                        // new token when the replay runs.
                        originalRequest.authToken = newToken;
                        requestOnUiThread(activity, originalRequest, originalCallback);
                        return;
                    }
                }

                // Without stored user details the new token cannot be kept, so the original request fails.
                originalCallback.onNonRecoverableError(originalRequest, new IllegalStateException("Unable to store the renewed player token"));
            }

            // The renewal Request is forwarded here, not originalRequest, so a callback that
            // inspects request.url sees the renewal URL. The same applies to the two forwarders
            // below.
            public void onError(Request request, Map<String, Object> responseResult) {
                originalCallback.onError(request, responseResult);
            }

            public void onNonRecoverableError(Request request, Exception error) {
                originalCallback.onNonRecoverableError(request, error);
            }

            public void onFailed(Request request, HttpResponse httpResponse) {
                originalCallback.onFailed(request, httpResponse);
            }
        };

        // Build the request to renew the player token
        String fuelApiUrl = (String) PropellerSDKDynamicData.FUEL_API_URL.value(activity);
        // Unlike the other URLs, this one carries no game ID in its path; the game ID is sent as
        // the GAME_ID parameter instead.
        String url = fuelApiUrl + "/games/";
        ParameterMap params = new ParameterMap();
        params.add(Param.PID.value(), originalRequest.authUser);
        params.add(Param.GAME_ID.value(), mGameID);
        params.add(Param.GAME_SECRET.value(), mGameSecret);
        // Read before onCompleted overwrites originalRequest.authToken, so this is the token the
        // server rejected.
        params.add(Param.OLD_TOKEN.value(), originalRequest.authToken);
        Request request = new Request();
        request.method = RequestMethod.POST;
        request.url = url;
        request.params = params;
        // The renewal request sets no authUser or authToken, so it goes out without auth entries.
        requestOnUiThread(activity, request, tokenCallback);
    }

    /**
     * Logs the player in only when no usable stored user exists; it returns false without a
     * request when both ID and token are stored. Login data is taken from stored social login data
     * first, then default credentials, and last from a "harvest" provider object with an empty
     * email.
     */
    public boolean requestUserInfo(Activity activity, String deviceId, String pushToken, String pushVersion, RequestCallback callback) {
        if (!shouldRequestUserInfo(activity)) {
            return false;
        }

        String fuelApiUrl = (String) PropellerSDKDynamicData.FUEL_API_URL.value(activity);
        String url = fuelApiUrl + "/games/" + mGameID + "/login";
        ParameterMap params = new ParameterMap();
        params.add(Param.GAME_SECRET.value(), mGameSecret);
        params.add(Param.DEVICE_ID.value(), deviceId);
        
        String login = PropellerSDKStorage.loadSocialLoginData(activity);

        if (login == null) {
            login = PropellerSDKUtil.getDefaultCredentials(activity, true);
        }

        if (login == null) {
            JSONObject json = new JSONObject();

            try {
                json.put("provider", "harvest");
                json.put("email", "");
                login = json.toString();
            } catch (JSONException e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Unable to construct the unknown harvest user");
                // Returning false means nothing was sent and the callback is never invoked; the
                // same holds for every false return in these request methods.
                return false;
            }
        }

        String pushInfo;
        // pushInfo is always sent. It is "{}" unless both the push token and the push version are
        // non-empty, in which case all three push fields are filled.
        JSONObject json = new JSONObject();
        if (!TextUtils.isEmpty(pushToken) && !TextUtils.isEmpty(pushVersion)) {
            try {
                json.put("pushProvider", "gcms");
                json.put("pushToken", pushToken);
                json.put("pushVersion", pushVersion);
            } catch (JSONException e) {
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Unable to construct the harvest push information");
                return false;
            }
        }
        pushInfo = json.toString();
        params.add(Param.LOGIN.value(), login);
        params.add(Param.PUSH_INFO.value(), pushInfo);
        
        // A missing user record or analytics ID is only reported to analytics; the login still
        // goes out, just without the ANALYTICS_ID parameter.
        Bundle userDetails = PropellerSDKStorage.loadUserDetails(activity);
        if (userDetails == null) {
            PropellerSDKAnalytics.instance().sendErrorAnalytics(activity, PropellerSDKAnalytics.Event.HARVEST_LOGIN, "Undefined user details");
        } else {
            String analyticsId = userDetails.getString(PropellerSDKUserDetail.ANALYTICS_ID.value());
            if (TextUtils.isEmpty(analyticsId)) {
                PropellerSDKAnalytics.instance().sendErrorAnalytics(activity, PropellerSDKAnalytics.Event.HARVEST_LOGIN, "Undefined user analytics ID");
            } else {
                params.add(Param.ANALYTICS_ID.value(), analyticsId);
            }
        }

        Request request = new Request();
        request.method = RequestMethod.POST;
        request.url = url;
        request.params = params;
        requestOnUiThread(activity, request, callback);
        
        // True only means the request was queued, not that it succeeded.
        return true;
    }

    /**
     * Requires an expired challenge-count cooldown and a valid non-"harvest" user. The request is
     * authenticated with the stored ID and token.
     */
    public boolean requestChallengeCounts(Activity activity, List<String> tournamentIDs, RequestCallback callback) {
        if (!shouldRequestChallengeCounts()) {
            return false;
        }

        if (!hasValidUser(activity)) {
            return false;
        }

        // Start the cooldown mechanism for synchronizing challenge counts
        PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();
        // The cooldown starts before the user details are loaded, so a later false return still
        // uses up the window. The configured value is multiplied by 1000, so 30 becomes 30000.
        // Unlike the tournament and dynamic-data cooldowns, its end date is not saved here with
        // storeCooldownData.
        cooldownManager.start(activity, PropellerSDKDynamicData.COOLDOWN_SYNC_CHALLENGE_COUNTS.key(), (Long) PropellerSDKDynamicData.COOLDOWN_SYNC_CHALLENGE_COUNTS.value(activity) * 1000);

        Bundle userDetails = PropellerSDKStorage.loadUserDetails(activity);

        if (userDetails == null) {
            return false;
        }

        String userId = userDetails.getString(PropellerSDKUserDetail.ID.value());
        String userToken = userDetails.getString(PropellerSDKUserDetail.TOKEN.value());
        String challengeApiUrl = (String) PropellerSDKDynamicData.CHALLENGE_API_URL.value(activity);
        String url = challengeApiUrl + "/games/" + mGameID + "/groups/count/";
        ParameterMap params = new ParameterMap();
        params.add(Param.PID.value(), userId);
        // The ID list is sent as JSON array text, for example ["t1","t2"]; an empty list gives
        // "[]".
        JSONArray tournamentIDsJsonArray = new JSONArray(tournamentIDs);
        params.add(Param.GLIST.value(), tournamentIDsJsonArray.toString());
        Map<String, Object> filterDictionary = new HashMap<String, Object>();
        filterDictionary.put("isTurn", true);
        filterDictionary.put("open", true);
        // Gives {"isTurn":true,"open":true}, though the key order is not fixed because the map is
        // a HashMap.
        JSONObject filterJsonObject = new JSONObject(filterDictionary);
        params.add(Param.FILTER.value(), filterJsonObject.toString());        

        Request request = new Request();
        request.method = RequestMethod.POST;
        request.url = url;
        request.params = params;
        request.authUser = userId;
        request.authToken = userToken;
        requestOnUiThread(activity, request, callback);

        return true;
    }

    public boolean requestTournamentInfo(Activity activity, RequestCallback callback) {
        if (!shouldRequestTournamentInfo()) {
            return false;
        }

        // Start the cooldown mechanism for synchronizing tournament info
        PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();
        String syncTournamentInfo = PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO.key();
        // The end date is also saved with storeCooldownData, so this cooldown is kept in storage
        // as well as in the manager.
        cooldownManager.start(activity, syncTournamentInfo, (Long) PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO.value(activity) * 1000);
        PropellerSDKStorage.storeCooldownData(activity, syncTournamentInfo, cooldownManager.getEndDate(syncTournamentInfo));

        // Build the request for tournament information        
        String cdnApiUrl = (String) PropellerSDKDynamicData.CDN_API_URL.value(activity);
        // A plain GET to the CDN with no parameters and no auth.
        String url = cdnApiUrl + "/games/" + mGameID + "/tournaments/presence";
        ParameterMap params = new ParameterMap();
        Request request = new Request();
        request.method = RequestMethod.GET;
        request.url = url;
        request.params = params;
        requestOnUiThread(activity, request, callback);
        
        return true;
    }

    /**
     * Fetches dynamic data, sending the caller's checksum when there is one. When no checksum is
     * stored, shouldRequestDynamicData skips the cooldown, so the first fetch is never blocked.
     */
    public boolean requestDynamicData(Activity activity, String checksum, RequestCallback callback) {
        if (!shouldRequestDynamicData(activity)) {
            return false;
        }

        // Start the cooldown mechanism for synchronizing dynamic data
        PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();
        String requestDynamicData = PropellerSDKDynamicData.COOLDOWN_REQUEST_DYNAMIC_DATA.key();
        cooldownManager.start(activity, requestDynamicData, (Long) PropellerSDKDynamicData.COOLDOWN_REQUEST_DYNAMIC_DATA.value(activity) * 1000);
        PropellerSDKStorage.storeCooldownData(activity, requestDynamicData, cooldownManager.getEndDate(requestDynamicData));

        // Build the request for dynamic data
        String url = getDynamicDataUrl(activity, false);
        ParameterMap params = new ParameterMap();
        
        // An empty or null checksum is left out entirely rather than sent as an empty value.
        if (!TextUtils.isEmpty(checksum)) {
            params.add(DataField.CHECKSUM.value(), checksum);
        }
        
        Request request = new Request();
        request.method = RequestMethod.GET;
        request.url = url;
        request.params = params;
        requestOnUiThread(activity, request, callback);

        return true;
    }

    /**
     * Has no gate and starts no cooldown, so it always sends and always returns true. It differs
     * from requestDynamicData only in using the default CDN base URL.
     */
    public boolean requestDynamicDataFallback(Activity activity, String checksum, RequestCallback callback) {
        String url = getDynamicDataUrl(activity, true);
        ParameterMap params = new ParameterMap();
        
        if (!TextUtils.isEmpty(checksum)) {
            params.add(DataField.CHECKSUM.value(), checksum);
        }
        
        Request request = new Request();
        request.method = RequestMethod.GET;
        request.url = url;
        request.params = params;
        requestOnUiThread(activity, request, callback);
        
        return true;
    }

    /**
     * Sends the push details only when a stored user ID and token exist and deviceId is non-empty.
     * The user ID is placed in the URL path.
     */
    public boolean requestUpdatePushNotificationDetails(Activity activity, String pushToken, String pushProvider, String pushVersion, String deviceId, RequestCallback callback) {
        if (!shouldRequestUpdatePushNotificationDetails(activity)) {
            return false;
        }

        if (TextUtils.isEmpty(deviceId)) {
            return false;
        }

        Bundle userDetails = PropellerSDKStorage.loadUserDetails(activity);

        if (userDetails == null) {
            return false;
        }

        String userId = userDetails.getString(PropellerSDKUserDetail.ID.value());
        String userToken = userDetails.getString(PropellerSDKUserDetail.TOKEN.value());
        String fuelApiUrl = (String) PropellerSDKDynamicData.FUEL_API_URL.value(activity);
        String url = fuelApiUrl + "/games/" + mGameID + "/users/" + userId + "/devices";
        ParameterMap params = new ParameterMap();
        
        // Each push field is optional and added only when non-empty, so a call with only a
        // deviceId posts just the device ID.
        if (!TextUtils.isEmpty(pushToken)) {
            params.add(Param.PUSH_TOKEN.value(), pushToken);
        }
        
        if (!TextUtils.isEmpty(pushProvider)) {
            params.add(Param.PUSH_PROVIDER.value(), pushProvider);
        }
        
        if (!TextUtils.isEmpty(pushVersion)) {
            params.add(Param.PUSH_VERSION.value(), pushVersion);
        }
        
        // Uses the "device_id" key, while login sends its device ID under "deviceID".
        params.add(Param.DEVICE_ID_ALT.value(), deviceId);
        
        Request request = new Request();
        request.method = RequestMethod.POST;
        request.url = url;
        request.params = params;
        request.authUser = userId;
        request.authToken = userToken;
        requestOnUiThread(activity, request, callback);

        return true;
    }

    /**
     * Needs a stored user ID and token. The match ID from the result bundle is placed in the URL
     * path.
     */
    public boolean requestSubmitMatchResult(Activity activity, Bundle matchResult, RequestCallback callback) {        
        if (!shouldRequestSubmitMatchResults(activity)) {
            return false;
        }

        String matchId = matchResult.getString(PropellerSDKParam.MATCH_ID.value());

        Bundle userDetails = PropellerSDKStorage.loadUserDetails(activity);

        if (userDetails == null) {
            return false;
        }

        String userId = userDetails.getString(PropellerSDKUserDetail.ID.value());
        String userToken = userDetails.getString(PropellerSDKUserDetail.TOKEN.value());
        String fuelApiUrl = (String) PropellerSDKDynamicData.FUEL_API_URL.value(activity);
        String url = fuelApiUrl + "/games/" + mGameID + "/matches/" + matchId + "/submit_score";
        ParameterMap params = new ParameterMap();
        // The SDK action entry is added first and then every entry of matchResult is appended to
        // the same map.
        params.add(PropellerSDKParam.SDK_ACTION.value(), PropellerSDKAction.RESULT.value());
        PropellerSDKUtil.appendToParameterMap(params, matchResult);

        Request request = new Request();
        request.method = RequestMethod.POST;
        request.url = url;
        request.params = params;
        request.authUser = userId;
        request.authToken = userToken;
        requestOnUiThread(activity, request, callback);
        
        return true;
    }

    /**
     * Posts the stored user conditions as a JSON body. The cooldown applies only when
     * isGameDataRequest is true; other calls are never throttled.
     */
    public boolean requestUserValues(Activity activity, RequestCallback callback, boolean isGameDataRequest) {
        if (!shouldRequestUserValues(activity, isGameDataRequest)) {
            return false;
        }

        if (isGameDataRequest) {
            // Start the cooldown mechanism for synchronizing user values
            PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();
            String syncUserValues = PropellerSDKDynamicData.COOLDOWN_SYNC_USER_VALUES.key();
            cooldownManager.start(activity, syncUserValues, (Long) PropellerSDKDynamicData.COOLDOWN_SYNC_USER_VALUES.value(activity) * 1000);
        }

        Bundle userDetails = PropellerSDKStorage.loadUserDetails(activity);
        String userId = null;

        if (userDetails != null) {
            userId = userDetails.getString(PropellerSDKUserDetail.ID.value());
        }

        // Without a stored user, the URL path uses "unknown", so the request is still sent for a
        // player who has not logged in.
        if (userId == null) {
            userId = "unknown";
        }

        String dynamicsApiUrl = (String) PropellerSDKDynamicData.DYNAMICS_API_URL.value(activity);
        String url = dynamicsApiUrl + "/games/" + mGameID + "/users/" + userId + "/dynamics";
        Bundle userConditions = PropellerSDKStorage.loadUserConditions(activity);

        // Without stored user conditions there is no body to send, so nothing goes out.
        if (userConditions == null) {
            return false;
        }
 
        JSONObject json;

        try {
            json = JSONHelper.toJSONObject(userConditions);
        } catch (JSONException e) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e, "Problem coercing a Bundle into a JSON object");
            return false;
        }

        Request request = new Request();
        // POST_JSON means params stays null and authUser stays unset, so this request carries only
        // the JSON body and has no auth entries.
        request.method = RequestMethod.POST_JSON;
        request.url = url;
        request.payload = json.toString().getBytes();
        requestOnUiThread(activity, request, callback);

        return true;
    }

    private boolean shouldRequestChallengeCounts() {
        PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();
        return cooldownManager.hasExpired(PropellerSDKDynamicData.COOLDOWN_SYNC_CHALLENGE_COUNTS.key());
    }

    /**
     * Returns true when no dynamic data or no checksum is stored. Once a checksum exists, the
     * answer follows the dynamic-data cooldown.
     */
    private boolean shouldRequestDynamicData(Context context) {
        Bundle dynamicData = PropellerSDKStorage.loadDynamicData(context);

        if (dynamicData != null) {
            String checksum = dynamicData.getString(DataField.CHECKSUM.value());

            if (!TextUtils.isEmpty(checksum)) {
                PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();

                return cooldownManager.hasExpired(PropellerSDKDynamicData.COOLDOWN_REQUEST_DYNAMIC_DATA.key());
            }
        }

        return true;
    }

    private boolean shouldRequestTournamentInfo() {
        PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();
        return cooldownManager.hasExpired(PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO.key());
    }

    /**
     * Returns true when the user record is missing or its ID or token is empty; it is the exact
     * inverse of the two checks below.
     */
    private boolean shouldRequestUserInfo(Context context) {
        Bundle userDetails = PropellerSDKStorage.loadUserDetails(context);
        String userId = null;
        String userToken = null;

        if (userDetails != null) {
            userId = userDetails.getString(PropellerSDKUserDetail.ID.value());
            userToken = userDetails.getString(PropellerSDKUserDetail.TOKEN.value());

            if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(userToken)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * True only when a stored user has both a non-empty ID and a non-empty token.
     */
    private boolean shouldRequestUpdatePushNotificationDetails(Context context) {
        Bundle userDetails = PropellerSDKStorage.loadUserDetails(context);
        String userId = null;
        String userToken = null;

        if (userDetails != null) {
            userId = userDetails.getString(PropellerSDKUserDetail.ID.value());
            userToken = userDetails.getString(PropellerSDKUserDetail.TOKEN.value());

            if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userToken)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same condition as the push-details check: both a stored ID and a stored token must be
     * non-empty.
     */
    private boolean shouldRequestSubmitMatchResults(Context context) {
        Bundle userDetails = PropellerSDKStorage.loadUserDetails(context);
        String userId = null;
        String userToken = null;

        if (userDetails != null) {
            userId = userDetails.getString(PropellerSDKUserDetail.ID.value());
            userToken = userDetails.getString(PropellerSDKUserDetail.TOKEN.value());

            if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userToken)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only game-data requests are throttled; every other call returns true.
     */
    private boolean shouldRequestUserValues(Context context, boolean isGameDataRequest) {
        if (isGameDataRequest) {
            PropellerSDKCooldownManager cooldownManager = PropellerSDKCooldownManager.instance();
            return cooldownManager.hasExpired(PropellerSDKDynamicData.COOLDOWN_SYNC_USER_VALUES.key());
        }

        return true;
    }

    /**
     * Valid means: the context is non-null, details are stored, a user type is set and it is not
     * "harvest", and both ID and token are non-empty. A "harvest" user holding a token is
     * therefore not valid.
     */
    private boolean hasValidUser(Context context) {
        if (context != null) {
            Bundle userDetails = PropellerSDKStorage.loadUserDetails(context);

            if (userDetails != null) {
                String userType = userDetails.getString(PropellerSDKUserDetail.TYPE.value());

                if (userType != null) {
                    if (!userType.equals("harvest")) {
                        String userId = userDetails.getString(PropellerSDKUserDetail.ID.value());
                        String userToken = userDetails.getString(PropellerSDKUserDetail.TOKEN.value());

                        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(userToken)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }
    
    /**
     * Mutable holder that request reads and that token renewal changes. params is used by form
     * methods and payload by POST_JSON. Auth is added only when both authUser and authToken are
     * non-empty.
     */
    public static class Request {

        public RequestMethod method;
        public String url;
        public ParameterMap params;
        public String authUser;
        public String authToken;
        public byte[] payload;
    }

    /**
     * request reports each response outcome through one of these. The defaults only log, and
     * onCompleted does nothing, so subclasses override the outcomes they need.
     */
    public static abstract class RequestCallback {

        public void onCompleted(Request request, Map<String, Object> responseResult) {
        }

        public void onError(Request request, Map<String, Object> responseResult) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Server responded with an error: " + responseResult.toString());
        }

        public void onNonRecoverableError(Request request, Exception error) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, error, "Non-recoverable request error");
        }

        public void onFailed(Request request, HttpResponse httpResponse) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Server request failed");
        }
    }

    /**
     * Wire names of the request parameters; value() gives the key used in ParameterMap.
     */
    private enum Param {

        PID("pid"),
        GAME_ID("gid"),
        GAME_SECRET("secret"),
        DEVICE_ID("deviceID"),
        LOGIN("login"),
        PUSH_INFO("pushInfo"),
        PUSH_TOKEN("push_token"),
        PUSH_PROVIDER("push_provider"),
        PUSH_VERSION("push_version"),
        DEVICE_ID_ALT("device_id"),
        OLD_TOKEN("oldToken"),
        AUTH_USER("authuser"),
        AUTH_TOKEN("authtoken"),
        AUTH_GAME_ID("authgame"),
        FILTER("filter"),
        GLIST("glist"),
        PAGE("page"),
        SHOW("show"),
        PAGE_SIZE("page_size"),
        SIZE("size"),
        ORIENTATION("orientation"),
        CONDITIONS("conditions"),
        ANALYTICS_ID("analyticsID");
        private String mValue;

        Param(String value) {
            mValue = value;
        }

        public String value() {
            return mValue;
        }
    }

    /**
     * Content types keyed by their wire string, with reverse lookup through findByValue.
     */
    public enum DataType {

        STRING("string"),
        INTEGER("integer"),
        DECIMAL("decimal"),
        BOOLEAN("boolean"),
        IMAGE("image"),
        VIDEO("video");
        private String mValue;
        private static Map<String, DataType> mValueEnumMap;

        static {
            // Enum constants are created before this static block runs, so values() is complete
            // when the map is filled.
            mValueEnumMap = new HashMap<String, DataType>();
            for (DataType action : DataType.values()) {
                mValueEnumMap.put(action.value(), action);
            }
        }

        DataType(String value) {
            mValue = value;
        }

        public String value() {
            return mValue;
        }

        /**
         * Returns null for any string that matches no constant, including null.
         */
        public static DataType findByValue(String value) {
            return mValueEnumMap.get(value);
        }
    }

    /**
     * JSON keys read from responses and from stored data. RESULT and DYNAMICS_RESULT share the key
     * "result".
     */
    public enum DataField {

        RESULT("result"),
        DATA("data"),
        DATA_TYPE("dataType"),
        DATA_VALUE("dataValue"),
        CHECKSUM("checksum"),
        SUCCESS("success"),
        ERROR("error"),
        ERROR_CODE("errorcode"),
        TOKEN("token"),
        COUNT("count"),
        COUNTRIES("countries"),
        COUNTRY_CODE("countryCode"),
        NAME("name"),
        CAMPAIGN_NAME("campaignName"),
        SPONSOR_NAME("sponsorName"),
        START_DATE("startDate"),
        END_DATE("endDate"),
        SDK_LOGO("sdkLogo"),
        USER("user"),
        ID("id"),
        USER_TYPE("userType"),
        PLAYER_TOKEN("playerToken"),
        ANALYTICS_ID("analyticsId"),
        NOTIFICATIONS("notifications"),
        CREATED_AT("createdAt"),
        DAYS_SINCE_CREATED("daysSinceCreated"),
        TESTING_GROUP("testingGroup"),
        ANALYTICS_DIVISOR("analyticsDivisor"),
        ANALYTICS_PROPERTIES("analyticsProperties"),
        USER_ID_LIST("userIDList"),
        DYNAMICS_RESULT("result"),
        GAME_DATA("gameData"),
        FUEL_DATA("fuelData"),
        VARIABLES("variables");
        private String mValue;

        DataField(String value) {
            mValue = value;
        }

        public String value() {
            return mValue;
        }
    }

    /**
     * PUT through POST select the HTTP verb. POST_JSON is a POST that sends the payload as a JSON
     * body instead of form parameters.
     */
    private enum RequestMethod {

        PUT,
        GET,
        DELETE,
        POST,
        POST_JSON
    }
}
