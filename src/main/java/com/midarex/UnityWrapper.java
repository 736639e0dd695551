/*
 * Exposes static entry points that Unity code calls to drive the ad SDK on Android: starting it,
 * showing, moving, hiding, refreshing and dismissing banner and icon overlays, showing full-screen
 * ads, fetching ad groups and reporting taps. Integer size ids choose the SDK class to use. The
 * banner methods send unknown ids to the standard banner, while getAds reports them as a failure.
 * start stores defaultConfig, which getAds, showBanner and showIcon build their per-call config
 * from before they apply their own JSON arguments. Results return through the two nested
 * listeners, which send messages to the Unity object named by handlerName, so setHandlerName
 * should run before any callback is expected.
 */
package com.midarex;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class UnityWrapper {

    /**
     * Returned by getPlatform and used to build LOG_TAG.
     */
    public static final String PLATFORM = "Unity";
    public static final String WRAPPER_VERSION = "1_1_4";
    public static final String LOG_TAG = "MidaRexSDK_" + PLATFORM;

    /**
     * Size ids received from Unity. The TYPE_ADS_ ids are used only by getAds, TYPE_DEFAULT only
     * by start, and TYPE_ICON only by showIcon; the banner ids select the overlay class.
     */
    private static final int TYPE_ADS_BANNER = 13;
    private static final int TYPE_ADS_ICON = 11;
    private static final int TYPE_ADS_LANDSCAPE_BANNER = 15;
    private static final int TYPE_ADS_LARGE_BANNER = 14;
    private static final int TYPE_ADS_RECTANGLE = 12;
    private static final int TYPE_BANNER = 3;
    private static final int TYPE_DEFAULT = 0;
    private static final int TYPE_ICON = 1;
    private static final int TYPE_LANDSCAPE_BANNER = 5;
    private static final int TYPE_LARGE_BANNER = 4;

    /**
     * Method names passed to UnitySendMessage, so each must match a method on the Unity object
     * named by handlerName.
     */
    private static final String HANDLER_LISTENER_DISMISS = "MidaRexListenerOnDismiss";
    private static final String HANDLER_LISTENER_SHOW = "MidaRexListenerOnShow";
    private static final String HANDLER_LISTENER_SHOW_NOT_POSSIBLE = "MidaRexListenerOnShowNotPossible";
    private static final String HANDLER_LISTENER_SHOW_NOT_POSSIBLE_ON_FINISH = "MidaRexListenerOnShowNotPossibleOnFinish";
    private static final String HANDLER_LISTENER_START_WAITING = "MidaRexListenerOnStartWaiting";
    private static final String HANDLER_ON_FAILED_TO_RECEIVE_ADS = "MidaRexListenerOnFailedToReceiveAds";
    private static final String HANDLER_ON_RECEIVE_ADS = "MidaRexListenerOnReceiveAds";

    /**
     * Set by start; getAds, showBanner and showIcon each pass it to a new DTViewConfig before
     * applying their call's arguments.
     */
    static private DTViewConfig defaultConfig;
    /**
     * Target object for every UnitySendMessage call; it stays empty until setHandlerName runs.
     */
    private static String handlerName = "";

    /**
     * Returns the ads built before any JSONException, so a parse error part-way through gives a
     * partial list, and an unparsable string gives an empty one. Each ad is built with an empty
     * second argument. The method is synchronized on the class.
     */
    static synchronized public List<MidaRexAd> buildListAdFromJson(String sAdsListJson) {
        List<MidaRexAd> listAds = new ArrayList<MidaRexAd>();
        try {
            JSONArray jsonArray = new JSONArray(sAdsListJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                listAds.add(MidaRexAd.buildFromJSON(jsonArray.getJSONObject(i), ""));
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "buildListAdFromJson() failed", e);
        }
        return listAds;
    }

    static public void changeBannerPosition(int sizeId, String sPosition) {
        Log.d(LOG_TAG, "call UnityWrapper.changeBannerPosition(" + sizeId + ", " + sPosition + ")");

        // Decoded once before the switch, so every size id receives the same position value.
        int position = DTViewConfig.decodePositionFromString(sPosition);

        switch (sizeId) {
            case TYPE_LARGE_BANNER:
                MidaRex.LargeBanner.changeOverlayPosition(position);
                break;
            case TYPE_LANDSCAPE_BANNER:
                MidaRex.LandscapeBanner.changeOverlayPosition(position);
                break;
            // TYPE_BANNER falls through to default, so any id without its own case moves the
            // standard banner; for example, TYPE_ADS_BANNER moves Banner.
            case TYPE_BANNER:

            default:
                MidaRex.Banner.changeOverlayPosition(position);
        }
    }

    static public void changeIconPosition(String sPosition) {
        Log.d(LOG_TAG, "call UnityWrapper.changeIconPosition(" + sPosition + ")");
        MidaRex.Icon.changeOverlayPosition(DTViewConfig.decodePositionFromString(sPosition));
    }

    /**
     * Uses the same size-id mapping as changeBannerPosition, with unknown ids dismissing the
     * standard banner.
     */
    static public void dismissBanner(int sizeId) {
        Log.d(LOG_TAG, "call UnityWrapper.dismissBanner(" + sizeId + ")");
        switch (sizeId) {
            case TYPE_LARGE_BANNER:
                MidaRex.LargeBanner.dismissOverlay();
                break;
            case TYPE_LANDSCAPE_BANNER:
                MidaRex.LandscapeBanner.dismissOverlay();
                break;
            case TYPE_BANNER:
            default:
                MidaRex.Banner.dismissOverlay();
        }
    }

    /**
     * @param isFinishScreen {@code true} to dismiss the finishing full-screen ad , {@code false} to dismiss the opening one
     */
    static public void dismissFullScreen(boolean isFinishScreen) {
        Log.d(LOG_TAG, "call UnityWrapper.dismissFullScreen(" + isFinishScreen + ")");
        if (isFinishScreen) {
            MidaRex.FinishScreen.dismiss();
        } else {
            MidaRex.FullScreen.dismiss();
        }
    }

    static public void dismissIcon() {
        Log.d(LOG_TAG, "call UnityWrapper.dismissIcon()");
        MidaRex.Icon.dismissOverlay();
    }

    /**
     * Unity wrapper over MidaRex.Ads.get() calls
     * @param sizeId see ad size constants.
     * @param sArgs Android arguments wrapped into a single string
     */
    static public void getAds(int sizeId, String sArgs) {
        Log.d(LOG_TAG, "call UnityWrapper.getAds(" + sizeId + "," + sArgs + ")");
        // The per-call config starts from the start defaults, and then sArgs is applied for this
        // sizeId.
        DTViewConfig config = new DTViewConfig(defaultConfig);
        config.setFromJSONString(sizeId, sArgs);

        MidaRex.Ads ads = null;

        // Created before the switch so that the default case can report an invalid id through the
        // same listener.
        MidaRexAdGroupListener adGroupListener = new UnityMidaRexAdGroupListener();

        switch (sizeId) {
            case TYPE_ADS_BANNER:
                ads = new MidaRex.AdsBanner(adGroupListener);
                break;
            case TYPE_ADS_LARGE_BANNER:
                ads = new MidaRex.AdsLargeBanner(adGroupListener);
                break;
            case TYPE_ADS_LANDSCAPE_BANNER:
                ads = new MidaRex.AdsLandscapeBanner(adGroupListener);
                break;
            case TYPE_ADS_RECTANGLE:
                ads = new MidaRex.AdsRectangle(adGroupListener);
                break;
            case TYPE_ADS_ICON:
                ads = new MidaRex.AdsIcon(adGroupListener);
                break;
            default:
                // Not an ad group size id: Unity hears of the failure, with -1 as the error code.
                adGroupListener.onFailedToReceiveAds(-1);
                return;
        }

        // Of the parsed config, only the ad number is used here; the results arrive later through
        // adGroupListener.
        ads.setAdNumber(config.getAdNumber()).get();
    }

    static public String getPlatform() {
        return UnityWrapper.PLATFORM;
    }

    /**
     * Unknown size ids toggle the standard banner, as in the other banner methods.
     */
    static public void makeBannerVisible(int sizeId, boolean isVisible) {
        Log.d(LOG_TAG, "call UnityWrapper.makeBannerVisible(" + sizeId + ", " + isVisible + ")");
        switch (sizeId) {
            case TYPE_LARGE_BANNER:
                MidaRex.LargeBanner.makeOverlayVisible(isVisible);
                break;
            case TYPE_LANDSCAPE_BANNER:
                MidaRex.LandscapeBanner.makeOverlayVisible(isVisible);
                break;
            case TYPE_BANNER:
            default:
                MidaRex.Banner.makeOverlayVisible(isVisible);
        }
    }

    static public void makeIconVisible(boolean isVisible) {
        Log.d(LOG_TAG, "call UnityWrapper.makeIconVisible(" + isVisible + ")");
        MidaRex.Icon.makeOverlayVisible(isVisible);
    }

    static public void refreshBanner(int sizeId) {
        Log.d(LOG_TAG, "call UnityWrapper.refreshIcon()");
        // The refresh calls receive the Activity that Unity currently has in front.
        Activity activity = UnityPlayer.currentActivity;
        switch (sizeId) {
            case TYPE_LARGE_BANNER:
                MidaRex.LargeBanner.refresh(activity);
                break;
            case TYPE_LANDSCAPE_BANNER:
                MidaRex.LandscapeBanner.refresh(activity);
                break;
            case TYPE_BANNER:
            default:
                MidaRex.Banner.refresh(activity);
        }
    }

    static public void refreshIcon() {
        Log.d(LOG_TAG, "call UnityWrapper.refreshIcon()");
        MidaRex.Icon.refresh(UnityPlayer.currentActivity);
    }

    static public void setHandlerName(String handlerName) {
        Log.d(LOG_TAG, "call setHandlerName(" + handlerName + ")");
        UnityWrapper.handlerName = handlerName;
    }

    static public void showBanner(int sizeId, String sArgs) {
        Log.d(LOG_TAG, "call UnityWrapper.showBanner(" + sizeId + "," + sArgs + ")");
        Activity activity = UnityPlayer.currentActivity;
        DTViewConfig config = new DTViewConfig(defaultConfig);
        // Only the banner fit-width and position settings from this config are used below.
        config.setFromJSONString(sizeId, sArgs);

        MidaRex.BannerBase banner = null;
        switch (sizeId) {
            case TYPE_LARGE_BANNER:
                banner = new MidaRex.LargeBanner(activity);
                break;
            case TYPE_LANDSCAPE_BANNER:
                banner = new MidaRex.LandscapeBanner(activity);
                break;
            case TYPE_BANNER:
            default:
                banner = new MidaRex.Banner(activity);
        }
        // The fit and position settings are applied before showOverlay, so the overlay opens with
        // them.
        banner.setBannerFitScreenWidth(config.isBannerFitScreenWidth()).setBannerPosition(config.getBannerPosition()).showOverlay();
    }

    static public void showFinishScreen(boolean allowMidaRexListener, boolean noWaiting) {
        Log.d(LOG_TAG, "call UnityWrapper.showFinishScreen(" + allowMidaRexListener + ")");
        Activity activity = UnityPlayer.currentActivity;

        // When allowMidaRexListener is false, null is passed to the ad, and no Unity messages are
        // sent for this screen.
        MidaRexListener midaRexListener = null;
        if (allowMidaRexListener) {
            // true makes onShowNotPossible report through the OnFinish handler name.
            midaRexListener = new UnityMidaRexListener(true);
        }

        MidaRex.FinishScreen fsAd = new MidaRex.FinishScreen(activity);
        fsAd.setMidaRexListener(midaRexListener).setNoWait(noWaiting).show();
    }

    static public void showFullScreen(boolean allowMidaRexListener, boolean noWaiting) {
        Log.d(LOG_TAG, "call UnityWrapper.showFullScreen(" + allowMidaRexListener + ")");
        Activity activity = UnityPlayer.currentActivity;

        MidaRexListener midaRexListener = null;
        if (allowMidaRexListener) {
            // false marks the opening screen; see UnityMidaRexListener.onShowNotPossible.
            midaRexListener = new UnityMidaRexListener(false);
        }

        MidaRex.FullScreen fsAd = new MidaRex.FullScreen(activity);
        fsAd.setMidaRexListener(midaRexListener).setNoWait(noWaiting).show();
    }

    static public void showIcon(String sArgs) {
        Log.d(LOG_TAG, "call UnityWrapper.showIcon(" + sArgs + ")");
        Activity activity = UnityPlayer.currentActivity;

        DTViewConfig config = new DTViewConfig(defaultConfig);
        // The arguments are parsed with TYPE_ICON as the size id.
        config.setFromJSONString(TYPE_ICON, sArgs);

        MidaRex.Icon ic = new MidaRex.Icon(activity);

        // The number, orientation, position and size are all set before showOverlay.
        ic.setIconNumber(config.getIconNumber()).setIconOrientation(config.getIconOrientation())
                .setIconPosition(config.getIconPosition()).setIconSize(config.getIconSize())
                .showOverlay();
    }

    static public void start(String appId, String sArgs, boolean isTestMode) {
        Log.d(LOG_TAG, "call UnityWrapper.start(" + appId + ", " + sArgs + ", " + isTestMode + ")");
        Activity activity = UnityPlayer.currentActivity;

        // Each call replaces the defaults, which later calls to getAds, showBanner and showIcon
        // build their configs from.
        defaultConfig = new DTViewConfig();
        defaultConfig.setFromJSONString(TYPE_DEFAULT, sArgs);

        MidaRex.Starter starter = new MidaRex.Starter(activity, appId);
        // The starter takes its full-screen orientation and icon settings from the defaults that
        // were just parsed, plus the test-mode flag.
        starter.setFullScreenOrientation(defaultConfig.getFullScreenOrientation()).setIconNumber(defaultConfig.getIconNumber())
                .setIconOrientation(defaultConfig.getIconOrientation()).setIconPosition(defaultConfig.getIconPosition())
                .setIconSize(defaultConfig.getIconSize()).setTestMode(isTestMode).start();
    }

    static public void tapAds(String cid, int clkExternalId, String packageName, String bannerName, int position, String sTracking) {
        Log.d(LOG_TAG, "call UnityWrapper.tapAds(" + cid + ", " + clkExternalId + ", " + packageName + ", " + bannerName + ", " + position + ", " + sTracking + ")");
        // All the tap details are passed on unchanged.
        MidaRexAd.tap(cid, clkExternalId, packageName, bannerName, position, sTracking);
    }

    /**
     * Turns the results of an ad group request into Unity messages.
     */
    static class UnityMidaRexAdGroupListener implements MidaRexAdGroupListener {
        @Override
        public void onFailedToReceiveAds(int errorCode) {
            Log.d(LOG_TAG, "MidaRexAdGroupListener onFailedToReceiveAds");
            // The error code is sent as decimal text; for example, the invalid size id case in
            // getAds sends "-1".
            UnityPlayer.UnitySendMessage(handlerName, HANDLER_ON_FAILED_TO_RECEIVE_ADS, String.valueOf(errorCode));
        }

        @Override
        public void onReceiveAds(MidaRexAdGroup midaRexAdGroup) {
            Log.d(LOG_TAG, "MidaRexAdGroupListener onReceiveAds");

            // Any ad whose conversion throws is logged and skipped, so a group of 3 with one
            // failure sends an array of 2.
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < midaRexAdGroup.size(); i++) {
                MidaRexAd ad = midaRexAdGroup.get(i);
                try {
                    jsonArray.put(ad.toJSONObject());
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Failed to convert to json MidaRexAd for " + ad.getName());
                }
            }

            UnityPlayer.UnitySendMessage(handlerName, HANDLER_ON_RECEIVE_ADS, jsonArray.toString());
        }
    }

    /**
     * Turns full-screen ad events into Unity messages; onFinish tells the finish screen apart from
     * the opening screen.
     */
    static class UnityMidaRexListener implements MidaRexListener {

        private boolean onFinish = false;

        public UnityMidaRexListener(boolean onFinish) {
            this.onFinish = onFinish;
        }

        @Override
        public void onDismiss(Activity activity, int code) {
            Log.d(LOG_TAG, "MidaRexListener onDismiss");
            // The code is sent as decimal text, as with error codes.
            UnityPlayer.UnitySendMessage(handlerName, HANDLER_LISTENER_DISMISS, String.valueOf(code));
        }

        @Override
        public void onShow(Activity activity) {
            Log.d(LOG_TAG, "MidaRexListener onShow");
            // Events without data send an empty string as the message.
            UnityPlayer.UnitySendMessage(handlerName, HANDLER_LISTENER_SHOW, "");
        }

        @Override
        public boolean onShowNotPossible(Activity activity, int code) {
            Log.d(LOG_TAG, "MidaRexListener onShowNotPossible " + code);
            // The handler name depends on the screen: with onFinish true, a code of 2 goes to the
            // OnFinish handler as "2"; otherwise it goes to the plain handler.
            String handler = (this.onFinish) ? HANDLER_LISTENER_SHOW_NOT_POSSIBLE_ON_FINISH : HANDLER_LISTENER_SHOW_NOT_POSSIBLE;
            UnityPlayer.UnitySendMessage(handlerName, handler, String.valueOf(code));
            // Always returns true after the message is sent.
            return true;
        }

        @Override
        public void onStartWaiting(Activity activity) {
            Log.d(LOG_TAG, "MidaRexListener onStartWaiting");
            // Sent with an empty message, like onShow.
            UnityPlayer.UnitySendMessage(handlerName, HANDLER_LISTENER_START_WAITING, "");
        }
    }
}
