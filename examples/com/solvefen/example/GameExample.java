/*
 * Runs a whole game session against the SDK on Robolectric, with the SDK's service URLs pointed at
 * a local GameServer, and prints what the game receives: listener calls, local broadcasts, alarms
 * and notifications. The test builds GameActivity, declares the receivers, then goes through
 * initialize, settings, launch with social login, a match, the sync calls and notifications,
 * letting time pass with run() after each step. page() plays the SDK screen's web page: it opens
 * the screen the SDK started, sends a page request and, when the screen finishes, hands its result
 * back to the game. The broadcast receiver and the test share transactionId, and page() keeps the
 * open screen in screen and screenIntent between calls.
 */
package com.solvefen.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.solvefen.lib.propeller.PropellerSDK;
import com.solvefen.lib.propeller.PropellerSDKActivity;
import com.solvefen.lib.propeller.PropellerSDKListener;
import com.solvefen.lib.propeller.PropellerSDKNotificationListener;
import com.solvefen.lib.propeller.PropellerSDKNotificationType;

import gameserver.GameServer;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The game's part, on Robolectric against the stand-in game servers: run with
 * {@code mvn test -Dtest=GameExample -Dsurefire.failIfNoSpecifiedTests=false}.
 * It prints what the game receives: listener calls, broadcasts, notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    /**
     * Actions registered with the local broadcast receiver; a broadcast whose action is not listed
     * here is not printed.
     */
    private static final String[] BROADCASTS = { "PropellerSDKChallengeCountChanged", "PropellerSDKTournamentInfo", "PropellerSDKVirtualGoodList",
        "PropellerSDKVirtualGoodRollback", "PropellerSDKImplicitLaunch", "PropellerSDKUserValues" };

    private ActivityController<GameActivity> game;
    private GameActivity activity;
    /**
     * Set by the broadcast receiver from a virtual-goods list broadcast and read when the goods
     * are acknowledged; it is null if no such broadcast has arrived by then.
     */
    private String transactionId;

    /**
     * Prints every callback; each social request is answered true.
     */
    private final PropellerSDKListener listener = new PropellerSDKListener() {
        @Override
        public void sdkCompletedWithExit() {
            System.out.println("  game <- sdkCompletedWithExit");
        }

        @Override
        public void sdkCompletedWithMatch(Map<String, Object> match) {
            System.out.println("  game <- sdkCompletedWithMatch " + match);
        }

        @Override
        public void sdkFailed(String message, Map<String, Object> result) {
            System.out.println("  game <- sdkFailed " + message + " " + result);
        }

        @Override
        public boolean sdkSocialLogin(boolean allowCache) {
            System.out.println("  game <- sdkSocialLogin allowCache=" + allowCache);
            return true;
        }

        @Override
        public boolean sdkSocialInvite(Map<String, Object> inviteDetail) {
            System.out.println("  game <- sdkSocialInvite " + inviteDetail);
            return true;
        }

        @Override
        public boolean sdkSocialShare(Map<String, Object> shareDetail) {
            System.out.println("  game <- sdkSocialShare " + shareDetail);
            return true;
        }
    };

    @Test
    public void run() throws Exception {
        // Stopped in the finally block, so the servers stop even when a step throws.
        GameServer server = GameServer.start();

        try {
            // Set before initialize, so the SDK's requests from initialize on go to the local
            // servers.
            PropellerSDK.useDebugServers(server.onlineSdkUrl(), server.fuelApiUrl(), server.tournamentApiUrl(), server.challengeApiUrl(),
                                         server.cdnApiUrl(), server.transactionApiUrl(), server.dynamicsApiUrl());
            // setup() runs create, start and resume, so GameActivity.onCreate has passed the
            // activity to the SDK before any call.
            game = Robolectric.buildActivity(GameActivity.class).setup();
            activity = game.get();
            // Declared before initialize, so broadcasts and alarms from the first step on reach
            // the receivers.
            declareReceivers();

            step("initialize, with a Facebook login offered");
            PropellerSDK.initialize("example-game", "example-secret", true, true, true);
            // 2000 ms is 40 slices of 50 ms, each running main-thread work and then letting
            // background requests proceed.
            run(2000);
            PropellerSDK sdk = PropellerSDK.instance();

            step("settings: orientation, language, notification icon and push token");
            sdk.setOrientation("portrait");
            sdk.setLanguageCode("fr");
            sdk.setNotificationIcon(android.R.drawable.star_on);
            PropellerSDK.setNotificationToken("example-push-token");
            run(500);

            step("launch: the Yes/No dialog first; the player says yes, the game logs in");
            sdk.launch(listener);
            // The launch first shows a dialog; the line below clicks its positive button, as the
            // player answering yes.
            run(100);
            ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            run(100);
            // Copied into a HashMap because Map.of gives an immutable map and the SDK gets a
            // mutable one.
            Map<String, Object> login = new HashMap<>(Map.of("provider", "facebook", "id", "2002", "token", "fb-token", "email", "player@example.com"));
            System.out.println("sdkSocialLoginCompleted -> " + sdk.sdkSocialLoginCompleted(login));
            run(1000);

            step("the page sends a match to play");
            // Uri.encode escapes the braces and quotes of paramsJSON so they parse as one query
            // value; respond is an outcome, so this screen finishes and its result goes to the
            // game.
            page("action=respond&tournamentID=0&matchID=match-1&paramsJSON=" + android.net.Uri.encode("{\"round\":\"1\"}"));

            step("submitMatchResult, then a launch shows the result");
            Map<String, Object> result = new HashMap<>(Map.of("tournamentID", "0", "matchID", "match-1", "score", 1200));
            System.out.println("submitMatchResult -> " + sdk.submitMatchResult(result));
            run(500);
            // A second launch starts a new screen: resultpost does not finish it, so the dismiss
            // that follows finds no new intent and reuses the open screen, which it then ends.
            sdk.launch(listener);
            page("action=resultpost");
            page("action=dismiss");

            step("syncChallengeCounts");
            sdk.syncChallengeCounts();
            run(500);

            step("syncTournamentInfo (the tournaments were fetched at the start; this answers from the cache)");
            sdk.syncTournamentInfo();
            run(500);
            // Each alarm's saved intent gives its data, trigger time and "text" extra, as set when
            // the tournament info was synced.
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
                Intent intent = shadowOf(alarm.operation).getSavedIntent();
                System.out.println("  alarm " + intent.getData() + " at " + new java.util.Date(alarm.getTriggerAtMs()) + ": " + intent.getStringExtra("text"));
            }

            step("syncVirtualGoods, then acknowledge them as consumed");
            sdk.syncVirtualGoods();
            run(1500);
            // Uses the transaction id caught from the virtual-goods broadcast during the 1500 ms
            // above.
            System.out.println("acknowledgeVirtualGoods -> " + sdk.acknowledgeVirtualGoods(transactionId, true));
            run(1500);

            step("setUserConditions, syncUserValues");
            sdk.setUserConditions("{\"level\":\"10\"}");
            sdk.syncUserValues();
            run(1000);

            step("notifications: listener, switches, a deep link while running, a notification while closed");
            PropellerSDK.setNotificationListener(new PropellerSDKNotificationListener() {
                @Override
                public void sdkOnNotificationEnabled(Context context, PropellerSDKNotificationType type) {
                    System.out.println("  game <- sdkOnNotificationEnabled " + type);
                }

                @Override
                public void sdkOnNotificationDisabled(Context context, PropellerSDKNotificationType type) {
                    System.out.println("  game <- sdkOnNotificationDisabled " + type);
                }
            });
            // Disabling and then enabling push calls the new listener once for each switch.
            PropellerSDK.disableNotification(PropellerSDKNotificationType.PUSH);
            PropellerSDK.enableNotification(PropellerSDKNotificationType.PUSH);
            run(500);
            // The saved intent of the first scheduled alarm, delivered twice below by hand as the
            // alarm going off.
            Intent alarm = shadowOf(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().get(0).operation).getSavedIntent();
            // Delivered while the game is still among the running processes, the deep-link case.
            new GameNotificationReceiver().onReceive(activity, alarm);
            run(100);
            // An empty process list makes the game look closed to ActivityManager queries, so the
            // next delivery takes the closed-game path.
            shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
            System.out.println("the game is closed; the alarm goes off");
            new GameNotificationReceiver().onReceive(activity, alarm);
            // getAllNotifications lists every notification posted so far, so the second print also
            // repeats the first one.
            printNotification();
            System.out.println("a push message arrives");
            Bundle payload = new Bundle();
            // The push message carries its content as JSON text under the "payload" extra.
            payload.putString("payload", "{\"grantooId\":\"faddface\",\"aps\":{\"alert\":\"Your turn in the Weekend Cup\",\"badge\":1}}");
            // The last intent names GameActivity, as GameNotificationReceiver also passes.
            PropellerSDK.handleGCMNotification(activity, new Intent().putExtras(payload), new Intent(activity, GameActivity.class));
            printNotification();
        } finally {
            server.stop();
        }
    }

    private void printNotification() {
        for (android.app.Notification notification : shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("  notification: " + notification.extras.getString(android.app.Notification.EXTRA_TITLE) + " - "
                               + notification.extras.getString(android.app.Notification.EXTRA_TEXT));
        }
    }

    private static void step(String name) {
        System.out.println();
        System.out.println("== " + name);
    }

    /** Lets the SDK's requests and main-thread work run for the given time. */
    private static void run(long millis) throws InterruptedException {
        // Time passes in 50 ms slices, so a length that is not a multiple of 50 rounds up:
        // run(120) takes 3 slices, 150 ms. Idling the main looper moves Robolectric's clock; the
        // real sleep gives request threads time to answer, and work they post runs in the next
        // slice.
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /**
     * Opens the SDK screen the SDK started, and sends what its page would send; an outcome ends the
     * screen and Android hands its result back to the game.
     */
    private void page(String query) throws InterruptedException {
        // getNextStartedActivity consumes the intent, so it is null when the SDK has started no
        // screen since the last call, and the screen already open is used.
        Intent started = shadowOf(activity).getNextStartedActivity();

        if (started != null) {
            // The game is paused before the screen is built, in the order Android gives when one
            // activity covers another.
            game.pause();
            // The screen is built from the intent the SDK started, so its onCreate reads the SDK's
            // extras and loads the page.
            screen = Robolectric.buildActivity(PropellerSDKActivity.class, started).setup();
            screenIntent = started;
            System.out.println("  SDK screen opens " + shadowOf(webView()).getLastLoadedUrl());
        }

        System.out.println("page sends " + query);
        // The web view client's shouldOverrideUrlLoading is called directly, as if the page loaded
        // the request URL, which reaches the screen's request handler.
        shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), "propellersdk://sdk?" + query);

        // Outcome actions finish the screen; its result code and intent are then given to the
        // game, whose onActivityResult passes them to the SDK, before the game resumes and the
        // screen is destroyed.
        if (screen.get().isFinishing()) {
            screen.pause();
            shadowOf(activity).receiveResult(screenIntent, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
            game.resume();
            screen.stop().destroy();
        }

        run(200);
    }

    private ActivityController<PropellerSDKActivity> screen;
    private Intent screenIntent;

    private WebView webView() {
        // The content frame holds the screen's FrameLayout, whose first child is the web view,
        // added before the loading image.
        return (WebView) ((ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** What the game's manifest declares, and the receiver of the SDK's broadcasts. */
    private void declareReceivers() {
        // The receiver and its action are added to the shadow package manager, as a manifest would
        // declare them, so the SDK's local-notification broadcasts and alarms can find
        // GameNotificationReceiver.
        ComponentName receiver = new ComponentName(activity, GameNotificationReceiver.class);
        shadowOf(activity.getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(activity.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter("com.solvefen.lib.propeller.LOCAL_NOTIFICATION"));
        IntentFilter filter = new IntentFilter();

        for (String action : BROADCASTS) {
            filter.addAction(action);
        }

        // Only broadcasts sent through this same LocalBroadcastManager instance reach this
        // receiver.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                // An intent without extras prints "{}"; otherwise the key count and the extras are
                // printed.
                System.out.println("  game <- broadcast " + intent.getAction() + " " + (extras == null ? "{}" : extras.keySet().size() + " " + extras));

                if (intent.getAction().equals("PropellerSDKVirtualGoodList")) {
                    transactionId = intent.getStringExtra("transactionID");
                }
            }
        }, filter);
    }
}
