/*
 * Tests the path from PropellerSDK.launch through the SDK screen's web page back to the game's
 * listener, using helpers from SdkTestBase to initialize, open the screen and make the page send
 * action strings. The listener's calls list and data map are what the assertions read. Other tests
 * feed results straight into onActivityResult, check that a stored online match result turns the
 * next launch into a result launch, walk the social login dialog and its relaunch, and check which
 * pauses count as going to the background.
 */
package com.solvefen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PropellerSDKLaunchTest extends SdkTestBase {

    @Test
    public void launchOpensThePageAndHandsItsMatchToTheListener() {
        initialize();
        // launch returns true when it starts the screen and false while one is already open, as
        // the last assertion of this block checks.
        assertTrue(PropellerSDK.instance().launch(listener));
        WebView page = openSdkScreen();

        Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertTrue(url.toString().startsWith(server.onlineSdkUrl()));
        assertEquals("launch", url.getQueryParameter("action"));
        assertEquals(GAME_ID, url.getQueryParameter("gameID"));
        // userPresent is "1" because a user exists after initialize.
        assertEquals("1", url.getQueryParameter("userPresent"));
        assertFalse("a second launch while the screen is open", PropellerSDK.instance().launch(listener));

        // The page sends paramsJSON URL-encoded; the SDK decodes it and parses it into the params
        // map.
        pageSends(page, "action=respond&tournamentID=0&matchID=m1&paramsJSON=" + Uri.encode("{\"round\":\"2\",\"seed\":7}"));

        assertEquals(List.of("match"), listener.calls);
        assertEquals("m1", listener.data.get("matchID"));
        // The string "2" arrives as the number 2, so numeric strings in params are converted to
        // numbers.
        assertEquals(Map.of("round", 2, "seed", 7), listener.data.get("params"));
    }

    @Test
    public void exitAndFailureOutcomesReachTheListener() {
        initialize();
        // Each launch opens its own screen, so the second launch gets a new page from
        // openSdkScreen.
        PropellerSDK.instance().launch(listener);
        pageSends(openSdkScreen(), "action=dismiss");
        PropellerSDK.instance().launch(listener);
        pageSends(openSdkScreen(), "action=failed&message=offline");

        assertEquals(Arrays.asList("exit", "failed: offline"), listener.calls);
    }

    @Test
    public void resultHandlingRules() {
        initialize();
        PropellerSDK.instance().launch(listener);
        // The request code is read from the started activity, so the results below are matched to
        // this launch.
        int requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        // Results travel under an extra whose key is prefixed with the package name.
        String key = activity.getPackageName() + ".intent_extra_psdk_result";
        Bundle unknownAction = new Bundle();
        unknownAction.putString("action", "bogus");

        deliver(requestCode, Activity.RESULT_CANCELED, new Intent());
        deliver(requestCode, Activity.RESULT_OK, new Intent());
        deliver(requestCode, Activity.RESULT_OK, new Intent().putExtra(key, new PropellerSDKResult(PropellerSDKResult.State.SUCCESS, unknownAction, null)));
        deliver(requestCode, Activity.RESULT_OK, new Intent().putExtra(key, new PropellerSDKResult(PropellerSDKResult.State.FAILED, null, "no data")));

        // Four deliveries give three callbacks, in this order: a missing-extra failure from the
        // empty intents, an unknown-action failure for "bogus", and the FAILED result's own
        // message.
        assertEquals(3, listener.calls.size());
        assertTrue(listener.calls.get(0).contains("Missing or undefined Intent extra " + key));
        assertTrue(listener.calls.get(1).contains("Invalid or unhandled result data action"));
        assertEquals("failed: no data", listener.calls.get(2));
        // data stays null because no result succeeded with an action the SDK handles.
        assertNull(listener.data);
    }

    private void deliver(int requestCode, int resultCode, Intent data) {
        PropellerSDK.onActivityResult(activity, requestCode, resultCode, data);
        // Each result is followed by onResume, the order the platform uses when a launched
        // activity returns.
        PropellerSDK.onResume(activity);
    }

    @Test
    public void aStoredOnlineMatchResultMakesAResultLaunch() {
        initialize();
        // A submitted result is kept as the last online match result, which the next launch reads.
        PropellerSDK.instance().submitMatchResult(match("m7", 120));
        PropellerSDK.instance().launch(listener);
        WebView page = openSdkScreen();

        Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
        // A stored online match result turns the next launch into a result launch for that match.
        assertEquals("result", url.getQueryParameter("action"));
        assertEquals("m7", url.getQueryParameter("matchID"));
        pageSends(page, "action=resultpost");
        // The page's "resultpost" clears the stored result, so the launch after it would be a
        // plain one.
        assertTrue(isEmpty(PropellerSDKStorage.loadLastOnlineMatchResultData(activity)));
    }

    @Test
    public void socialLoginIsOfferedFirstAndItsCompletionRelaunches() {
        PropellerSDK.initialize(GAME_ID, GAME_SECRET, true, true, true);
        await(() -> PropellerSDKUtil.hasUser(activity));
        assertTrue(PropellerSDK.instance().launch(listener));
        // The login prompt is posted to the main looper, so the looper must run before the dialog
        // exists.
        shadowOf(activity.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        // Accepting calls the listener with "login true" and does not start the screen yet.
        assertEquals(List.of("login true"), listener.calls);
        assertNull("no screen before the login completes", shadowOf(activity).peekNextStartedActivity());

        Map<String, Object> login = new HashMap<>(Map.of("provider", "facebook", "id", "1001", "token", "fb-token", "email", "player@example.com"));
        // Map.of is immutable; the HashMap copy is mutable.
        assertTrue(PropellerSDK.instance().sdkSocialLoginCompleted(login));

        // The completed login changes the stored user to provider, dash and id.
        await(() -> "facebook-1001".equals(userId()));
        // Index 1 is the second login request, the one carrying the token from the social login.
        assertTrue(requests("/login").get(1).params.get("login").contains("fb-token"));
        WebView page = openSdkScreen();
        // The relaunched page learns through hostLogin which provider the host logged in with.
        assertEquals("{\"facebook\":true}", Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("hostLogin"));

        pageSends(page, "action=socialinvite&message=join");
        assertEquals(Arrays.asList("login true", "invite"), listener.calls);
        assertEquals("join", listener.data.get("message"));
        // Completing the invite starts the SDK screen again.
        assertTrue(PropellerSDK.instance().sdkSocialInviteCompleted());
        assertEquals(PropellerSDKActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void decliningTheSocialLoginLaunchesPlainly() {
        PropellerSDK.initialize(GAME_ID, GAME_SECRET, true, false, false);
        await(() -> PropellerSDKUtil.hasUser(activity));
        PropellerSDK.instance().launch(listener);
        shadowOf(activity.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();

        // Declining calls no listener method and goes straight to a launch with action "launch".
        assertTrue(listener.calls.isEmpty());
        assertEquals("launch", Uri.parse(shadowOf(openSdkScreen()).getLastLoadedUrl()).getQueryParameter("action"));
    }

    @Test
    public void onlyAPauseThatIsNotTheSdkScreenCountsAsGoingToTheBackground() {
        initialize();
        PropellerSDK.instance().launch(listener);
        pageSends(openSdkScreen(), "action=dismiss");
        // Returning from the SDK screen must not post a resume event; waiting 500 ms gives one
        // time to appear.
        runFor(500);
        assertFalse(server.requests().toString().contains("\"appRunType\":\"resume\""));

        // An ordinary pause and resume of the game does post the resume analytics event.
        game.pause().resume();
        await(() -> server.requests().toString().contains("\"appRunType\":\"resume\""));
    }

    /**
     * Builds a mutable match result with tournament "0"; the sync tests share it.
     */
    static Map<String, Object> match(String matchId, int score) {
        return new HashMap<>(Map.of("tournamentID", "0", "matchID", matchId, "score", score));
    }
}
