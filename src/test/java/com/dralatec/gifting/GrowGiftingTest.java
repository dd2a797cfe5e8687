/*
 * Tests gifting against the fake server held by the Host rule. Sending a gift debits the sender
 * and stores the gift on the server, and a login retrieves the gifts addressed to that profile,
 * deletes them from the server and hands out their items. Sends are refused before the store and
 * profile are initialized, without a social uid, for too small a balance, an unknown item or
 * provider, and after a 403. setUp seeds the store model and starts sync and gifting before the
 * highway, so every test begins from the same empty state.
 */
package com.dralatec.gifting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dralatec.Host;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.gifting.events.GiftHandOutSuccessEvent;
import com.dralatec.gifting.events.GiftSendFailedEvent;
import com.dralatec.gifting.events.GiftSendFinishedEvent;
import com.dralatec.gifting.events.GiftSendStartedEvent;
import com.dralatec.gifting.events.GiftsRetrieveFinishedEvent;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.store.DralatecStore;
import com.dralatec.store.StoreInventory;
import com.dralatec.sync.GrowSync;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GrowGiftingTest {

    /**
     * Provider as its int code, the form that sendGift takes and that the server's gift JSON holds
     * under toProvider.
     */
    private static final int FACEBOOK = IProvider.Provider.FACEBOOK.getValue();

    @Rule
    public final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        // One currency, "coins", and no goods, so "gems" in the refusal test is an item the store
        // does not know.
        KeyValueStorage.setValue("meta.storeinfo", "{\"currencies\": [{\"itemId\": \"coins\"}], \"goods\": []}");
        // state sync off, so gifts are retrieved on a uid change
        GrowSync.getInstance().initialize(false, false);
        GrowGifting.getInstance().initialize();
        host.startHighway();
    }

    /** Store and profile up, then a login as "me" on Facebook; waits for the retrieval it starts. */
    private void startAndLogin() throws Exception {
        DralatecStore.getInstance().initialize();
        DralatecProfile.getInstance().initialize();
        login();
    }

    private void login() throws Exception {
        // a retrieval still ending would refuse the one that the login starts
        Host.awaitRequests();
        // Finished retrievals are counted first, so the wait below needs a new one; after
        // startAndLogin the initialization's own retrieval can already make this 1, and the wait
        // then needs 2.
        final int before = host.posted(GiftsRetrieveFinishedEvent.class).size();
        DralatecProfile.getInstance().login(IProvider.Provider.FACEBOOK, "me");
        Host.await(() -> host.posted(GiftsRetrieveFinishedEvent.class).size() > before);
    }

    @Test
    public void sendGiftTakesTheBalanceAndTheServerHoldsTheGift() throws Exception {
        startAndLogin();
        // Starts from 5 coins; sending 2 must leave 3, checked at the end.
        StoreInventory.giveVirtualItem("coins", 5);

        assertTrue(GrowGifting.getInstance().sendGift(FACEBOOK, "friend", "coins", 2, true));
        Host.await(() -> !host.posted(GiftSendFinishedEvent.class).isEmpty());

        assertEquals(1, host.posted(GiftSendStartedEvent.class).size());
        List<JSONObject> gifts = host.server.getGifts();
        assertEquals(1, gifts.size());
        JSONObject gift = gifts.get(0);
        // The sender's uid is the provider code, an underscore and the profile id, from the login
        // as "me".
        assertEquals(FACEBOOK + "_me", gift.getString("fromUid"));
        assertEquals(FACEBOOK, gift.getInt("toProvider"));
        assertEquals("friend", gift.getString("toProfileId"));
        assertEquals("coins", gift.getJSONObject("payload").getString("associatedItemId"));
        assertEquals(2, gift.getJSONObject("payload").getInt("itemsAmount"));
        // The giftId that the server assigned is the one in the finished event, so that event
        // follows the server's answer.
        assertEquals(gift.getString("giftId"), host.posted(GiftSendFinishedEvent.class).get(0).EventGift.ID);
        assertEquals(3, StoreInventory.getVirtualItemBalance("coins"));
    }

    @Test
    public void pendingGiftsAreRetrievedDeletedAndHandedOutOnLogin() throws Exception {
        // Three pending gifts seeded before any login: 2 and 3 coins for "me", 7 for "other".
        host.server.addGift(new JSONObject("{\"fromUid\": \"0_a\", \"toProvider\": " + FACEBOOK
                + ", \"toProfileId\": \"me\", \"payload\": {\"associatedItemId\": \"coins\", \"itemsAmount\": 2}}"));
        host.server.addGift(new JSONObject("{\"fromUid\": \"0_b\", \"toProvider\": " + FACEBOOK
                + ", \"toProfileId\": \"me\", \"payload\": {\"associatedItemId\": \"coins\", \"itemsAmount\": 3}}"));
        host.server.addGift(new JSONObject("{\"fromUid\": \"0_c\", \"toProvider\": " + FACEBOOK
                + ", \"toProfileId\": \"other\", \"payload\": {\"associatedItemId\": \"coins\", \"itemsAmount\": 7}}"));

        startAndLogin();
        // One hand-out per gift addressed to "me"; the gift for "other" must give none.
        Host.await(() -> host.posted(GiftHandOutSuccessEvent.class).size() == 2);

        List<Gift> retrieved = host.posted(GiftsRetrieveFinishedEvent.class).get(0).GivenGifts;
        assertEquals(2, retrieved.size());
        // The retrieved gifts keep the server's order.
        assertEquals("0_a", retrieved.get(0).FromUID);
        assertEquals("0_b", retrieved.get(1).FromUID);
        // Only the gift for "other" is left, so both retrieved gifts were deleted on the server.
        assertEquals(1, host.server.getGifts().size());
        assertEquals("other", host.server.getGifts().get(0).getString("toProfileId"));
        // 0 + 2 + 3 = 5; the 7 coins for "other" are not handed out.
        assertEquals(5, StoreInventory.getVirtualItemBalance("coins"));
    }

    @Test
    public void refusesBeforeReadyWithoutSocialUidOrFundsAndShutsDownOn403() throws Exception {
        GrowGifting gifting = GrowGifting.getInstance();
        // logged in, but store and profile not initialized yet
        DralatecProfile.getInstance().login(IProvider.Provider.FACEBOOK, "me");
        // Refused even with a login, since neither store nor profile is initialized.
        assertFalse(gifting.sendGift(FACEBOOK, "friend", "coins", 1, false));

        DralatecStore.getInstance().initialize();
        DralatecProfile.getInstance().initialize();
        Host.await(() -> !host.posted(GiftsRetrieveFinishedEvent.class).isEmpty());
        StoreInventory.giveVirtualItem("coins", 5);
        // 6 exceeds the 5 coins just given.
        assertFalse(gifting.sendGift(FACEBOOK, "friend", "coins", 6, true));
        assertFalse(gifting.sendGift(FACEBOOK, "friend", "gems", 1, false));
        // 9 is not a provider code that gifting accepts.
        assertFalse(gifting.sendGift(9, "friend", "coins", 1, true));

        // device-only uid
        DralatecProfile.getInstance().logout(IProvider.Provider.FACEBOOK);
        assertFalse(gifting.sendGift(FACEBOOK, "friend", "coins", 1, true));
        // None of the refused sends reached the server or posted a started event.
        assertTrue(host.server.getRequests("gifts/new").isEmpty());
        assertTrue(host.posted(GiftSendStartedEvent.class).isEmpty());

        login();
        host.server.setStatus("gifts/new", 403);
        // Accepted locally; the 403 only arrives with the server's answer.
        assertTrue(gifting.sendGift(FACEBOOK, "friend", "coins", 1, true));
        Host.await(() -> !host.posted(GiftSendFailedEvent.class).isEmpty());
        // gifting shuts down right after the failure is posted, on the request's thread
        Host.awaitRequests();
        host.server.clearStatus("gifts/new");
        assertFalse(gifting.sendGift(FACEBOOK, "friend", "coins", 1, true));
        // Only the 403 request was made, so the later send is refused before any request.
        assertEquals(1, host.server.getRequests("gifts/new").size());
        // Neither the failed send nor the refused one changed the 5 coins.
        assertEquals(5, StoreInventory.getVirtualItemBalance("coins"));
    }
}
