/*
 * Tests how the SDK turns local alarms and push messages into posted notifications, broadcasts or
 * deep links in an open SDK screen, depending on whether the game is running. gameNotRunning
 * clears the shadow process list so that the SDK sees no running game, and posted() reads what the
 * notification manager holds. Local alarms come from a tournament sync, through the alarm helpers
 * shared with PropellerSDKSyncTest. Further tests check the per-type enable switches with their
 * listener and alarms, and how the orientation, language, icon and push token settings reach the
 * launch and the server.
 */
package com.solvefen.lib.propeller;

import static com.solvefen.lib.propeller.PropellerSDKSyncTest.alarm;
import static com.solvefen.lib.propeller.PropellerSDKSyncTest.alarmManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.solvefen.example.GameActivity;
import com.solvefen.example.GameNotificationReceiver;

import gameserver.GameServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PropellerSDKNotificationTest extends SdkTestBase {

    /**
     * Collects the enable and disable callbacks as "on TYPE" or "off TYPE", in the order they
     * arrive.
     */
    private final List<String> notificationCalls = new ArrayList<>();

    /**
     * With no processes listed, the handlers treat the game as not running and post a notification
     * instead of broadcasting.
     */
    private void gameNotRunning() {
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setProcesses(Collections.emptyList());
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Syncing tournaments schedules the end alarm for tournament 0; its saved intent is what a
     * fired alarm would deliver.
     */
    private Intent tournamentAlarm() {
        syncTournaments();
        return alarm("tournamentEnd.0");
    }

    /**
     * Carries the push payload and the optional customData as string extras, as a received push
     * message would.
     */
    private static Intent gcmMessage(String payload, String customData) {
        return new Intent().putExtra("payload", payload).putExtra("customData", customData);
    }

    @Test
    public void aLocalNotificationIsPostedWhenTheGameIsNotRunning() {
        initialize();
        // A drawable resource id is accepted as the icon and appears as the notification's small
        // icon below.
        assertTrue(PropellerSDK.instance().setNotificationIcon(android.R.drawable.star_on));
        Intent alarm = tournamentAlarm();
        gameNotRunning();

        new GameNotificationReceiver().onReceive(activity, alarm);

        Notification notification = posted().get(0);
        assertEquals("Propeller SDK", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The Weekend Cup is over. See how you ranked!", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(android.R.drawable.star_on, notification.getSmallIcon().getResId());
        // Tapping the notification opens GameActivity with the deep link bundle, whose type names
        // the alarm's event.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(GameActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("tournamentEnd", opened.getBundleExtra("deepLink").getString("type"));

        Intent wrongId = new Intent(alarm).putExtra("grantooId", "0");
        // An alarm for another user id is refused: false, and nothing is posted.
        assertFalse(PropellerSDK.handleLocalNotification(activity, wrongId, new Intent(activity, GameActivity.class)));
        PropellerSDK.disableNotification(PropellerSDKNotificationType.LOCAL);
        // With local notifications off, the alarm is still reported as handled (true), but the
        // count below shows that nothing new was posted.
        assertTrue("type off", PropellerSDK.handleLocalNotification(activity, alarm, new Intent(activity, GameActivity.class)));
        assertEquals(1, posted().size());
    }

    @Test
    public void aPushNotificationIsPostedWithItsCustomData() {
        initialize();
        gameNotRunning();
        String payload = "{\"grantooId\":\"faddface\",\"aps\":{\"alert\":\"Your turn\",\"badge\":3}}";

        // Malformed customData or a malformed payload each make the call return false without
        // posting; a null customData is accepted.
        assertFalse("bad custom data", PropellerSDK.handleGCMNotification(activity, gcmMessage(payload, "{title"), new Intent(activity, GameActivity.class)));
        assertFalse("bad payload", PropellerSDK.handleGCMNotification(activity, gcmMessage("{", null), new Intent(activity, GameActivity.class)));
        assertTrue(posted().isEmpty());
        assertTrue(PropellerSDK.handleGCMNotification(activity, gcmMessage(payload, "{\"title\":\"Duel\"}"), new Intent(activity, GameActivity.class)));

        Notification notification = posted().get(0);
        assertEquals("Duel", notification.extras.getString(Notification.EXTRA_TITLE));
        // The ticker comes from aps.alert, the number from aps.badge, and the title from
        // customData.
        assertEquals("Your turn", notification.tickerText.toString());
        assertEquals(3, notification.number);

        PropellerSDK.disableNotification(PropellerSDKNotificationType.PUSH);
        // As with local alarms, a disabled push type returns true but posts nothing.
        assertTrue("type off", PropellerSDK.handleGCMNotification(activity, gcmMessage(payload, null), new Intent(activity, GameActivity.class)));
        assertEquals(1, posted().size());
    }

    @Test
    public void whileTheGameRunsTheDeepLinkIsBroadcastThenCarriedByTheNextLaunch() {
        initialize();
        Intent alarm = tournamentAlarm();

        // The game is running here, so the alarm becomes an implicit-launch broadcast with state
        // "running" rather than a notification.
        assertTrue(PropellerSDK.handleLocalNotification(activity, alarm, new Intent(activity, GameActivity.class)));
        await(() -> !broadcasts("PropellerSDKImplicitLaunch").isEmpty());
        assertEquals("running", broadcasts("PropellerSDKImplicitLaunch").get(0).getStringExtra("applicationState"));
        assertTrue(posted().isEmpty());

        PropellerSDK.instance().launch(listener);
        WebView page = openSdkScreen();
        Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
        // The deep link is kept and carried as query parameters by the next launch.
        assertEquals("tournamentEnd", url.getQueryParameter("type"));

        PropellerSDK.handleLocalNotification(activity, alarm, new Intent(activity, GameActivity.class));
        // While the screen is open, a new alarm reaches the page as a deepLink(...) JavaScript
        // call.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().startsWith("deepLink({"));
    }

    @Test
    public void handleNotificationQueuesTheStateForTheNextResume() {
        initialize();
        Bundle data = new Bundle();
        data.putString("grantooId", "faddface");
        data.putBundle("deepLink", new Bundle());

        // A bundle without a user id and deep link is refused.
        assertFalse(PropellerSDK.handleNotification(activity, new Bundle(), true));
        assertTrue(PropellerSDK.handleNotification(activity, data, true));
        // Handling only queues the state; the broadcast waits for the next resume and then reports
        // "starting".
        assertTrue(broadcasts("PropellerSDKImplicitLaunch").isEmpty());
        game.pause().resume();
        await(() -> !broadcasts("PropellerSDKImplicitLaunch").isEmpty());
        assertEquals("starting", broadcasts("PropellerSDKImplicitLaunch").get(0).getStringExtra("applicationState"));
    }

    @Test
    public void notificationSwitchesCallTheListenerAndManageTheAlarms() {
        initialize();
        PropellerSDK.setNotificationListener(new PropellerSDKNotificationListener() {
            @Override
            public void sdkOnNotificationEnabled(Context context, PropellerSDKNotificationType type) {
                notificationCalls.add("on " + type);
            }

            @Override
            public void sdkOnNotificationDisabled(Context context, PropellerSDKNotificationType type) {
                notificationCalls.add("off " + type);
            }
        });
        tournamentAlarm();

        PropellerSDK.disableNotification(PropellerSDKNotificationType.LOCAL);
        // Disabling local notifications cancels the scheduled tournament alarms.
        assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
        assertFalse(PropellerSDK.isNotificationEnabled(activity, PropellerSDKNotificationType.LOCAL));
        assertTrue(PropellerSDK.isNotificationEnabled(activity, PropellerSDKNotificationType.PUSH));

        int syncs = requests("/tournaments/presence").size();
        // Push was never off, so enabling ALL calls the listener for LOCAL only. It also runs one
        // more tournament sync, which schedules the alarms again.
        PropellerSDK.enableNotification(PropellerSDKNotificationType.ALL);
        await(() -> requests("/tournaments/presence").size() == syncs + 1 && !shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
        assertEquals(List.of("off LOCAL", "on LOCAL"), notificationCalls);
    }

    @Test
    public void settingsShapeTheLaunchAndAPushTokenIsPosted() {
        initialize();
        PropellerSDK sdk = PropellerSDK.instance();
        sdk.setOrientation("landscape");
        sdk.setLanguageCode("FR-ca");
        // An unusable code such as "x" leaves the previous language in place: the launch below
        // still uses "fr", which comes from "FR-ca".
        sdk.setLanguageCode("x");
        // An icon is also accepted by resource name; a name that does not resolve returns false.
        assertFalse(sdk.setNotificationIcon("no_such_icon"));
        PropellerSDK.setNotificationToken("push-token-1");

        String devices = "/users/" + PropellerSDKStorage.loadUserDetails(activity).getString("id") + "/devices";
        // Setting a token posts it to the user's devices endpoint; the post happens on another
        // thread, hence the await.
        await(() -> !requests(devices).isEmpty());
        GameServer.Request posted = requests(devices).get(0);
        assertEquals("push-token-1", posted.params.get("push_token"));

        sdk.launch(listener);
        Intent screen = shadowOf(activity).peekNextStartedActivity();
        // The orientation reaches the screen as a package-prefixed extra of the launch intent.
        assertEquals("landscape", screen.getStringExtra(activity.getPackageName() + ".intent_extra_psdk_launch_orientation"));
        Uri url = Uri.parse(shadowOf(openSdkScreen()).getLastLoadedUrl());
        assertEquals("fr", url.getQueryParameter("lang"));
        assertEquals("push-token-1", url.getQueryParameter("notificationToken"));
        // The language setting also switches the SDK's own localized strings.
        assertEquals("Oui", LocalizedString.sharedInstance().localString(LocalizedStringEnum.LSE_Yes));

        PropellerSDK.disableNotification(PropellerSDKNotificationType.PUSH);
        await(() -> requests(devices).size() == 2);
        // Disabling push posts the device again, this time without a push token.
        assertNull(requests(devices).get(1).params.get("push_token"));
    }
}
