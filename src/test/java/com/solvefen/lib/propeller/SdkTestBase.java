package com.solvefen.lib.propeller;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.solvefen.example.GameActivity;
import com.solvefen.example.GameNotificationReceiver;

import gameserver.GameServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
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
    static final String[] BROADCASTS = { "PropellerSDKChallengeCountChanged", "PropellerSDKTournamentInfo", "PropellerSDKVirtualGoodList",
        "PropellerSDKVirtualGoodRollback", "PropellerSDKImplicitLaunch", "PropellerSDKUserValues" };

    GameServer server;
    ActivityController<GameActivity> game;
    GameActivity activity;
    final List<Intent> broadcasts = new ArrayList<>();
    final RecordingListener listener = new RecordingListener();

    @Before
    public void startGame() throws Exception {
        resetStatics();
        server = GameServer.start();
        PropellerSDK.useDebugServers(server.onlineSdkUrl(), server.fuelApiUrl(), server.tournamentApiUrl(), server.challengeApiUrl(),
                                     server.cdnApiUrl(), server.transactionApiUrl(), server.dynamicsApiUrl());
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

    /**
     * The SDK keeps its state in statics, which outlive a test in Robolectric's sandbox.
     */
    private static void resetStatics() throws Exception {
        for (Class<?> type : new Class<?>[] { PropellerSDK.class, FuelAPI.class, FuelTransactionAPI.class, PropellerSDKAnalytics.class,
                                              PropellerSDKStorage.class, PropellerSDKUtil.class, LocalizedString.class }) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, field.getType() == boolean.class ? false : field.getType() == int.class ? 0 : null);
                }
            }
        }

        for (PropellerSDKDynamicData data : PropellerSDKDynamicData.values()) {
            PropellerSDKCooldownManager.instance().clear(data.key());
        }
    }

    /**
     * Runs the main looper until the condition holds.
     */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;

        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();

            if (System.currentTimeMillis() > end) {
                fail("Timed out");
            }

            try {
                Thread.sleep(10);
            } catch (InterruptedException exception) {
                throw new AssertionError(exception);
            }
        }
    }

    /**
     * Initializes the SDK and waits for the user's login and the first dynamic data.
     */
    void initialize() {
        PropellerSDK.initialize(GAME_ID, GAME_SECRET);
        await(() -> PropellerSDKUtil.hasUser(activity) && PropellerSDKStorage.loadDynamicData(activity) != null);
    }

    List<GameServer.Request> requests(String pathEnd) {
        List<GameServer.Request> found = new ArrayList<>();

        for (GameServer.Request request : server.requests()) {
            if (request.path.endsWith(pathEnd)) {
                found.add(request);
            }
        }

        return found;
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

    static final class RecordingListener extends PropellerSDKListener {
        final List<String> calls = new ArrayList<>();
        Map<String, Object> data;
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
