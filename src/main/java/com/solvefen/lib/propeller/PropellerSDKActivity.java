/*
 * Shows the SDK's web page in its own activity: onCreate reads the launch extras, fixes the
 * orientation when one is asked for, lays the cached loading image over a web view and loads the
 * page URL with the launch parameters appended. Page requests reach handlePageRequest through the
 * web view client; outcome actions end the screen through finishWithResult, and the other actions
 * update the SDK, call back into the page with callJSFunction or hide the loading image. The
 * activity registers itself with PropellerSDK on create and on each resume and clears that when it
 * finishes, and each lifecycle callback is passed on to the SDK instance when one exists.
 */
package com.solvefen.lib.propeller;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.json.JSONObject;

/**
 * The SDK's own screen: the online SDK page in a web view, under the cached loading-screen image
 * until the page has loaded. The page sends its requests by loading URLs of the scheme
 * PAGE_REQUEST_SCHEME, the action in their SDK_ACTION parameter, e.g.
 * "propellersdk://sdk?action=respond&amp;matchID=...". The outcomes end the screen with a
 * PropellerSDKResult for PropellerSDK.
 */
public class PropellerSDKActivity extends Activity {

    static final String PAGE_REQUEST_SCHEME = "propellersdk";
    private WebView mWebView;
    private ImageView mLoadingView;
    private PropellerSDKAction mLaunchAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        PropellerSDK.setPropellerSDKActivity(this);

        Intent intent = getIntent();
        // The extra keys are the package name and PropellerSDK's names, as launch puts them.
        String prefix = getApplicationContext().getPackageName() + ".";

        // The launch action comes as an enum ordinal and defaults to LAUNCH when the extra is
        // missing.
        mLaunchAction = PropellerSDKAction.values()[intent.getIntExtra(prefix + PropellerSDK.INTENT_EXTRA_LAUNCH_ACTION, PropellerSDKAction.LAUNCH.ordinal())];
        setVolumeControlStream(intent.getIntExtra(prefix + PropellerSDK.INTENT_EXTRA_VOLUME_CONTROL_STREAM, AudioManager.USE_DEFAULT_STREAM_TYPE));

