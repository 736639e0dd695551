package com.solvefen.lib.propeller;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

/**
 * What the game extends to hear the outcome of the SDK screen, to carry out social actions and
 * to follow the SDK screen's activity events.
 */
public abstract class PropellerSDKListener {

    /**
     * The player left the SDK screen.
     */
    public abstract void sdkCompletedWithExit();

    /**
     * The player chose to play a match; the map holds the match details and its "params".
     */
    public abstract void sdkCompletedWithMatch(Map<String, Object> match);

    /**
     * Abstract, so every game must handle a failed SDK screen.
     */
    public abstract void sdkFailed(String message, Map<String, Object> result);

    /**
     * Logs the player in with the game's social provider; call
     * PropellerSDK.sdkSocialLoginCompleted when done.
     *
     * @return {@code true} if the login was started and {@code false} otherwise
     */
    public abstract boolean sdkSocialLogin(boolean allowCache);

    /**
     * Abstract like sdkSocialLogin, so every game must implement invites and shares, even if only
     * to return false.
     */
    public abstract boolean sdkSocialInvite(Map<String, Object> inviteDetail);

    public abstract boolean sdkSocialShare(Map<String, Object> shareDetail);

    /**
     * The activity hooks do nothing by default, so a game overrides only the ones it needs.
     */
    public void sdkOnCreate(Context context, Bundle savedInstanceState) {
    }

    public void sdkOnRestart(Context context) {
    }

    public void sdkOnStart(Context context) {
    }

    public void sdkOnResume(Context context) {
    }

    public void sdkOnPause(Context context) {
    }

    public void sdkOnStop(Context context) {
    }

    public void sdkOnDestroy(Context context) {
    }

    public void sdkOnSaveInstanceState(Context context, Bundle outState) {
    }

    public void sdkOnRestoreInstanceState(Context context, Bundle savedInstanceState) {
    }

    public void sdkOnActivityResult(Context context, int requestCode, int resultCode, Intent data) {
    }
}
