/*
 * Tests the SDK's virtual-goods sync against the test game server. Each case logs a player in
 * socially, syncs, then acknowledges, fails or cuts off the open transaction. It then checks three
 * things: the socket events the server recorded (connect, query, consume, end), the list and
 * rollback broadcasts, and whether the transaction server is still marked active.
 */
package com.solvefen.lib.propeller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import io.socket.SocketIOException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PropellerSDKVirtualGoodsTest extends SdkTestBase {

    /**
     * Returns the transaction id carried by the first list broadcast, which a later
     * acknowledgement must quote.
     */
    private String syncGoods() {
        logInSocially("2002");
        assertTrue(PropellerSDK.instance().syncVirtualGoods());
        await(() -> !broadcasts("PropellerSDKVirtualGoodList").isEmpty());
        return broadcasts("PropellerSDKVirtualGoodList").get(0).getStringExtra("transactionID");
    }

    /**
     * Collects the path of every request with method "SIO", in the order the server recorded them;
     * requests("") keeps all requests, since every path ends with "".
     */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        requests("").stream().filter(request -> request.method.equals("SIO")).forEach(request -> events.add(request.path));
        return events;
    }

    @Test
    public void goodsAreListedThenConsumed() {
        String transactionId = syncGoods();

        Intent list = broadcasts("PropellerSDKVirtualGoodList").get(0);
        // The double cast through List<?> lets the parcelables be read as Bundles without a
        // compile error.
        @SuppressWarnings("unchecked")
        List<Bundle> goods = (List<Bundle>) (List<?>) list.getParcelableArrayListExtra("virtualGoods");
        assertEquals(2, goods.size());
        assertEquals("coins-100", goods.get(0).getString("goodsId"));
        // An id other than the one just broadcast is refused with false.
        assertFalse("only the open transaction", PropellerSDK.instance().acknowledgeVirtualGoods("other", true));
        assertTrue(PropellerSDK.instance().acknowledgeVirtualGoods(transactionId, true));

        // Waiting for both the end event and an inactive server means the second sync below starts
        // on a closed session.
        await(() -> events().contains("end") && !FuelTransactionAPI.instance().vgServerActive());
        assertEquals(List.of("connect", "query", "consume", "end"), events());
        assertTrue(broadcasts("PropellerSDKVirtualGoodRollback").isEmpty());

        PropellerSDK.instance().syncVirtualGoods();
        await(() -> broadcasts("PropellerSDKVirtualGoodList").size() == 2);
        assertTrue("an empty list ends the session", broadcasts("PropellerSDKVirtualGoodList").get(1).getParcelableArrayListExtra("virtualGoods").isEmpty());
        // Seven events are the four of the first session plus three of the second, so subList(4,
        // 7) holds only the second session's.
        await(() -> events().size() == 7);
        assertEquals(List.of("connect", "query", "end"), events().subList(4, 7));
    }

    @Test
    public void goodsNotConsumedEndTheSession() {
        String transactionId = syncGoods();
        // Acknowledging with false sends no consume event; the session goes straight to end.
        assertTrue(PropellerSDK.instance().acknowledgeVirtualGoods(transactionId, false));
        await(() -> !FuelTransactionAPI.instance().vgServerActive());
        assertEquals(List.of("connect", "query", "end"), events());
    }

    @Test
    public void aFailedConsumeRollsTheTransactionBack() {
        String transactionId = syncGoods();
        // Fails the next consume once, so the acknowledgement below gets a failure and the open
        // transaction is rolled back under its own id.
        server.failRequests("consume", 1);
        PropellerSDK.instance().acknowledgeVirtualGoods(transactionId, true);

        await(() -> !broadcasts("PropellerSDKVirtualGoodRollback").isEmpty());
        assertEquals(transactionId, broadcasts("PropellerSDKVirtualGoodRollback").get(0).getStringExtra("transactionID"));
        await(() -> events().contains("end"));
    }

    @Test
    public void aConnectionErrorWhileATransactionIsOpenRollsItBack() {
        String transactionId = syncGoods();
        // What the socket reports when the connection fails.
        FuelTransactionAPI.instance().onError(new SocketIOException("connection lost"));

        await(() -> !broadcasts("PropellerSDKVirtualGoodRollback").isEmpty());
        assertEquals(transactionId, broadcasts("PropellerSDKVirtualGoodRollback").get(0).getStringExtra("transactionID"));
        assertFalse(FuelTransactionAPI.instance().vgServerActive());
    }

    @Test
    public void aRefusedConnectionEndsTheSyncWithoutAList() {
        logInSocially("2002");
        // With expired tokens the connect is still sent but refused, so neither a list nor a
        // rollback is broadcast.
        server.expireTokens();
        PropellerSDK.instance().syncVirtualGoods();

        await(() -> events().contains("connect") && !FuelTransactionAPI.instance().vgServerActive());
        assertTrue(broadcasts("PropellerSDKVirtualGoodList").isEmpty());
        assertTrue("no transaction to roll back", broadcasts("PropellerSDKVirtualGoodRollback").isEmpty());
    }
}
