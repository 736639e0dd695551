/*
 * Tests what initialize sets up and how argument checks and sync cooldowns behave, reading both
 * the requests the test server received and what PropellerSDKStorage holds. A first start logs the
 * device in, stores the user, fetches the dynamic data, enables all notification types, caches
 * images and syncs tournaments; a later run then sends its init event to the stored analytics URL.
 * Two syncs of challenge counts within the cooldown cost one request, because the second is
 * answered from the cache.
 */
package com.solvefen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import gameserver.GameServer;

import junit.framework.AssertionFailedError;

import org.junit.Test;

public class PropellerSDKStartTest extends SdkTestBase {

    @Test
    public void initializeLogsInStoresTheUserAndFetchesDynamicData() throws Exception {
        initialize();

        GameServer.Request login = requests("/games/example-game/login").get(0);
        Bundle userDetails = PropellerSDKStorage.loadUserDetails(activity);
        // The device id sent to login is the SDK's own UID for this device.
        assertEquals(login.params.get("deviceID"), PropellerSDKUtil.getUID(activity));
        // The stored user id is "harvest-" followed by that device id, and the type is "harvest".
        assertEquals("harvest-" + login.params.get("deviceID"), userDetails.getString(PropellerSDKUserDetail.ID.value()));
        assertEquals("harvest", userDetails.getString(PropellerSDKUserDetail.TYPE.value()));
        assertNotNull(userDetails.getString(PropellerSDKUserDetail.TOKEN.value()));
        assertEquals(server.analyticsApiUrl(), PropellerSDKDynamicData.ANALYTICS_API_URL.value(activity));
        // Dynamic data values are stored and read back typed, here as a long.
        assertEquals(200L, PropellerSDKDynamicData.REQUEST_RETRY_DELAY_SUBMIT_MATCH_RESULT.value(activity));
        // A first start leaves every notification type enabled.
        assertTrue(PropellerSDK.isNotificationEnabled(activity, PropellerSDKNotificationType.ALL));
        // Image caching and the tournament sync run in the background, so both are awaited.
        await(() -> PropellerSDKStorage.loadCachedImageData(activity).size() == 2);
        await(() -> !requests("/tournaments/presence").isEmpty());

        // The next run sends its init event to the analytics URL the dynamic data gave.
        nextRun();
        PropellerSDK.initialize(GAME_ID, GAME_SECRET);
        await(() -> requests("/analytics").toString().contains("\"appRunType\":\"init\""));
    }

    @Test
    public void badArgumentsFailTheirAsserts() {
        // Empty ids and secrets, and a null activity, fail with JUnit assertion errors.
        assertThrows(AssertionFailedError.class, () -> PropellerSDK.initialize("", GAME_SECRET));
        assertThrows(AssertionFailedError.class, () -> PropellerSDK.initialize(GAME_ID, ""));
        assertThrows(AssertionFailedError.class, () -> PropellerSDK.onCreate(null));
        // No argument failure reaches the server: no login request was made.
        assertTrue(requests("/login").isEmpty());
    }

    @Test
    public void syncsWithinTheirCooldownAnswerFromTheCache() {
        // Challenge counts are synced for a socially logged-in user.
        logInSocially("2002");
        PropellerSDK.instance().syncChallengeCounts();
        await(() -> broadcasts("PropellerSDKChallengeCountChanged").size() == 1);
        // This second sync falls within the first one's cooldown.
        PropellerSDK.instance().syncChallengeCounts();
        await(() -> broadcasts("PropellerSDKChallengeCountChanged").size() == 2);

        // One request served both syncs, and the cached broadcast repeats the count of 5.
        assertEquals(1, requests("/groups/count/").size());
        assertEquals(5, broadcasts("PropellerSDKChallengeCountChanged").get(1).getIntExtra("count", -1));
        // The tournament sync within its cooldown also answers from the cache, without a second
        // presence request.
        assertEquals("0", syncTournaments().getStringExtra("id"));
        assertEquals(1, requests("/tournaments/presence").size());
    }
}
