/*
 * Tests model and state sync against the fake server. Meta-data sync applies a newer store model
 * once and remembers its update time. State sync loads the server's balances and progression,
 * sends the local state the server needs, then forwards changes as live events. Other tests cover
 * reset, the conflict resolvers, changes before the first sync, a logout, a 403 shutdown and
 * operations without a uid. start() sets sync up before the highway, then the store, profile and
 * LevelUp.
 */
package com.dralatec.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dralatec.BusProvider;
import com.dralatec.Host;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.GrowHighway;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.highway.core.HighwayBusProvider;
import com.dralatec.highway.events.HighwayNetworkDisconnectedEvent;
import com.dralatec.levelup.LevelUp;
import com.dralatec.levelup.data.ScoreStorage;
import com.dralatec.levelup.data.WorldStorage;
import com.dralatec.levelup.events.LevelStartedEvent;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.store.DralatecStore;
import com.dralatec.store.StoreInventory;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.sync.events.ModelSyncFailedEvent;
import com.dralatec.sync.events.ModelSyncFinishedEvent;
import com.dralatec.sync.events.StateResetFinishedEvent;
import com.dralatec.sync.events.StateResetStartedEvent;
import com.dralatec.sync.events.StateSyncFailedEvent;
import com.dralatec.sync.events.StateSyncFinishedEvent;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GrowSyncTest {

    /**
     * Single-quoted JSON, which org.json's parser accepts.
     */
    private static final String MODEL = "{'currencies': [{'itemId': 'coins'}], 'goods': [{'itemId': 'sword'}]}";

    @Rule
    public final Host host = new Host();

    /** The README's start, without gifting. */
    private void start() {
        GrowSync.getInstance().initialize(true, true);
        host.startHighway();
        DralatecStore.getInstance().initialize();
        DralatecProfile.getInstance().initialize();
        LevelUp.initialize();
    }

    /**
     * A state holding only the coins balance, e.g. 50.
     */
    private static JSONObject balances(int coins) throws Exception {
        return new JSONObject("{'balances': {'coins': {'balance': " + coins + "}}}");
    }

    @Test
    public void metaDataSyncAppliesANewerStoreModelOnce() throws Exception {
        // The server holds a store model last updated at 1000.
        host.server.putModel("store", 1000, new JSONObject(MODEL));

        start();

        Host.await(() -> host.posted(ModelSyncFinishedEvent.class).size() == 1);
        assertTrue(host.posted(ModelSyncFinishedEvent.class).get(0).IsStoreModelChanged());
        assertEquals("coins", StoreInfo.getItemByItemId("coins").getItemId());
        // The update time is kept as the string "1000".
        assertEquals("1000", KeyValueStorage.getValue("dralatec.sync.store.meta.lastUpdate"));

        // The second sync sends storeLastUpdate 1000 and gets nothing newer, so the model is
        // reported unchanged.
        ModelSyncer.getInstance().startSync();

        Host.await(() -> host.posted(ModelSyncFinishedEvent.class).size() == 2);
        assertFalse(host.posted(ModelSyncFinishedEvent.class).get(1).IsStoreModelChanged());
        assertEquals(1000, host.server.getRequests("hotlanes/meta").get(1).getLong("storeLastUpdate"));
    }

    @Test
    public void stateSyncTakesTheServerStateThenSendsLiveEvents() throws Exception {
        String uid = HighwayUtils.getDeviceId();
        // Keyed by the device uid, as no login happens in this test.
        host.server.putState(uid, new JSONObject("{'balances': {'coins': {'balance': 50}, 'sword': {'balance': 2}},"
                + " 'progression': {'worlds': {'w1': {'completed': true}}, 'scores': {'s1': {'latest': 3, 'record': 5}}}}"));
        // The server needs the rewards state; the local r1, given 3 times, must be sent up.
        host.server.setNeededState("sync.rewards");
        KeyValueStorage.setValue("meta.storeinfo", MODEL);
        KeyValueStorage.setValue("rewards.r1.timesGiven", "3");

        start();

        Host.await(() -> !host.posted(StateSyncFinishedEvent.class).isEmpty());
        StateSyncFinishedEvent finished = host.posted(StateSyncFinishedEvent.class).get(0);
        // The server gave both balances and progression, so both store and LevelUp state changed.
        assertTrue(finished.IsStoreStateChanged());
        assertTrue(finished.IsLevelupStateChanged());
        assertEquals(50, StoreInventory.getVirtualItemBalance("coins"));
        assertEquals(2, StoreInventory.getVirtualItemBalance("sword"));
        assertTrue(WorldStorage.isCompleted("w1"));
        // The record score, 5, is applied, not the latest, 3.
        assertEquals(5.0, ScoreStorage.getRecordScore("s1"), 0);
        Host.await(() -> host.server.getState(uid).has("rewards"));
        assertEquals(3, host.server.getState(uid).getJSONObject("rewards").getJSONObject("r1").getInt("timesGiven"));

        // After the first sync, changes go out as live events: 50 + 5 = 55.
        StoreInventory.giveVirtualItem("coins", 5);
        BusProvider.getInstance().post(new LevelStartedEvent("l1"));

        // Live events may arrive in either order, so each one is checked by its name.
        Host.await(() -> host.server.getLiveEvents().size() == 2);
        for (JSONObject live : host.server.getLiveEvents()) {
            assertEquals(uid, live.getString("uid"));
            if (live.getString("name").equals("sync_c_balance_changed")) {
                JSONObject extra = live.getJSONObject("extra");
                assertEquals("coins", extra.getString("itemId"));
                assertEquals(55, extra.getInt("balance"));
                assertEquals(5, extra.getInt("amountAdded"));
            } else {
                assertEquals("sync_level_started", live.getString("name"));
                assertEquals("l1", live.getJSONObject("extra").getString("id"));
            }
        }
    }

    @Test
    public void resetClearsTheServerAndTheLocalState() throws Exception {
        String uid = HighwayUtils.getDeviceId();
        host.server.putState(uid, new JSONObject("{'balances': {'coins': {'balance': 50}},"
                + " 'progression': {'worlds': {'w1': {'completed': true}}, 'scores': {}}}"));
        KeyValueStorage.setValue("meta.storeinfo", MODEL);
        start();
        Host.await(() -> !host.posted(StateSyncFinishedEvent.class).isEmpty());

        GrowSync.getInstance().resetState();

        Host.await(() -> !host.posted(StateResetFinishedEvent.class).isEmpty());
        // One reset request clears both sides: coins 0 and w1 not completed locally, a zero
        // balance and no worlds on the server.
        assertEquals(1, host.server.getRequests("hotlanes/state/reset").size());
        assertEquals(0, StoreInventory.getVirtualItemBalance("coins"));
        assertFalse(WorldStorage.isCompleted("w1"));
        JSONObject server = host.server.getState(uid);
        assertEquals(0, server.getJSONObject("balances").getJSONObject("coins").getInt("balance"));
        assertEquals(0, server.getJSONObject("progression").getJSONObject("worlds").length());
    }

    /** Balances changed while offline meet a server state changed elsewhere. */
    @Test
    public void conflictIsResolvedByTheChosenResolver() throws Exception {
        String uid = HighwayUtils.getDeviceId();
        host.server.putState(uid, balances(50));
        KeyValueStorage.setValue("meta.storeinfo", MODEL);
        start();
        Host.await(() -> host.posted(StateSyncFinishedEvent.class).size() == 1);

        // default, ResolveWithRemote: the server's state wins
        host.server.putState(uid, balances(70));
        // After the disconnect the 5 coins are an offline change, 55 locally against 70 on the
        // server; the remote state wins, so both hold 70.
        HighwayBusProvider.getInstance().post(new HighwayNetworkDisconnectedEvent());
        StoreInventory.giveVirtualItem("coins", 5);
        Host.await(() -> host.posted(StateSyncFinishedEvent.class).size() == 2);
        assertEquals(70, StoreInventory.getVirtualItemBalance("coins"));
        assertEquals(70, host.server.getState(uid).getJSONObject("balances").getJSONObject("coins").getInt("balance"));

        // ResolveWithLocal: the local state is sent
        GrowSync.getInstance().StateConflictResolver = IStateConflictResolver.ResolveWithLocal;
        host.server.putState(uid, balances(90));
        HighwayBusProvider.getInstance().post(new HighwayNetworkDisconnectedEvent());
        StoreInventory.giveVirtualItem("coins", 5);
        Host.await(() -> host.server.getState(uid).getJSONObject("balances").getJSONObject("coins").getInt("balance") == 75);
        assertEquals(75, StoreInventory.getVirtualItemBalance("coins"));
    }

    /** Balances changed before the first state sync are a local change that the resolver sees. */
    @Test
    public void changesBeforeTheFirstSyncAreKeptForIt() throws Exception {
        String uid = HighwayUtils.getDeviceId();
        host.server.putState(uid, balances(50));
        KeyValueStorage.setValue("meta.storeinfo", MODEL);
        // The resolver is set before initialization, and the 5 coins are given before the first
        // sync, so the local 5 replaces the server's 50.
        GrowSync.getInstance().StateConflictResolver = IStateConflictResolver.ResolveWithLocal;
        GrowSync.getInstance().initialize(true, true);
        host.startHighway();
        DralatecStore.getInstance().initialize();
        StoreInventory.giveVirtualItem("coins", 5);
        DralatecProfile.getInstance().initialize();
        LevelUp.initialize();

        Host.await(() -> host.server.getState(uid).getJSONObject("balances").getJSONObject("coins").getInt("balance") == 5);
        assertEquals(5, StoreInventory.getVirtualItemBalance("coins"));
    }

    /** A logout moves to the device uid; the state is sent under the social uid that it leaves. */
    @Test
    public void logoutSendsTheStateUnderTheSocialUid() throws Exception {
        KeyValueStorage.setValue("meta.storeinfo", MODEL);
        start();
        Host.await(() -> host.posted(StateSyncFinishedEvent.class).size() == 1);
        // The login changes the uid and starts a second sync.
        DralatecProfile.getInstance().login(IProvider.Provider.FACEBOOK, "me");
        Host.await(() -> host.posted(StateSyncFinishedEvent.class).size() == 2);
        // The social uid is captured while still logged in.
        String social = GrowHighway.getInstance().getDralatecUID();
        StoreInventory.giveVirtualItem("coins", 5);

        DralatecProfile.getInstance().logout(IProvider.Provider.FACEBOOK);

        // The logout's sync is the third; its state, with the 5 coins, lands under the social uid.
        Host.await(() -> host.posted(StateSyncFinishedEvent.class).size() == 3);
        assertEquals(5, host.server.getState(social).getJSONObject("balances").getJSONObject("coins").getInt("balance"));
    }

    @Test
    public void forbiddenSyncsShutDown() throws Exception {
        // Both meta-data sync and state connect are answered with 403.
        host.server.setStatus("hotlanes/meta", 403);
        host.server.setStatus("hotlanes/state/connect", 403);
        KeyValueStorage.setValue("meta.storeinfo", MODEL);

        start();

        // meta-data sync is refused and shut down; state sync then starts without it, and is refused too
        Host.await(() -> !host.posted(StateSyncFailedEvent.class).isEmpty());
        assertEquals(ModelSyncErrorCode.SERVER_ERROR, host.posted(ModelSyncFailedEvent.class).get(0).ErrorCode);
        assertTrue(host.posted(ModelSyncFinishedEvent.class).isEmpty());
        assertFalse(GrowSync.getInstance().isMetaDataSyncAvailable());
        // Exactly one state connect is tried after meta-data sync is shut down.
        assertEquals(1, host.server.getRequests("hotlanes/state/connect").size());
        assertEquals(StateSyncErrorCode.SERVER_ERROR, host.posted(StateSyncFailedEvent.class).get(0).ErrorCode);
        // State sync becomes unavailable after the failure is posted, so this waits instead of
        // asserting at once.
        Host.await(() -> !GrowSync.getInstance().isStateSyncAvailable());
    }

    @Test
    public void noStateOperationStartsWithoutAUid() throws Exception {
        // Sync starts without a highway, so no uid exists yet.
        GrowSync.getInstance().initialize(true, true);

        // Highway has not given a uid yet
        GrowSync.getInstance().resetState();
        // A reset without a uid posts no started event.
        assertTrue(host.posted(StateResetStartedEvent.class).isEmpty());

        host.startHighway();
        DralatecStore.getInstance().initialize();
        DralatecProfile.getInstance().initialize();
        LevelUp.initialize();
        Host.await(() -> !host.posted(StateSyncFinishedEvent.class).isEmpty());
        // After the first sync no reset request was made, so the earlier reset was dropped, not
        // queued.
        assertTrue(host.server.getRequests("hotlanes/state/reset").isEmpty());
    }
}
