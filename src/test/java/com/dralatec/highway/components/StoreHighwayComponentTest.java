/*
 * Tests the store component of the highway against the fake server: store events reach it as named
 * events with the item, the balances and, when the server declares a need, the economy model sent
 * once as hw_meta and conversion stats on one purchase. Events wait until the needed model is
 * sent, and the store's initialization lets them go. Both tests read the events back by name
 * through the named helper.
 */
package com.dralatec.highway.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dralatec.BusProvider;
import com.dralatec.Host;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.GrowHighway;
import com.dralatec.highway.bridge.HighwaySentMetaEvent;
import com.dralatec.store.DralatecStore;
import com.dralatec.store.StoreInventory;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.events.GoodEquippedEvent;
import com.dralatec.store.events.MarketPurchaseEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreHighwayComponentTest {

    /**
     * One currency and one equippable good with market data; the purchase checks read its product
     * id and price in micros.
     */
    static final String MODEL = "{\"currencies\":[{\"itemId\":\"coins\"}],\"goods\":[{\"itemId\":\"sword\",\"equippable\":true,"
            + "\"market\":{\"productId\":\"p.sword\",\"price\":0.99,\"marketPriceMicros\":990000,\"marketCurrencyCode\":\"USD\"}}]}";

    @Rule
    public final Host host = new Host();

    @Test
    public void storeEventsReachTheServerWithBalancesAndTheModelOnce() throws Exception {
        KeyValueStorage.setValue("meta.storeinfo", MODEL);
        // The server declares that it needs the economy model and the purchase conversion state.
        host.server.setNeededMeta("economyModel", "conversion.purchase.state");
        host.startHighway();
        // Waits for the meta step before any event is sent, so the early event meets the hold.
        Host.await(() -> !host.posted(HighwaySentMetaEvent.class).isEmpty());

        // events wait until the needed model is sent, which the store's initialization allows
        GrowHighway.getInstance().sendEvent("early", new JSONObject());
        Host.flushEvents();
        // Nothing is delivered while the model is still owed.
        assertTrue(host.server.getEvents().isEmpty());

        DralatecStore.getInstance().initialize();
        StoreInventory.giveVirtualItem("coins", 5);
        // Two purchases of the same good; exactly one of them must carry conversion stats.
        BusProvider.getInstance().post(new GoodEquippedEvent("sword"));
        BusProvider.getInstance().post(new MarketPurchaseEvent(StoreInfo.getGoods().get(0)));
        BusProvider.getInstance().post(new MarketPurchaseEvent(StoreInfo.getGoods().get(0)));
        // An empty cache means every event so far was delivered.
        Host.await(() -> KeyValueStorage.getCountForNonEncryptedQuery("dralatec.highway.events.*") == 0);

        List<JSONObject> meta = named("hw_meta");
        // The model goes out once, and unchanged, as a fresh parse of MODEL shows.
        assertEquals(1, meta.size());
        assertEquals(new JSONObject(MODEL).toString(), meta.get(0).getJSONObject("extra").getJSONObject("economyModel").toString());
        assertEquals(1, named("early").size());
        assertEquals(1, named("st_init").size());
        JSONObject init = named("st_init").get(0).getJSONObject("extra");
        // st_init is taken at initialization, before the 5 coins are given, so the balance is 0
        // and the sword is not equipped.
        assertEquals(0, init.getJSONObject("coins").getInt("balance"));
        assertFalse(init.getJSONObject("sword").getBoolean("equipped"));

        JSONObject balanceChanged = named("st_c_balance_changed").get(0);
        assertEquals("coins", balanceChanged.getJSONObject("extra").getString("itemId"));
        assertEquals(5, balanceChanged.getJSONObject("extra").getInt("balance"));
        // From 0 to 5: the event carries the new balance, the amount added and all balances.
        assertEquals(5, balanceChanged.getJSONObject("extra").getInt("amountAdded"));
        assertEquals(5, balanceChanged.getJSONObject("balances").getJSONObject("coins").getInt("balance"));
        assertEquals("sword", named("st_g_equipped").get(0).getJSONObject("extra").getString("itemId"));

        JSONObject purchase = named("st_market_purchase").get(0).getJSONObject("extra");
        JSONObject secondPurchase = named("st_market_purchase").get(1).getJSONObject("extra");
        // The XOR checks that exactly one purchase carries the stats without relying on which one.
        assertTrue(purchase.has("conversionStats") ^ secondPurchase.has("conversionStats"));
        JSONObject withStats = purchase.has("conversionStats") ? purchase : secondPurchase;
        assertEquals("p.sword", withStats.getString("productId"));
        assertEquals(990000, withStats.getLong("marketPriceMicros"));
        // The stats' balances already include the 5 coins given before the purchases.
        assertEquals(5, withStats.getJSONObject("conversionStats").getJSONObject("balances").getJSONObject("coins").getInt("balance"));
    }

    @Test
    public void withoutNeedsNoModelIsSentAndNoPurchaseCarriesStats() throws Exception {
        KeyValueStorage.setValue("meta.storeinfo", MODEL);
        host.startHighway();
        Host.await(() -> !host.posted(HighwaySentMetaEvent.class).isEmpty());

        DralatecStore.getInstance().initialize();
        BusProvider.getInstance().post(new MarketPurchaseEvent(StoreInfo.getGoods().get(0)));
        Host.await(() -> named("st_market_purchase").size() == 1);
        assertFalse(named("st_market_purchase").get(0).getJSONObject("extra").has("conversionStats"));
        assertTrue(named("hw_meta").isEmpty());
    }

    /**
     * Keeps the server's order among the events with this name.
     */
    private List<JSONObject> named(String name) {
        List<JSONObject> events = new ArrayList<JSONObject>();
        for (JSONObject event : host.server.getEvents()) {
            if (name.equals(event.optString("name"))) {
                events.add(event);
            }
        }
        return events;
    }

}
