/*
 * Base for the SDK's Robolectric tests. Before each test it resets the SDK's statics and starts a
 * fresh GameServer, then points the SDK at that server's URLs. It then sets up a GameActivity and
 * records the SDK's local broadcasts into one list. Helpers drive the main looper until a
 * condition holds and initialize the SDK or log a player in. Others open the SDK screen and feed
 * its result back to the game, or filter what the server and the receiver recorded. The server is
 * stopped after each test.
 */
package com.solvefen.lib.propeller;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.support.v4.content.LocalBroadcastManager;

import com.solvefen.example.GameActivity;
import com.solvefen.example.GameNotificationReceiver;

import gameserver.GameServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A game on Robolectric, its activity joined to the SDK, against the stand-in game servers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    static final String GAME_ID = "example-game";
    static final String GAME_SECRET = "example-secret";
    /**
     * Only these actions are recorded; a broadcast with any other action never reaches the
     * broadcasts list.
     */
    static final String[] BROADCASTS = { "PropellerSDKChallengeCountChanged", "PropellerSDKTournamentInfo", "PropellerSDKVirtualGoodList",
        "PropellerSDKVirtualGoodRollback", "PropellerSDKImplicitLaunch", "PropellerSDKUserValues" };

    GameServer server;
    ActivityController<GameActivity> game;
    GameActivity activity;
    /**
     * Every recorded broadcast in arrival order; broadcasts(action) filters it.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    final RecordingListener listener = new RecordingListener();
    /**
     * Set by openSdkScreen; pageSends uses both, so a screen must have been opened first.
     */
    ActivityController<PropellerSDKActivity> screen;
    Intent screenIntent;

    @Before
    public void startGame() throws Exception {
        // Statics go first, so that the activity built below starts the SDK from a clean state.
        resetStatics();
        server = GameServer.start();
        // The server must already be running here, because its URLs are read from it.
        useServers();
        game = Robolectric.buildActivity(GameActivity.class).setup();
        activity = game.get();
        // What the game's manifest declares.
        ComponentName receiver = new ComponentName(activity, GameNotificationReceiver.class);
        shadowOf(activity.getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(activity.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter(PropellerSDKUtil.ACTION_LOCAL_NOTIFICATION));

        IntentFilter filter = new IntentFilter();

        for (String action : BROADCASTS) {
            filter.addAction(action);
        }

        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void useServers() {
        PropellerSDK.useDebugServers(server.onlineSdkUrl(), server.fuelApiUrl(), server.tournamentApiUrl(), server.challengeApiUrl(),
                                     server.cdnApiUrl(), server.transactionApiUrl(), server.dynamicsApiUrl());
    }

    /**
     * The game's next run: a new process that finds what the last one stored.
     */
    void nextRun() throws Exception {
        resetStatics();
        useServers();
        PropellerSDK.onCreate(activity);
    }

    /**
     * The SDK keeps its state in statics, which outlive a test in Robolectric's sandbox.
     */
    private static void resetStatics() throws Exception {
        for (Class<?> type : new Class<?>[] { PropellerSDK.class, FuelAPI.class, FuelTransactionAPI.class, PropellerSDKAnalytics.class,
                                              PropellerSDKStorage.class, PropellerSDKUtil.class, LocalizedString.class }) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    // Each non-final static becomes false, 0 or null. A static of another
                    // primitive type, such as long, would make set throw, since null can't go into
                    // a primitive. Final statics are left as they are.
                    field.set(null, field.getType() == boolean.class ? false : field.getType() == int.class ? 0 : null);
                }
            }
        }

        // Cooldowns for every dynamic data key are cleared too, since the cooldown manager is
        // reached through instance() and is not reset above.
        for (PropellerSDKDynamicData data : PropellerSDKDynamicData.values()) {
            PropellerSDKCooldownManager.instance().clear(data.key());
        }
    }

    /**
     * Runs the main looper, its clock following the real one, until the condition holds.
     */
    static void await(BooleanSupplier condition) {
        // The limit is ten seconds of real time, however far the looper's clock has been advanced.
        long end = System.currentTimeMillis() + 10000;

        // A condition that already holds returns at once, without running the looper.
        while (!condition.getAsBoolean()) {
            // Each pass advances the looper 10 ms and then sleeps 10 ms. The simulated clock thus
            // follows real time, and the server's threads get time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));

            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException exception) {
                // An interruption fails the test as an AssertionError rather than being swallowed.
                throw new AssertionError(exception);
            }
        }
    }

    /**
     * Runs the main looper as await does for the given time, to see that nothing more happens.
     */
    static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Passes wait out the time on the same looper loop; a span above 10000 ms fails with the
        // timeout. For example, runFor(500) makes about 50 passes.
        await(() -> System.currentTimeMillis() >= end);
    }

    /**
     * Initializes the SDK and waits for the user's login, the first dynamic data and tournaments.
     */
    void initialize() {
        PropellerSDK.initialize(GAME_ID, GAME_SECRET);
        // Returns only once a user, dynamic data and tournament info are all stored.
        await(() -> PropellerSDKUtil.hasUser(activity) && PropellerSDKStorage.loadDynamicData(activity) != null
                    && PropellerSDKStorage.loadTournamentInfoData(activity) != null);
    }

    /**
     * Initializes the SDK for a game with a social login, and logs the player in with it.
     */
    void logInSocially(String id) {
        PropellerSDK.initialize(GAME_ID, GAME_SECRET, true, true, true);
        // Unlike initialize, this doesn't wait for dynamic data.
        await(() -> PropellerSDKUtil.hasUser(activity) && PropellerSDKStorage.loadTournamentInfoData(activity) != null);
        // Copied into a HashMap because Map.of gives an immutable map.
        Map<String, Object> login = new HashMap<>(Map.of("provider", "facebook", "id", id, "token", "fb-token", "email", "player@example.com"));
        assertTrue(PropellerSDK.instance().sdkSocialLoginCompleted(login));
        // The stored id is the provider joined to the id, so "2002" gives "facebook-2002".
        await(() -> ("facebook-" + id).equals(userId()));
    }

    String userId() {
        Bundle userDetails = PropellerSDKStorage.loadUserDetails(activity);
        // Null when no user details are stored.
        return userDetails == null ? null : userDetails.getString(PropellerSDKUserDetail.ID.value());
    }

    static boolean isEmpty(Bundle bundle) {
        return bundle == null || bundle.isEmpty();
    }

    /**
     * Opens the SDK screen that the game asked Android for, as Android would, and returns its page.
     */
    WebView openSdkScreen() {
        // Takes the intent the game started, removing it from the shadow's queue of started
        // activities. The game is paused as Android pauses an activity another one covers.
        screenIntent = shadowOf(activity).getNextStartedActivity();
        game.pause();
        screen = Robolectric.buildActivity(PropellerSDKActivity.class, screenIntent).setup();
        // The page is looked for as the first child of the first view in the screen's content;
        // another layout would give a ClassCastException here.
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) layout.getChildAt(0);
    }

    /**
     * Sends what the page sends; when that ends the screen, its result goes back to the game.
     */
    void pageSends(WebView page, String query) {
        // The URL is built as the page's own scheme, then "://sdk?" and the query, and is handed
        // to the page's client as a page load would be.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, PropellerSDKActivity.PAGE_REQUEST_SCHEME + "://sdk?" + query);

        if (screen.get().isFinishing()) {
            screen.pause();
            // Follows Android's order: the screen pauses, the game gets the result in
            // onActivityResult and resumes, and only then is the screen stopped and destroyed.
            shadowOf(activity).receiveResult(screenIntent, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
            game.resume();
            screen.stop().destroy();
        }
    }

    List<GameServer.Request> requests(String pathEnd) {
        List<GameServer.Request> found = new ArrayList<>();

        for (GameServer.Request request : server.requests()) {
            // A suffix match, so "" keeps every request, in the order the server lists them.
            if (request.path.endsWith(pathEnd)) {
                found.add(request);
            }
        }

        return found;
    }

    /**
     * Syncs the tournaments and returns the broadcast that answers.
     */
    Intent syncTournaments() {
        // The count before the sync picks out the new broadcast: with one earlier broadcast, it
        // waits for two and returns index 1.
        int before = broadcasts("PropellerSDKTournamentInfo").size();
        PropellerSDK.instance().syncTournamentInfo();
        await(() -> broadcasts("PropellerSDKTournamentInfo").size() > before);
        return broadcasts("PropellerSDKTournamentInfo").get(before);
    }

    List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();

        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                found.add(intent);
            }
        }

        return found;
    }

    /**
     * Records each callback as a string in calls and keeps the last map it was given in data.
     */
    static final class RecordingListener extends PropellerSDKListener {
        final List<String> calls = new ArrayList<>();
        Map<String, Object> data;
        /**
         * Returned from sdkSocialLogin; true unless a test sets it false.
         */
        boolean socialLoginStarted = true;

        @Override
        public void sdkCompletedWithExit() {
            calls.add("exit");
        }

        @Override
        public void sdkCompletedWithMatch(Map<String, Object> match) {
            calls.add("match");
            data = match;
        }

        @Override
        public void sdkFailed(String message, Map<String, Object> result) {
            calls.add("failed: " + message);
            data = result;
        }

        @Override
        public boolean sdkSocialLogin(boolean allowCache) {
            calls.add("login " + allowCache);
            return socialLoginStarted;
        }

        @Override
        public boolean sdkSocialInvite(Map<String, Object> inviteDetail) {
            calls.add("invite");
            data = inviteDetail;
            return true;
        }

        @Override
        public boolean sdkSocialShare(Map<String, Object> shareDetail) {
            calls.add("share");
            data = shareDetail;
            return true;
        }
    }
}
