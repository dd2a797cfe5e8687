/*
 * Syncs store item balances and replaces the stored store model. Balances go out as JSON converted
 * from StoreInventory.allItemsBalances and come back through resetAllItemsBalances. applyMetaData
 * writes the received model to key-value storage, reloads StoreInfo, and writes the previous model
 * back if the reload fails. prepareSync switches off market-refresh tracking before asking the
 * store for a refresh, so refresh events handled after that leave metaDataReady unchanged.
 * Currency and good balance changes, equips, unequips and upgrades become sync events keyed by
 * item id.
 */
package com.dralatec.sync.component;

import android.text.TextUtils;

import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.store.DralatecStore;
import com.dralatec.store.StoreInventory;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.events.CurrencyBalanceChangedEvent;
import com.dralatec.store.events.GoodBalanceChangedEvent;
import com.dralatec.store.events.GoodEquippedEvent;
import com.dralatec.store.events.GoodUnEquippedEvent;
import com.dralatec.store.events.GoodUpgradeEvent;
import com.dralatec.store.events.MarketItemsRefreshFailedEvent;
import com.dralatec.store.events.MarketItemsRefreshFinishedEvent;
import com.dralatec.store.events.MarketItemsRefreshStartedEvent;
import com.dralatec.store.events.DralatecStoreInitializedEvent;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Component "store" with state under "balances". State readiness follows
 * DralatecStoreInitializedEvent. Meta-data readiness follows market-refresh events, and only while
 * marketSyncEnabled is set.
 */
public class StoreSyncComponent extends BaseSyncComponent {

    private static final String DRALATEC_LOG = "DRALATEC StoreSyncComponent";

    /**
     * Only prepareSync sets this false, and nothing in this class sets it back to true; until a
     * refresh finishes or fails while it is true, metaDataReady stays false.
     */
    private boolean marketSyncEnabled = true;

    @Override
    public String getComponentName() {
        return "store";
    }

    @Override
    protected String getStateKey() {
        return "balances";
    }

    @Override
    protected boolean applyMetaData(JSONObject metaDataJson, long lastUpdate) {
        try {
            // The previous model is kept so it can be written back if loading the new one fails.
            String oldModelJsonStr = KeyValueStorage.getValue("meta.storeinfo");
            KeyValueStorage.setValue("meta.storeinfo", metaDataJson.toString());
            // The new model is stored before loadFromDB runs. lastUpdate is persisted only after a
            // successful load, so putLastUpdate reports it on the next sync.
            if (StoreInfo.loadFromDB()) {
                DralatecUtils.LogDebug(DRALATEC_LOG, "metadata-economy synced! updating lastUpdate");
                KeyValueStorage.setValue(getLastUpdateKey(), String.valueOf(lastUpdate));
            } else {
                DralatecUtils.LogError(DRALATEC_LOG, "well that's weird, can't initialize from DB after metadata-economy sync. reverting !");
                // Both revert outcomes return false, giving FINISHED_NOT_UPDATED, and the stored
                // lastUpdate keeps its old value.
                KeyValueStorage.setValue("meta.storeinfo", oldModelJsonStr);
                if (!StoreInfo.loadFromDB()) {
                    DralatecUtils.LogError(DRALATEC_LOG, "couldn't revert metadata-economy. ERROR!");
                    return false;
                } else {
                    DralatecUtils.LogDebug(DRALATEC_LOG, "reverting metadata-economy succeeded! (not updating lastUpdate)");
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            // An exception returns false without writing the old model back.
            DralatecUtils.LogError(DRALATEC_LOG, "Unable to update meta data for: " + getComponentName() + " reason: "
                    + e.getLocalizedMessage());
        }

        return false;
    }

    @Override
    public void prepareSync() {
        // Tracking is disabled before the refresh is requested, so the refresh's own events do not
        // toggle meta-data readiness.
        this.marketSyncEnabled = false;
        DralatecStore.getInstance().refreshMarketItemsDetails();
    }

    @Override
    protected boolean setLocalState(JSONObject state) {
        // Balances are converted between JSON and a hash map in both directions through
        // HighwayUtils.
        return StoreInventory.resetAllItemsBalances(HighwayUtils.hashFromJSON(state));
    }

    @Override
    protected JSONObject getLocalState() {
        return HighwayUtils.jsonFromHash(StoreInventory.allItemsBalances());
    }

    @Subscribe
    public void onDralatecStoreInitialized(DralatecStoreInitializedEvent dralatecStoreInitializedEvent) {
        DralatecUtils.LogDebug(DRALATEC_LOG, "Store Ready");
        // Only state readiness is set here; meta-data readiness depends on the refresh events
        // below.
        markReady();
    }

    @Subscribe
    public void onMarketItemsRefreshStarted(MarketItemsRefreshStartedEvent marketItemsRefreshStartedEvent) {
        // After prepareSync, this and the next two handlers do nothing.
        if (!this.marketSyncEnabled) return;
        DralatecUtils.LogDebug(DRALATEC_LOG, "Market Items refresh started, making meta-data sync wait");
        // getMetaDataReady reports false until a refresh finishes or fails; turning false does not
        // call into GrowSync.
        setMetaDataReady(false);
    }

    @Subscribe
    public void onMarketItemsRefreshFinished(MarketItemsRefreshFinishedEvent marketItemsRefreshFinishedEvent) {
        if (!this.marketSyncEnabled) return;
        DralatecUtils.LogDebug(DRALATEC_LOG, "Market Items refresh finished, ok to sync meta-data");
        setMetaDataReady(true);
    }

    @Subscribe
    public void onMarketItemsRefreshFailed(MarketItemsRefreshFailedEvent marketItemsRefreshFailedEvent) {
        if (!this.marketSyncEnabled) return;
        DralatecUtils.LogDebug(DRALATEC_LOG, "Market Items refresh failed, ok to sync meta-data");
        // A failed refresh marks meta-data ready just as a finished one does, so a failure does
        // not leave readiness false.
        setMetaDataReady(true);
    }

    @Subscribe
    public void onCurrencyBalanceChangedEvent(CurrencyBalanceChangedEvent currencyBalanceChangedEvent) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("itemId", currencyBalanceChangedEvent.getCurrencyItemId());
            // Balance and amount added are taken from the event, not read back from the inventory.
            extra.put("balance", currencyBalanceChangedEvent.getBalance());
            extra.put("amountAdded", currencyBalanceChangedEvent.getAmountAdded());
        } catch (JSONException e) {
            DralatecUtils.LogError(DRALATEC_LOG, "Couldn't prepare extra info for event: sync_c_balance_changed");
        }
        sendStateEvent("sync_c_balance_changed", extra);
    }

