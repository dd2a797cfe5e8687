/*
 * Connects store item balances and store meta-data to SyncComponent2. getState and resetState
 * convert all item balances to and from JSON via HighwayClient. applyRemoteState installs new
 * store meta-data with a rollback, and Otto handlers forward balance, equip and upgrade changes as
 * sync events. The market refresh handlers pause meta-data sync while a refresh runs and release
 * it when the refresh ends or fails. That gating lasts only until refreshMarketItems is called,
 * which turns it off for good through the shared marketSyncEnabled flag.
 */
package com.dralatec.sync.components;

import android.text.TextUtils;

import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.HighwayClient;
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

public class FeatureSyncComponent extends SyncComponent2 {

    private static final String TAG = "DRALATEC StoreSyncComponent";

    /**
     * Whether market items refresh events hold back or release the meta-data sync.
     * Cleared once this component starts a refresh itself.
     */
    private boolean marketSyncEnabled = true;

    @Override
    public String getComponentName() {
        return "store";
    }

    @Override
    protected String getDataType() {
        return "balances";
    }

    @Override
    protected boolean applyRemoteState(JSONObject metaData, long serverTimestamp) {
        // The previous serialized store info is kept so that, if StoreInfo cannot load the new
        // one, the old value is written back and reloaded. On the success path alone,
        // serverTimestamp is recorded under the last-update key before true is returned.
        try {
            String previousMetadata = KeyValueStorage.getValue("meta.storeinfo");
            KeyValueStorage.setValue("meta.storeinfo", metaData.toString());

            if (StoreInfo.loadFromDB()) {
                DralatecUtils.LogDebug(TAG, "metadata-economy synced! updating lastUpdate");
                KeyValueStorage.setValue(getLastUpdateKey(), String.valueOf(serverTimestamp));
                return true;
            } else {
                // Rollback path: false is returned whether or not the old data reloads, so the
                // caller sees this sync as failed either way and the last-update key is left as it
                // was.
                DralatecUtils.LogError(TAG, "well that's weird, can't initialize from DB after metadata-economy sync. reverting !");
                KeyValueStorage.setValue("meta.storeinfo", previousMetadata);
                if (StoreInfo.loadFromDB()) {
                    DralatecUtils.LogDebug(TAG, "reverting metadata-economy succeeded! (not updating lastUpdate)");
                } else {
                    DralatecUtils.LogError(TAG, "couldn't revert metadata-economy. ERROR!");
                }
                return false;
            }
        } catch (Exception e) {
            // Any exception from storage or loading is only logged, and the method falls through
            // to return false.
            DralatecUtils.LogError(TAG, "Unable to update meta data for: " + getComponentName() + " reason: " + e.getLocalizedMessage());
        }

        return false;
    }

    /**
     * Refreshes the market items details; the refresh events it causes no longer
     * affect the meta-data sync.
     */
    @Override
    public void refreshMarketItems() {
        // The flag is cleared before the refresh is started, so refresh events raised even during
        // this call are ignored by the handlers below. Nothing in this class sets the flag back to
        // true.
        marketSyncEnabled = false;
        DralatecStore.getInstance().refreshMarketItemsDetails();
    }

    @Override
    protected boolean resetState(JSONObject dataMap) {
        // Balances are converted from the JSON map by HighwayClient, and the result of resetting
        // every item's balance is returned as the success flag.
        return StoreInventory.resetAllItemsBalances(HighwayClient.jsonToBalances(dataMap));
    }

    @Override
    protected JSONObject getState() {
        return HighwayClient.balancesToJson(StoreInventory.allItemsBalances());
    }

    @Subscribe
    public void onDralatecStoreInitialized(DralatecStoreInitializedEvent event) {
        DralatecUtils.LogDebug(TAG, "Store Ready");
        // Store readiness leaves setMetaDataSyncAllowed untouched; in this class only the market
        // refresh handlers change it.
        onModuleReady();
    }

    @Subscribe
    public void onMarketItemsRefreshStarted(MarketItemsRefreshStartedEvent event) {
        // Started and finished or failed act as a pair: sync is held from the start of a refresh
        // until either ending event arrives.
        if (!marketSyncEnabled) return;

        DralatecUtils.LogDebug(TAG, "Market Items refresh started, making meta-data sync wait");
        setMetaDataSyncAllowed(false);
    }

    @Subscribe
    public void onMarketItemsRefreshFinished(MarketItemsRefreshFinishedEvent event) {
        if (!marketSyncEnabled) return;

        DralatecUtils.LogDebug(TAG, "Market Items refresh finished, ok to sync meta-data");
        setMetaDataSyncAllowed(true);
    }

    @Subscribe
    public void onMarketItemsRefreshFailed(MarketItemsRefreshFailedEvent event) {
        // A failed refresh releases meta-data sync just like a successful one, so a failure does
        // not leave sync held indefinitely.
        if (!marketSyncEnabled) return;

        DralatecUtils.LogDebug(TAG, "Market Items refresh failed, ok to sync meta-data");
        setMetaDataSyncAllowed(true);
    }

    @Subscribe
    public void onCurrencyBalanceChangedEvent(CurrencyBalanceChangedEvent event) {
        JSONObject extraInfo = new JSONObject();
        try {
            // The payload carries the currency id, the resulting balance and the amount added, all
            // taken from the event.
            extraInfo.put("itemId", event.getCurrencyItemId());
            extraInfo.put("balance", event.getBalance());
            extraInfo.put("amountAdded", event.getAmountAdded());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_c_balance_changed");
        }

        sendSyncEvent("sync_c_balance_changed", extraInfo);
    }

    @Subscribe
    public void onGoodBalanceChangedEvent(GoodBalanceChangedEvent event) {
        JSONObject extraInfo = new JSONObject();
        try {
            // Goods are sent with the same three keys as currencies, told apart only by the event
            // name.
            extraInfo.put("itemId", event.getGoodItemId());
            extraInfo.put("balance", event.getBalance());
            extraInfo.put("amountAdded", event.getAmountAdded());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_g_balance_changed");
        }

        sendSyncEvent("sync_g_balance_changed", extraInfo);
    }

    @Subscribe
    public void onGoodEquippedEvent(GoodEquippedEvent event) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", event.getGoodItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_g_equipped");
        }

        sendSyncEvent("sync_g_equipped", extraInfo);
    }

    @Subscribe
    public void onGoodUnEquippedEvent(GoodUnEquippedEvent event) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", event.getGoodItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_g_unequipped");
        }

        sendSyncEvent("sync_g_unequipped", extraInfo);
    }

    @Subscribe
    public void onGoodUpgradeEvent(GoodUpgradeEvent event) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("itemId", event.getGoodItemId());
            String currentUpgrade = event.getCurrentUpgrade();
            // TextUtils.isEmpty treats both null and "" as empty, so a good with no current
            // upgrade is sent as the literal "none" rather than a missing or empty value.
            extraInfo.put("currentUpgradeItemId", TextUtils.isEmpty(currentUpgrade) ? "none" : currentUpgrade);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_g_upgrade");
        }

        sendSyncEvent("sync_g_upgrade", extraInfo);
    }
}
