/*
 * Relays store events from the event bus into the highway stream, and supplies this component's
 * metadata and state. Each @Subscribe handler builds a JSONObject payload and passes it to the
 * inherited sendEvent. retrieveComponentMeta returns the economy model stored under
 * "meta.storeinfo" only after onDralatecStoreInitializedEvent has set a flag in the "store.prefs"
 * preferences, and it clears that flag again. So initialization must happen before the metadata
 * can be handed out, and it is handed out once per initialization. checkNeeded reads the list of
 * requested keys to decide whether this component has metadata needs and whether conversion stats
 * may be attached to a market purchase event.
 */
package com.dralatec.highway.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.AbstractHighwayComponent;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.store.StoreInventory;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.domain.MarketItem;
import com.dralatec.store.domain.PurchasableVirtualItem;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.VirtualGood;
import com.dralatec.store.events.BillingNotSupportedEvent;
import com.dralatec.store.events.BillingSupportedEvent;
import com.dralatec.store.events.CurrencyBalanceChangedEvent;
import com.dralatec.store.events.GoodBalanceChangedEvent;
import com.dralatec.store.events.GoodEquippedEvent;
import com.dralatec.store.events.GoodUnEquippedEvent;
import com.dralatec.store.events.GoodUpgradeEvent;
import com.dralatec.store.events.IabServiceStartedEvent;
import com.dralatec.store.events.IabServiceStoppedEvent;
import com.dralatec.store.events.ItemPurchaseStartedEvent;
import com.dralatec.store.events.ItemPurchasedEvent;
import com.dralatec.store.events.MarketItemsRefreshFailedEvent;
import com.dralatec.store.events.MarketItemsRefreshFinishedEvent;
import com.dralatec.store.events.MarketItemsRefreshStartedEvent;
import com.dralatec.store.events.MarketPurchaseCancelledEvent;
import com.dralatec.store.events.MarketPurchaseEvent;
import com.dralatec.store.events.MarketPurchaseStartedEvent;
import com.dralatec.store.events.MarketRefundEvent;
import com.dralatec.store.events.RestoreTransactionsFinishedEvent;
import com.dralatec.store.events.RestoreTransactionsStartedEvent;
import com.dralatec.store.events.DralatecStoreInitializedEvent;
import com.dralatec.store.events.UnexpectedStoreErrorEvent;
import com.dralatec.store.purchaseTypes.PurchaseWithMarket;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreHighwayComponent extends AbstractHighwayComponent {
    /**
     * Prefix for every error this component logs.
     */
    private static final String TAG = "DRALATEC/StoreHighwayComponent";

    /**
     * Key that checkNeeded looks for in the requested list, and also the key under which
     * retrieveComponentMeta nests the parsed economy model.
     */
    private static final String META_ECONOMY_MODEL = "economyModel";

    /**
     * Event names passed to sendEvent; each handler below sends exactly one of them.
     */
    private static final String EVENT_BILLING_NOT_SUPPORTED = "st_billing_not_supported";
    private static final String EVENT_BILLING_SUPPORTED = "st_billing_supported";
    private static final String EVENT_CURRENCY_BALANCE_CHANGED = "st_c_balance_changed";
    private static final String EVENT_GOOD_BALANCE_CHANGED = "st_g_balance_changed";
    private static final String EVENT_GOOD_EQUIPPED = "st_g_equipped";
    private static final String EVENT_GOOD_UNEQUIPPED = "st_g_unequipped";
    private static final String EVENT_GOOD_UPGRADE = "st_g_upgrade";
    private static final String EVENT_IAB_SERVICE_STARTED = "st_iab_service_started";
    private static final String EVENT_IAB_SERVICE_STOPPED = "st_iab_service_stopped";
    private static final String EVENT_ITEM_PURCHASED = "st_item_purchased";
    private static final String EVENT_ITEM_PURCHASE_STARTED = "st_item_purchase_start";
    private static final String EVENT_MARKET_ITEMS_REFRESH_FINISHED = "st_market_items_refresh_finished";
    private static final String EVENT_MARKET_ITEMS_REFRESH_STARTED = "st_market_items_refresh_started";
    private static final String EVENT_MARKET_ITEMS_REFRESH_FAILED = "st_market_items_refresh_failed";
    private static final String EVENT_MARKET_PURCHASE_CANCELLED = "st_market_purchase_cancel";
    private static final String EVENT_MARKET_PURCHASE = "st_market_purchase";
    private static final String EVENT_MARKET_PURCHASE_STARTED = "st_market_purchase_start";
    private static final String EVENT_MARKET_REFUND = "st_market_refund";
    private static final String EVENT_RESTORE_TRANSACTIONS_FINISHED = "st_restore_transactions_finished";
    private static final String EVENT_RESTORE_TRANSACTIONS_STARTED = "st_restore_transactions_started";
    private static final String EVENT_SC_INITIALIZED = "st_init";
    private static final String EVENT_UNEXPECTED_ERROR = "st_unexpected_err";
    /**
     * Preference flag in "store.prefs". onDralatecStoreInitializedEvent sets it and
     * retrieveComponentMeta clears it, so the economy model is handed out once per store
     * initialization.
     */
    private static final String META_STORE_INITIALIZED = "com.dralatec.HWMetaStore";

    /**
     * Starts true and is only ever set to false: by checkNeeded when "conversion.purchase.state"
     * is not requested, or by onMarketPurchaseEvent after it attaches the stats once. Nothing here
     * sets it back to true.
     */
    private boolean mNeedsConversionPurchaseStats = true;

    /**
     * mIHaveNeeds is overwritten on every call, while the conversion flag can only be cleared. For
     * example, ["economyModel"] gives mIHaveNeeds true and turns conversion stats off for good; a
     * later call that includes "conversion.purchase.state" does not turn them back on.
     */
    @Override
    public void checkNeeded(List<String> needed) {
        if (needed.contains(META_ECONOMY_MODEL)) {
            mIHaveNeeds = true;
        } else {
            mIHaveNeeds = false;
        }
        if (!needed.contains("conversion.purchase.state")) {
            mNeedsConversionPurchaseStats = false;
        }
    }

    /**
     * Returns null if the preferences cannot be read, if the store has not been initialized since
     * the last successful call, or if no economy model string is stored. Otherwise it clears the
     * flag and returns {"economyModel": {...}}, so a second call returns null until the store
     * initializes again.
     */
    @Override
    protected JSONObject retrieveComponentMeta() {
        // Read before the flag check; a null value makes the method return null below without
        // touching the flag.
        String economyModel = KeyValueStorage.getValue("meta.storeinfo");
        boolean storeInitialized = false;
        SharedPreferences preferences;
        try {
            // The same file and key are written in onDralatecStoreInitializedEvent.
            preferences = DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE);
            // Same file and key that onDralatecStoreInitializedEvent writes; the value defaults to
            // false when it has never been written.
            storeInitialized = preferences.getBoolean(META_STORE_INITIALIZED, false);
        } catch (Exception ex) {
            DralatecUtils.LogError(TAG, "Something happen when tried to get store initialization status for HW. error: " + ex.getMessage());
            return null;
        }

        // Both conditions must hold before the flag is consumed, so a missing model does not use
        // up the initialization signal.
        if (!storeInitialized || economyModel == null) {
            return null;
        }
        // The flag is cleared, and the change committed synchronously, before the JSON is built.
        // If the stored string then fails to parse, the error is logged and an empty meta object
        // is returned with the flag already cleared.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(META_STORE_INITIALIZED, false);
        editor.commit();

        JSONObject meta = new JSONObject();
        try {
            // Parsing the string into a JSONObject embeds the model as a nested object, not as a
            // quoted string.
            meta.put(META_ECONOMY_MODEL, new JSONObject(economyModel));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Unexpected error while trying to put meta-data into json object.");
        }
        return meta;
    }

    /**
     * Snapshot of every item's balance data from StoreInventory. The two-level map is converted
     * with HighwayUtils and placed under "balances". If the put fails, an empty state object is
     * returned.
     */
    @Override
    protected JSONObject getCurrentComponentState() {
        HashMap<String, HashMap<String, Object>> balances = StoreInventory.allItemsBalances();
        JSONObject balancesJSON = HighwayUtils.jsonFromHash(balances);
        JSONObject state = new JSONObject();
        try {
            state.put("balances", balancesJSON);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Unexpected error while trying to put meta-data into json object.");
        }
        return state;
    }

    /**
     * Events that carry no data still send an empty JSONObject as their payload.
     */
    @Subscribe
    public void onBillingNotSupportedEvent(BillingNotSupportedEvent billingNotSupportedEvent) {
        sendEvent(EVENT_BILLING_NOT_SUPPORTED, new JSONObject());
    }


    @Subscribe
    public void onBillingSupportedEvent(BillingSupportedEvent billingSupportedEvent) {
        sendEvent(EVENT_BILLING_SUPPORTED, new JSONObject());
    }


    /**
     * Payload keys are itemId, balance and amountAdded. If a put fails, the event is still sent
     * with whatever keys were already added.
     */
    @Subscribe
    public void onCurrencyBalanceChangedEvent(CurrencyBalanceChangedEvent currencyBalanceChangedEvent) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("itemId", currencyBalanceChangedEvent.getCurrencyItemId());
            extra.put("balance", currencyBalanceChangedEvent.getBalance());
            extra.put("amountAdded", currencyBalanceChangedEvent.getAmountAdded());
        } catch(JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_CURRENCY_BALANCE_CHANGED);
        }
        sendEvent(EVENT_CURRENCY_BALANCE_CHANGED, extra);
    }

    /**
     * Same payload shape as the currency handler, built from the good's id.
     */
    @Subscribe
    public void onGoodBalanceChangedEvent(GoodBalanceChangedEvent goodBalanceChangedEvent) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("itemId", goodBalanceChangedEvent.getGoodItemId());
            extra.put("balance", goodBalanceChangedEvent.getBalance());
            extra.put("amountAdded", goodBalanceChangedEvent.getAmountAdded());
        } catch(JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_GOOD_BALANCE_CHANGED);
        }
        sendEvent(EVENT_GOOD_BALANCE_CHANGED, extra);
    }

    @Subscribe
    public void onGoodEquippedEvent(GoodEquippedEvent goodEquippedEvent) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("itemId", goodEquippedEvent.getGoodItemId());
        } catch(JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_GOOD_EQUIPPED);
        }
        sendEvent(EVENT_GOOD_EQUIPPED, extra);
    }

    @Subscribe
    public void onGoodUnEquippedEvent(GoodUnEquippedEvent goodUnEquippedEvent) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("itemId", goodUnEquippedEvent.getGoodItemId());
        } catch(JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_GOOD_UNEQUIPPED);
        }
        sendEvent(EVENT_GOOD_UNEQUIPPED, extra);
    }

    /**
     * Reports the good and its current upgrade. A null or empty upgrade id becomes "none", so a
     * good with no upgrade applied sends {"itemId": id, "currentUpgradeItemId": "none"}.
     */
    @Subscribe
    public void onGoodUpgradeEvent(GoodUpgradeEvent goodUpgradeEvent) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("itemId", goodUpgradeEvent.getGoodItemId());
            String vguId = goodUpgradeEvent.getCurrentUpgrade();
            extra.put("currentUpgradeItemId", TextUtils.isEmpty(vguId) ? "none" : vguId);
        } catch(JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_GOOD_UPGRADE);
        }
        sendEvent(EVENT_GOOD_UPGRADE, extra);
    }

    @Subscribe
    public void onIabServiceStartedEvent(IabServiceStartedEvent iabServiceStartedEvent) {
        sendEvent(EVENT_IAB_SERVICE_STARTED, new JSONObject());
    }

    @Subscribe
    public void onIabServiceStoppedEvent(IabServiceStoppedEvent iabServiceStoppedEvent) {
        sendEvent(EVENT_IAB_SERVICE_STOPPED, new JSONObject());
    }


    /**
     * Sends only the id of the purchased item.
     */
    @Subscribe
    public void onItemPurchasedEvent(ItemPurchasedEvent itemPurchasedEvent) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("itemId", itemPurchasedEvent.getItemId());
        } catch(JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_ITEM_PURCHASED);
        }
        sendEvent(EVENT_ITEM_PURCHASED, extra);
    }

    @Subscribe
    public void onItemPurchaseStartedEvent(ItemPurchaseStartedEvent itemPurchaseStartedEvent) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("itemId", itemPurchaseStartedEvent.getItemId());
        } catch(JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_ITEM_PURCHASE_STARTED);
        }
        sendEvent(EVENT_ITEM_PURCHASE_STARTED, extra);
    }


    @Subscribe
    public void onMarketItemsRefreshFinishedEvent(MarketItemsRefreshFinishedEvent marketItemsRefreshFinishedEvent) {
        sendEvent(EVENT_MARKET_ITEMS_REFRESH_FINISHED, new JSONObject());
    }

    @Subscribe
    public void onMarketItemsRefreshStartedEvent(MarketItemsRefreshStartedEvent marketItemsRefreshStartedEvent) {
        sendEvent(EVENT_MARKET_ITEMS_REFRESH_STARTED, new JSONObject());
    }

    @Subscribe
    public void onMarketItemsRefreshFailedEvent(MarketItemsRefreshFailedEvent marketItemsRefreshFailedEvent) {
        sendEvent(EVENT_MARKET_ITEMS_REFRESH_FAILED, new JSONObject());
    }

    /**
     * The item id is read from the purchasable item carried by the event.
     */
    @Subscribe
    public void onMarketPurchaseCancelledEvent(MarketPurchaseCancelledEvent marketPurchaseCancelledEvent) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("itemId", marketPurchaseCancelledEvent.getPurchasableVirtualItem().getItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_MARKET_PURCHASE_CANCELLED);
        }
        sendEvent(EVENT_MARKET_PURCHASE_CANCELLED, extra);
    }

    /**
     * The cast requires the item's purchase type to be PurchaseWithMarket; only JSONException is
     * caught in this method.
     */
    @Subscribe
    public void onMarketPurchaseEvent(MarketPurchaseEvent marketPurchaseEvent) {
        JSONObject extra = new JSONObject();
        try {
            PurchasableVirtualItem pvi = marketPurchaseEvent.PurchasableVirtualItem;
            extra.put("itemId", pvi.getItemId());

            PurchaseWithMarket marketPurchase = (PurchaseWithMarket) pvi.getPurchaseType();
            MarketItem item = marketPurchase.getMarketItem();
            // Price fields are added only when a market item is present; otherwise the payload
            // holds just itemId.
            if (item != null) {
                extra.put("productId", item.getProductId());
                extra.put("marketPriceMicros", item.getMarketPriceMicros());
                extra.put("marketCurrencyCode", item.getMarketCurrencyCode());
                extra.put("defaultPrice", item.getPrice());

                // The flag is cleared before the stats are put, so at most one market purchase
                // event per component instance carries conversionStats.
                if (mNeedsConversionPurchaseStats) {
                    mNeedsConversionPurchaseStats = false;
                    extra.put("conversionStats", generateConversionStats());
                }
            }
        } catch(JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_MARKET_PURCHASE);
        }
        sendEvent(EVENT_MARKET_PURCHASE, extra);
    }

    @Subscribe
    public void onMarketPurchaseStartedEvent(MarketPurchaseStartedEvent marketPurchaseStartedEvent) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("itemId", marketPurchaseStartedEvent.getPurchasableVirtualItem().getItemId());
        } catch(JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_MARKET_PURCHASE_STARTED);
        }
        sendEvent(EVENT_MARKET_PURCHASE_STARTED, extra);
    }

    @Subscribe
    public void onMarketRefundEvent(MarketRefundEvent marketRefundEvent) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("itemId", marketRefundEvent.getPurchasableVirtualItem().getItemId());
        } catch(JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_MARKET_REFUND);
        }
        sendEvent(EVENT_MARKET_REFUND, extra);
    }

    /**
     * Sends the restore outcome as the boolean under "success".
     */
    @Subscribe
    public void onRestoreTransactionsFinishedEvent(RestoreTransactionsFinishedEvent restoreTransactionsFinishedEvent) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("success", restoreTransactionsFinishedEvent.isSuccess());
        } catch(JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_RESTORE_TRANSACTIONS_FINISHED);
        }
        sendEvent(EVENT_RESTORE_TRANSACTIONS_FINISHED, extra);
    }

    @Subscribe
    public void onRestoreTransactionsStartedEvent(RestoreTransactionsStartedEvent restoreTransactionsStartedEvent) {
        sendEvent(EVENT_RESTORE_TRANSACTIONS_STARTED, new JSONObject());
    }


    /**
     * Marks the store as initialized so the next retrieveComponentMeta returns the economy model,
     * then emits the init event with each item's balance, equipped and upgrade state.
     */
    @Subscribe
    public void onDralatecStoreInitializedEvent(DralatecStoreInitializedEvent dralatecStoreInitializedEvent) {
        // Maps each item id to an object holding its balance. Goods may also carry "equipped" and
        // "currentUpgrade".
        JSONObject items = new JSONObject();

        /* add currencies balance */
        for (VirtualCurrency currency : StoreInfo.getCurrencies()) {
            try {
                JSONObject itemJson = new JSONObject();
                itemJson.put("balance", StorageManager.getVirtualCurrencyStorage().getBalance(currency.getItemId()));
                items.put(currency.getItemId(), itemJson);
            } catch (JSONException e) {
                DralatecUtils.LogError(TAG, "Couldn't add balance of " + currency.getItemId() + " on StoreController initialization.");
            }
        }


        /* add goods balance, upgrade, equipped */
        for(VirtualGood good : StoreInfo.getGoods()) {
            try{
                JSONObject itemJson = new JSONObject();
                itemJson.put("balance", StorageManager.getVirtualGoodsStorage().getBalance(good.getItemId()));
                // The item object is added to items before its optional fields are set. Because
                // items holds a reference to the same object, the later puts still show up, and
                // the balance stays in place even if a later put throws.
                items.put(good.getItemId(), itemJson);

                // Only equippable goods get an "equipped" flag.
                if (good instanceof EquippableVG) {
                    itemJson.put("equipped", StorageManager.getVirtualGoodsStorage().isEquipped(good.getItemId()));
                }

                // Only goods with upgrades get "currentUpgrade", using "none" for an empty id as
                // in onGoodUpgradeEvent.
                if (StoreInfo.hasUpgrades(good.getItemId())) {
                    String vguId = StorageManager.getVirtualGoodsStorage().getCurrentUpgrade(good.getItemId());
                    itemJson.put("currentUpgrade", TextUtils.isEmpty(vguId) ? "none" : vguId);
                }
            } catch (JSONException e) {
                DralatecUtils.LogError(TAG, "Couldn't add balance/upgrade/equipped of " +
                        good.getItemId() + " on StoreController initialization.");
            }
        }

        // The flag is set after the payload is built and before the event is sent. This is the
        // signal retrieveComponentMeta waits for.
        SharedPreferences preferences = DralatecApp.getAppContext().getSharedPreferences("store.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(META_STORE_INITIALIZED, true);
        editor.commit();


        sendEvent(EVENT_SC_INITIALIZED, items);
    }

    /**
     * The store error code is sent under the key "message".
     */
    @Subscribe
    public void onUnexpectedStoreErrorEvent(UnexpectedStoreErrorEvent unexpectedStoreErrorEvent) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("message", unexpectedStoreErrorEvent.getErrorCode());
        } catch(JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_UNEXPECTED_ERROR);
        }
        sendEvent(EVENT_UNEXPECTED_ERROR, extra);
    }
}
