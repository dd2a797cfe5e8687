/*
 * Connects the store to the sync framework through the base class's hooks. It applies synced store
 * meta-data with a rollback, and it saves or replaces all item balances as JSON state. It turns
 * store balance, equip and upgrade events into named sync events with JSON details. Until the
 * first meta-data sync finishes, a market items refresh marks the component not ready for
 * meta-data. It is ready only after the store's initialized event arrives.
 */
package com.dralatec.sync.components;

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

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

//Store Sync Component
public class StoreSyncComponent extends AbstractSyncComponent {

    /** Events **/
    private static final String SYNC_EVENT_CURRENCY_BALANCE_CHANGED = "sync_c_balance_changed";
    /**
     * These names, like the currency one above, are the event names passed to sendEvent by the
     * handlers at the end of the class.
     */
    private static final String SYNC_EVENT_GOOD_BALANCE_CHANGED     = "sync_g_balance_changed";
    private static final String SYNC_EVENT_GOOD_EQUIPPED            = "sync_g_equipped";
    private static final String SYNC_EVENT_GOOD_UNEQUIPPED          = "sync_g_unequipped";
    private static final String SYNC_EVENT_GOOD_UPGRADE             = "sync_g_upgrade";
    /** Private Members **/
    /**
     * While true, market items refresh events hold back meta-data sync until the refresh ends.
     * It is cleared after meta-data sync.
     * @see MarketItemsRefreshStartedEvent, MarketItemsRefreshFinishedEvent, MarketItemsRefreshFailedEvent
     */
    private boolean mCheckRefreshMarketItems = true;
    private static final String TAG = "DRALATEC StoreSyncComponent"; //used for Log messages

    /* Public Methods */

    @Override
    public String getComponentName() {
        return "store";
    }

    @Override
    protected String getStateComponentName() {
        return "balances";
    }

    @Override
    protected boolean tryProcessMetaData(JSONObject componentMetaData, long lastUpdate) {
        try {
            // The previous value is kept so it can be written back if the new meta-data cannot be
            // loaded.
            String oldMetaData = KeyValueStorage.getValue("meta.storeinfo");
            KeyValueStorage.setValue("meta.storeinfo", componentMetaData.toString());
            // StoreInfo is reloaded from the value just stored. A false result means the new
            // meta-data could not be applied, and the old value is restored and reloaded.
            if (!StoreInfo.loadFromDB()) {
                DralatecUtils.LogError(TAG, "well that's weird, can't initialize from DB after metadata-economy sync. reverting !");
                KeyValueStorage.setValue("meta.storeinfo", oldMetaData);

                // Even when the revert loads, the method still returns false and the last-update
                // time is not changed.
                if (!StoreInfo.loadFromDB()) {
                    DralatecUtils.LogError(TAG, "couldn't revert metadata-economy. ERROR!");
                } else {
                    DralatecUtils.LogDebug(TAG, "reverting metadata-economy succeeded! (not updating lastUpdate)");
                }
            } else {
                DralatecUtils.LogDebug(TAG, "metadata-economy synced! updating lastUpdate");
                // Only the success path records lastUpdate under the component's key. Every other
                // path ends at the final return false.
                KeyValueStorage.setValue(keyMetaDataLastUpdate(), String.valueOf(lastUpdate));
                return true;
            }
        } catch (Exception e) {
            // Any exception while storing or loading ends here and returns false, the same as a
            // failed load.
            DralatecUtils.LogError(TAG, "Unable to update meta data for: "+ getComponentName() +
                    " reason: " + e.getLocalizedMessage());
        }
        return false;
    }

    @Override
    public void onPostMetaDataSync() {
        // After meta-data sync Market Items state might change so let's refresh them
        mCheckRefreshMarketItems = false; //stop holding meta-data sync on market items refresh
        DralatecStore.getInstance().refreshMarketItemsDetails();
    }

    @Override
    protected boolean privResetState(JSONObject state) {
        // The JSON state is converted to a map from item to field values, and all item balances
        // are replaced with it. The reset's result is this method's result.
        HashMap<String, HashMap<String, Object>> itemsBalances = HighwayUtils.hashFromJSON(state);
        return StoreInventory.resetAllItemsBalances(itemsBalances);
    }

    @Override
    protected JSONObject getComponentStateInner() {
        // The reverse of privResetState: all current item balances are read and converted to the
        // JSON form that privResetState accepts.
        HashMap<String, HashMap<String, Object>> itemsBalances = StoreInventory.allItemsBalances();
        return HighwayUtils.jsonFromHash(itemsBalances);
    }

    /* @SubscribeEvents */

    /**
     * We want to enter stateReady only after DralatecStoreInitialized event will get fired.
     * @param dralatecStoreInitializedEvent
     */
    @Subscribe
    public void onDralatecStoreInitialized(DralatecStoreInitializedEvent dralatecStoreInitializedEvent) {
        DralatecUtils.LogDebug(TAG, "Store Ready");
        // This is the only call to onComponentReady in the class, so the component is ready only
        // after the store reports it is initialized.
        onComponentReady();
    }