    @Subscribe
    public void onGoodBalanceChangedEvent(GoodBalanceChangedEvent goodBalanceChangedEvent) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("itemId", goodBalanceChangedEvent.getGoodItemId());
            extra.put("balance", goodBalanceChangedEvent.getBalance());
            extra.put("amountAdded", goodBalanceChangedEvent.getAmountAdded());
        } catch (JSONException e) {
            DralatecUtils.LogError(DRALATEC_LOG, "Couldn't prepare extra info for event: sync_g_balance_changed");
        }
        sendStateEvent("sync_g_balance_changed", extra);
    }

    @Subscribe
    public void onGoodEquippedEvent(GoodEquippedEvent goodEquippedEvent) {
        JSONObject extra = new JSONObject();
        try {
            // Equip and unequip events send only the item id.
            extra.put("itemId", goodEquippedEvent.getGoodItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(DRALATEC_LOG, "Couldn't prepare extra info for event: sync_g_equipped");
        }
        sendStateEvent("sync_g_equipped", extra);
    }

    @Subscribe
    public void onGoodUnEquippedEvent(GoodUnEquippedEvent goodUnEquippedEvent) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("itemId", goodUnEquippedEvent.getGoodItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(DRALATEC_LOG, "Couldn't prepare extra info for event: sync_g_unequipped");
        }
        sendStateEvent("sync_g_unequipped", extra);
    }

    @Subscribe
    public void onGoodUpgradeEvent(GoodUpgradeEvent goodUpgradeEvent) {
        JSONObject extra = new JSONObject();
        try {
            // goodId / currentUpgrade
            String currentUpgradeItemId = goodUpgradeEvent.getCurrentUpgrade();
            extra.put("itemId", goodUpgradeEvent.getGoodItemId());
            // TextUtils.isEmpty covers both null and "", so a good with no current upgrade sends
            // "none".
            extra.put("currentUpgradeItemId", TextUtils.isEmpty(currentUpgradeItemId) ? "none" : currentUpgradeItemId);
        } catch (JSONException e) {
            DralatecUtils.LogError(DRALATEC_LOG, "Couldn't prepare extra info for event: sync_g_upgrade");
        }
        sendStateEvent("sync_g_upgrade", extra);
    }


}
