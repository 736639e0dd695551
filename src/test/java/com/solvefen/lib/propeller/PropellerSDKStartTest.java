package com.solvefen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import gameserver.GameServer;

import org.junit.Test;

public class PropellerSDKStartTest extends SdkTestBase {

    @Test
    public void p1InitializeLogsInStoresTheUserAndFetchesDynamicData() {
        initialize();

        GameServer.Request login = requests("/games/example-game/login").get(0);
        Bundle userDetails = PropellerSDKStorage.loadUserDetails(activity);
        assertEquals(login.params.get("deviceID"), PropellerSDKUtil.getUID(activity));
        assertEquals("harvest-" + login.params.get("deviceID"), userDetails.getString(PropellerSDKUserDetail.ID.value()));
        assertEquals("harvest", userDetails.getString(PropellerSDKUserDetail.TYPE.value()));
        assertNotNull(userDetails.getString(PropellerSDKUserDetail.TOKEN.value()));
        assertEquals(server.analyticsApiUrl(), PropellerSDKDynamicData.ANALYTICS_API_URL.value(activity));
        assertEquals(200L, PropellerSDKDynamicData.REQUEST_RETRY_DELAY_SUBMIT_MATCH_RESULT.value(activity));
        assertTrue(PropellerSDK.isNotificationEnabled(activity, PropellerSDKNotificationType.ALL));
        await(() -> PropellerSDKStorage.loadCachedImageData(activity).size() == 2);
        await(() -> !requests("/tournaments/presence").isEmpty());
    }
}