    @Subscribe
    public void onMarketItemsRefreshStarted(MarketItemsRefreshStartedEvent marketItemsRefreshStartedEvent) {
        // Once the first meta-data sync has run, refresh events no longer change readiness.
        if(!mCheckRefreshMarketItems) //If current flag is already set to false there's no reason to listen again
            return;

        DralatecUtils.LogDebug(TAG, "Market Items refresh started, making meta-data sync wait");
        // Meta-data sync is held until this refresh finishes or fails.
        changeReadyToMetaDataState(false);
    }

    @Subscribe
    public void onMarketItemsRefreshFinished(MarketItemsRefreshFinishedEvent marketItemsRefreshFinishedEvent) {
        if(!mCheckRefreshMarketItems) //If current flag is already set to false there's no reason to listen again
            return;

        DralatecUtils.LogDebug(TAG, "Market Items refresh finished, ok to sync meta-data");
        // A finished refresh and a failed refresh both release the hold, so a failure cannot block
        // meta-data sync.
        changeReadyToMetaDataState(true);
    }

    @Subscribe
    public void onMarketItemsRefreshFailed(MarketItemsRefreshFailedEvent marketItemsRefreshFailedEvent) {
        if(!mCheckRefreshMarketItems) //If current flag is already set to false there's no reason to listen again
            return;

        DralatecUtils.LogDebug(TAG, "Market Items refresh failed, ok to sync meta-data");
        changeReadyToMetaDataState(true);
    }

    @Subscribe
    public void onCurrencyBalanceChangedEvent(CurrencyBalanceChangedEvent currencyBalanceChangedEvent) {
        // The details object carries the item id, the new balance and the amount added. If a put
        // throws, the error is logged and the event is still sent with the fields added before the
        // failure.
        JSONObject extraObj = new JSONObject();
        try {
            extraObj.put("itemId", currencyBalanceChangedEvent.getCurrencyItemId());
            extraObj.put("balance", currencyBalanceChangedEvent.getBalance());
            extraObj.put("amountAdded", currencyBalanceChangedEvent.getAmountAdded());
        } catch (JSONException e) { DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + SYNC_EVENT_CURRENCY_BALANCE_CHANGED); }

        // The event is sent even when the details object is incomplete.
        sendEvent(SYNC_EVENT_CURRENCY_BALANCE_CHANGED, extraObj);
    }

    @Subscribe
    public void onGoodBalanceChangedEvent(GoodBalanceChangedEvent goodBalanceChangedEvent) {
        JSONObject extraObj = new JSONObject();
        try {
            extraObj.put("itemId", goodBalanceChangedEvent.getGoodItemId());
            extraObj.put("balance", goodBalanceChangedEvent.getBalance());
            extraObj.put("amountAdded", goodBalanceChangedEvent.getAmountAdded());
        } catch (JSONException e) { DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + SYNC_EVENT_GOOD_BALANCE_CHANGED); }

        sendEvent(SYNC_EVENT_GOOD_BALANCE_CHANGED, extraObj);
    }

    @Subscribe
    public void onGoodEquippedEvent(GoodEquippedEvent goodEquippedEvent) {
        JSONObject extraObj = new JSONObject();
        try {
            // Equip, unequip and upgrade events carry only the item id, plus the current upgrade
            // for upgrades.
            extraObj.put("itemId", goodEquippedEvent.getGoodItemId());
        } catch (JSONException e) { DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + SYNC_EVENT_GOOD_EQUIPPED); }

        sendEvent(SYNC_EVENT_GOOD_EQUIPPED, extraObj);
    }

    @Subscribe
    public void onGoodUnEquippedEvent(GoodUnEquippedEvent goodUnEquippedEvent) {
        JSONObject extraObj = new JSONObject();
        try {
            extraObj.put("itemId", goodUnEquippedEvent.getGoodItemId());
        } catch (JSONException e) { DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + SYNC_EVENT_GOOD_UNEQUIPPED); }

        sendEvent(SYNC_EVENT_GOOD_UNEQUIPPED, extraObj);
    }

    @Subscribe
    public void onGoodUpgradeEvent(GoodUpgradeEvent goodUpgradeEvent) {
        JSONObject extraObj = new JSONObject();
        try {
            extraObj.put("itemId", goodUpgradeEvent.getGoodItemId());
            String vguId = goodUpgradeEvent.getCurrentUpgrade();
            // TextUtils.isEmpty is true for both null and "", so an item with no current upgrade
            // is reported as "none".
            extraObj.put("currentUpgradeItemId", TextUtils.isEmpty(vguId) ? "none" : vguId);
        } catch (JSONException e) { DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + SYNC_EVENT_GOOD_UPGRADE); }

        // As in the other handlers, a JSONException does not stop the event from being sent.
        sendEvent(SYNC_EVENT_GOOD_UPGRADE, extraObj);
    }
}