        PropellerSDKOrientation orientation = PropellerSDKOrientation.findByValue(intent.getStringExtra(prefix + PropellerSDK.INTENT_EXTRA_LAUNCH_ORIENTATION));
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Only an explicit landscape or portrait is forced; any other value keeps the current
        // orientation, which then picks the loading image.
        if (orientation == PropellerSDKOrientation.LANDSCAPE || orientation == PropellerSDKOrientation.PORTRAIT) {
            landscape = orientation == PropellerSDKOrientation.LANDSCAPE;
            // The sensor variants let the device turn either way within the chosen orientation.
            setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the web view from loading the URL; handlePageRequest
                // returns false for URLs of other schemes, which then load as usual.
                return handlePageRequest(Uri.parse(url));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mLoadingView.setVisibility(View.GONE);
            }
        });

        mLoadingView = new ImageView(this);
        mLoadingView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        PropellerSDKDynamicData loadingScreen = landscape ? PropellerSDKDynamicData.LANDSCAPE_LOADING_SCREEN : PropellerSDKDynamicData.PORTRAIT_LOADING_SCREEN;
        // A null path, with no cached image, leaves the loading view empty.
        String loadingImagePath = PropellerSDKStorage.loadCachedImageData(this).getString(loadingScreen.key());

        if (loadingImagePath != null) {
            mLoadingView.setImageBitmap(BitmapFactory.decodeFile(loadingImagePath));
        }

        FrameLayout layout = new FrameLayout(this);
        layout.addView(mWebView);
        // Added after the web view, so the image covers the page until onPageFinished or a LOADED
        // request hides it.
        layout.addView(mLoadingView);
        setContentView(layout);

        Uri.Builder url = ((Uri) intent.getParcelableExtra(prefix + PropellerSDK.INTENT_EXTRA_URL)).buildUpon();
        // Launch parameters are appended before the other parameters; a key found in both bundles
        // is appended twice.
        appendQueryParameters(url, intent.getBundleExtra(prefix + PropellerSDK.INTENT_EXTRA_LAUNCH_PARAMS));
        appendQueryParameters(url, intent.getBundleExtra(prefix + PropellerSDK.INTENT_EXTRA_PARAMS));
        mWebView.loadUrl(url.build().toString());

        PropellerSDK propellerSDK = PropellerSDK.instance();

        if (propellerSDK != null) {
            propellerSDK.sdkOnCreate(this, savedInstanceState);
        }
    }

    private static void appendQueryParameters(Uri.Builder url, Bundle parameters) {
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                Object value = parameters.get(key);

                // Null values are skipped; others are added as String.valueOf text, so 5 becomes
                // "5".
                if (value != null) {
                    url.appendQueryParameter(key, String.valueOf(value));
                }
            }
        }
    }

    /**
     * Calls the named JavaScript function of the page with the JSON text as its argument.
     *
     * @return {@code true} if the call was handed to the page and {@code false} otherwise
     */
    boolean callJSFunction(String name, String json) {
        if (mWebView == null || isFinishing()) {
            return false;
        }

        // The JSON text becomes the literal argument: name "configuration" and {"a":1} run
        // configuration({"a":1}); and the result is ignored.
        mWebView.evaluateJavascript(name + "(" + json + ");", null);
        return true;
    }

    /**
     * Acts on a request of the page.
     *
     * @return {@code true} if the URL was a request of the page and {@code false} if it is to be
     *         loaded
     */
    boolean handlePageRequest(Uri uri) {
        // Only URLs of the request scheme are handled here; any other URL is left to the web view.
        if (!PAGE_REQUEST_SCHEME.equals(uri.getScheme())) {
            return false;
        }

        Bundle data = new Bundle();

        for (String name : uri.getQueryParameterNames()) {
            // Query values are kept as strings; for a name given more than once, getQueryParameter
            // keeps only its first value.
            data.putString(name, uri.getQueryParameter(name));
        }

        String actionValue = data.getString(PropellerSDKParam.SDK_ACTION.value());
        PropellerSDKAction action = PropellerSDKAction.findByValue(actionValue);
        PropellerSDK propellerSDK = PropellerSDK.instance();

        // An unknown action, or no SDK instance, is logged and still returns true, so the request
        // URL is never loaded.
        if (action == null || propellerSDK == null) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, "Unhandled SDK page request: " + uri);
            return true;
        }

        switch (action) {
            case DISMISS:
            case LOGOUT:
            case RESPOND:
            case SOCIAL_LOGIN:
            case SOCIAL_INVITE:
            case SOCIAL_SHARE:
                // Outcome actions end the screen with all the request's parameters; with
                // action=respond and matchID=match-1, the result data holds both, action included.
                finishWithResult(PropellerSDKResult.State.SUCCESS, data, null);
                break;

            case FAILED:
                // A failure still ends the screen; the failed state and the page's "message"
                // parameter go into the PropellerSDKResult.
                finishWithResult(PropellerSDKResult.State.FAILED, data, data.getString("message"));
                break;

            case SET_USER_DETAIL:
                // The action key is removed, so only the user details go to the SDK.
                data.remove(PropellerSDKParam.SDK_ACTION.value());
                propellerSDK.updateUserDetails(data);
                break;

            case CHALLENGE_COUNT:
                try {
                    // A missing count is also caught: Integer.parseInt(null) throws
                    // NumberFormatException.
                    propellerSDK.setChallengeCounts(Integer.parseInt(data.getString("count")));
                } catch (NumberFormatException numberFormatException) {
                    PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, numberFormatException, "Invalid challenge count");
                }
                break;

            case CONFIGURATION:
                // The SDK's environment map is sent back to the page's configuration function as
                // one JSON object.
                callJSFunction("configuration", new JSONObject(propellerSDK.getPropellerEnvironment()).toString());
                break;

            case RESULT_POST:
                // The page has posted the match result this screen was launched with.
                if (mLaunchAction == PropellerSDKAction.RESULT) {
                    PropellerSDKStorage.storeLastOnlineMatchResultData(this, null);
                }
                break;

            case LOADED:
                mLoadingView.setVisibility(View.GONE);
                break;

            default:
                PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Unhandled SDK page action: " + actionValue);
                break;
        }

        return true;
    }

    private void finishWithResult(PropellerSDKResult.State state, Bundle data, String message) {
        Intent result = new Intent();
        // The result extra is keyed with the package name prefix, as the launch extras read in
        // onCreate are.
        result.putExtra(getApplicationContext().getPackageName() + "." + PropellerSDK.INTENT_EXTRA_RESULT, new PropellerSDKResult(state, data, message));
        // RESULT_OK is set for failures too; the state inside the PropellerSDKResult tells them
        // apart.
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (PropellerSDK.instance() != null) {
            PropellerSDK.instance().sdkOnRestart(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (PropellerSDK.instance() != null) {
            PropellerSDK.instance().sdkOnStart(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen registers itself again on every resume, so the SDK's reference points at the
        // screen in front.
        PropellerSDK.setPropellerSDKActivity(this);

        if (PropellerSDK.instance() != null) {
            PropellerSDK.instance().sdkOnResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A finishing screen no longer counts as launched.
        if (isFinishing()) {
            // finish() leads here with isFinishing() true, so the registration is cleared before
            // the game resumes; a screen only paused stays registered.
            PropellerSDK.setPropellerSDKActivity(null);
        }

        if (PropellerSDK.instance() != null) {
            PropellerSDK.instance().sdkOnPause(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (PropellerSDK.instance() != null) {
            PropellerSDK.instance().sdkOnStop(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (PropellerSDK.instance() != null) {
            PropellerSDK.instance().sdkOnDestroy(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (PropellerSDK.instance() != null) {
            PropellerSDK.instance().sdkOnSaveInstanceState(this, outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (PropellerSDK.instance() != null) {
            PropellerSDK.instance().sdkOnRestoreInstanceState(this, savedInstanceState);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (PropellerSDK.instance() != null) {
            PropellerSDK.instance().sdkOnActivityResult(this, requestCode, resultCode, data);
        }
    }
}
