/*
 * Translates store-library events into highway reports: each @Subscribe handler turns one store
 * event into a JSONObject payload and hands it to sendEvent under a fixed event name. The class
 * also supplies data for the highway hooks: current item balances, billing service names, and a
 * one-time store-info payload. The boolean "com.dralatec.HWMetaStore" in the "store.prefs" shared
 * preferences links the two paths. The store-initialized handler sets it to true, and
 * buildStoreInitData clears it when it reports the stored "meta.storeinfo". The conversionPending
 * field makes sure conversion stats are attached to at most one market purchase, and setFlags can
 * switch it off before that happens.
 */
package com.dralatec.highway.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.HighwayClient;
import com.dralatec.store.DralatecStore;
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

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreHighwayComponent extends HighwayComponent {
    private static final String TAG = "DRALATEC/StoreHighwayComponent";

    /**
     * flags must be non-null because contains is called on it directly. economyModel always
     * follows the current list. conversionPending can only be switched off here, never back on:
     * after a call without "conversion.purchase.state", a later call that includes it does not
     * restore it.
     */
    @Override
    public void setFlags(List<String> flags) {
        if (flags.contains("economyModel")) {
            economyModel = true;
        } else {
            economyModel = false;
        }

        if (!flags.contains("conversion.purchase.state")) {
            conversionPending = false;
        }
    }

    /**
     * Returns null in three cases: the preferences cannot be read, the report flag is false, or no
     * store info has been stored. Otherwise it returns {"economyModel": <parsed store info>} and
     * clears the flag, so the same info is not reported twice.
     */
    @Override
    protected JSONObject buildStoreInitData() {
        String storeInfoJson = KeyValueStorage.getValue("meta.storeinfo");

        SharedPreferences storeControllerPrefs;
        boolean reportStoreInfo;
        try {
            Context ctx = DralatecApp.getAppContext();
            storeControllerPrefs =
                    ctx.getSharedPreferences("store.prefs", Context.MODE_PRIVATE);
            reportStoreInfo = storeControllerPrefs
                    .getBoolean("com.dralatec.HWMetaStore", false);
        } catch (Exception e) {
            DralatecUtils.LogError(TAG,
                    "Something happen when tried to get store initialization status for HW. error: "
                    + e.getMessage());
            return null;
        }

        // Both conditions are needed. If the flag is set but "meta.storeinfo" is absent, the flag
        // stays true and the info is reported on a later call once it is stored.
        if (reportStoreInfo && storeInfoJson != null) {
            // The flag is cleared with a synchronous commit before the JSON is parsed. This means
            // even a parse failure consumes it.
            SharedPreferences.Editor editor = storeControllerPrefs.edit();
            editor.putBoolean("com.dralatec.HWMetaStore", false);
            editor.commit();

            JSONObject eventExtraInfo = new JSONObject();
            try {
                // If the stored text is not valid JSON, the error is logged and an empty object is
                // returned instead of null.
                eventExtraInfo.put("economyModel", new JSONObject(storeInfoJson));
            } catch (JSONException e) {
                DralatecUtils.LogError(TAG, "Unexpected error while trying to put meta-data into "
                        + "json object.");
            }
            return eventExtraInfo;
        }

        return null;
    }

    @Override
    protected JSONObject buildBalancesData() {
        // All item balances are nested under a single "balances" key. If that put fails, an empty
        // object is still returned rather than null.
        JSONObject balances = HighwayClient.toJsonObject(StoreInventory.allItemsBalances());
        JSONObject data = new JSONObject();

        try {
            data.put("balances", balances);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Unexpected error while trying to put meta-data into "
                    + "json object.");
        }

        return data;
    }

    /**
     * Meta-data, sends all the service names of StoreController to HW.
     * @param msg the JSONObject that should contain the services strings.
     */
    @Override
    public void addServiceNames(JSONObject msg) {

        /** Services **/
        HighwayClient.putServiceName(msg, "sv", DralatecStore.class.getName());

        /** Billing Services **/
        HighwayClient.putServiceName(msg, "gv", "com.dralatec.store.billing.google.GooglePlayIabService");
        HighwayClient.putServiceName(msg, "zv", "com.dralatec.store.billing.amazon.AmazonIabService");
    }

    /** StoreController events **/
    @Subscribe public void onBillingNotSupportedEvent(BillingNotSupportedEvent billingNotSupportedEvent) {
        // Events without details are still sent, with an empty JSONObject rather than null as the
        // payload.
        this.sendEvent("st_billing_not_supported", new JSONObject());
    }
    @Subscribe public void onBillingSupportedEvent(BillingSupportedEvent billingSupportedEvent) {
        this.sendEvent("st_billing_supported", new JSONObject());
    }
    @Subscribe public void onCurrencyBalanceChangedEvent(CurrencyBalanceChangedEvent currencyBalanceChangedEvent) {
        JSONObject eventExtraInfo = new JSONObject();
        // The puts run in order inside one try block. If one of them fails, the event is still
        // sent carrying only the fields added before the failure.
        try {
            eventExtraInfo.put("itemId", currencyBalanceChangedEvent.getCurrencyItemId());
            eventExtraInfo.put("balance", currencyBalanceChangedEvent.getBalance());
            eventExtraInfo.put("amountAdded", currencyBalanceChangedEvent.getAmountAdded());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: st_c_balance_changed");
        }
        this.sendEvent("st_c_balance_changed", eventExtraInfo);
    }
    @Subscribe public void onGoodBalanceChangedEvent(GoodBalanceChangedEvent goodBalanceChangedEvent) {
        JSONObject eventExtraInfo = new JSONObject();
        try {
            eventExtraInfo.put("itemId", goodBalanceChangedEvent.getGoodItemId());
            eventExtraInfo.put("balance", goodBalanceChangedEvent.getBalance());
            eventExtraInfo.put("amountAdded", goodBalanceChangedEvent.getAmountAdded());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: st_g_balance_changed");
        }
        this.sendEvent("st_g_balance_changed", eventExtraInfo);
    }
    @Subscribe public void onGoodEquippedEvent(GoodEquippedEvent goodEquippedEvent) {
        JSONObject eventExtraInfo = new JSONObject();
        try {
            eventExtraInfo.put("itemId", goodEquippedEvent.getGoodItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: st_g_equipped");
        }
        this.sendEvent("st_g_equipped", eventExtraInfo);
    }
    @Subscribe public void onGoodUnEquippedEvent(GoodUnEquippedEvent goodUnEquippedEvent) {
        JSONObject eventExtraInfo = new JSONObject();
        try {
            eventExtraInfo.put("itemId", goodUnEquippedEvent.getGoodItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: st_g_unequipped");
        }
        this.sendEvent("st_g_unequipped", eventExtraInfo);
    }
    @Subscribe public void onGoodUpgradeEvent(GoodUpgradeEvent goodUpgradeEvent) {
        JSONObject eventExtraInfo = new JSONObject();
        try {
            eventExtraInfo.put("itemId", goodUpgradeEvent.getGoodItemId());
            String currentUpgrade = goodUpgradeEvent.getCurrentUpgrade();
            // TextUtils.isEmpty is true for both null and "". A good with no current upgrade is
            // therefore reported as "none", never as an empty or missing value.
            eventExtraInfo.put("currentUpgradeItemId", TextUtils.isEmpty(currentUpgrade) ? "none" : currentUpgrade);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: st_g_upgrade");
        }
        this.sendEvent("st_g_upgrade", eventExtraInfo);
    }
    @Subscribe public void onIabServiceStartedEvent(IabServiceStartedEvent iabServiceStartedEvent) {
        this.sendEvent("st_iab_service_started", new JSONObject());
    }
    @Subscribe public void onIabServiceStoppedEvent(IabServiceStoppedEvent iabServiceStoppedEvent) {
        this.sendEvent("st_iab_service_stopped", new JSONObject());
    }
    @Subscribe public void onItemPurchasedEvent(ItemPurchasedEvent itemPurchasedEvent) {
        JSONObject eventExtraInfo = new JSONObject();
        try {
            eventExtraInfo.put("itemId", itemPurchasedEvent.getItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: st_item_purchased");
        }
        this.sendEvent("st_item_purchased", eventExtraInfo);
    }
    @Subscribe public void onItemPurchaseStartedEvent(ItemPurchaseStartedEvent itemPurchaseStartedEvent) {
        JSONObject eventExtraInfo = new JSONObject();
        try {
            eventExtraInfo.put("itemId", itemPurchaseStartedEvent.getItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: st_item_purchase_start");
        }
        this.sendEvent("st_item_purchase_start", eventExtraInfo);
    }
    @Subscribe public void onMarketItemsRefreshFinishedEvent(MarketItemsRefreshFinishedEvent marketItemsRefreshFinishedEvent) {
        this.sendEvent("st_market_items_refresh_finished", new JSONObject());
    }
    @Subscribe public void onMarketItemsRefreshStartedEvent(MarketItemsRefreshStartedEvent marketItemsRefreshStartedEvent) {
        this.sendEvent("st_market_items_refresh_started", new JSONObject());
    }
    @Subscribe public void onMarketItemsRefreshFailedEvent(MarketItemsRefreshFailedEvent marketItemsRefreshFailedEvent) {
        this.sendEvent("st_market_items_refresh_failed", new JSONObject());
    }
    @Subscribe public void onMarketPurchaseCancelledEvent(MarketPurchaseCancelledEvent marketPurchaseCancelledEvent) {
        JSONObject eventExtraInfo = new JSONObject();
        try {
            eventExtraInfo.put("itemId", marketPurchaseCancelledEvent.getPurchasableVirtualItem().getItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: st_market_purchase_cancel");
        }
        this.sendEvent("st_market_purchase_cancel", eventExtraInfo);
    }

    /**
     * One-shot switch for attaching conversion stats. It starts true and is cleared either by
     * setFlags or by the first market purchase whose item has a MarketItem.
     */
    private boolean conversionPending = true;

    @Subscribe public void onMarketPurchaseEvent(MarketPurchaseEvent marketPurchaseEvent) {
        JSONObject eventExtraInfo = new JSONObject();
        try {
            // The item is read through a public field, not a getter.
            PurchasableVirtualItem purchasableVirtualItem = marketPurchaseEvent.PurchasableVirtualItem;
            eventExtraInfo.put("itemId", purchasableVirtualItem.getItemId());
            // The cast requires the item's purchase type to be PurchaseWithMarket. Any other type
            // throws ClassCastException, which the catch below does not handle.
            PurchaseWithMarket purchaseType = (PurchaseWithMarket) purchasableVirtualItem.getPurchaseType();
            MarketItem marketItem = purchaseType.getMarketItem();
            // With no MarketItem, only itemId is sent and conversionPending is left unchanged. The
            // stats then go with a later purchase that does have market details.
            if (marketItem != null) {
                eventExtraInfo.put("productId", marketItem.getProductId());
                eventExtraInfo.put("marketPriceMicros", marketItem.getMarketPriceMicros());
                eventExtraInfo.put("marketCurrencyCode", marketItem.getMarketCurrencyCode());
                eventExtraInfo.put("defaultPrice", marketItem.getPrice());

                // The switch is cleared before buildConversionStats runs. So even if the put
                // fails, stats are attached at most once per component instance.
                if (conversionPending) {
                    conversionPending = false;
                    eventExtraInfo.put("conversionStats", buildConversionStats());
                }
            }
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: st_market_purchase");
        }
        this.sendEvent("st_market_purchase", eventExtraInfo);
    }
    @Subscribe public void onMarketPurchaseStartedEvent(MarketPurchaseStartedEvent marketPurchaseStartedEvent) {
        JSONObject eventExtraInfo = new JSONObject();
        try {
            eventExtraInfo.put("itemId", marketPurchaseStartedEvent.getPurchasableVirtualItem().getItemId());
            // If isFraudProtection does not exist at runtime, the event is still sent, carrying
            // itemId but no "fp" key.
            eventExtraInfo.put("fp", marketPurchaseStartedEvent.isFraudProtection());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: st_market_purchase_start");
        } catch (NoSuchMethodError e) { // Support for older versions of dralatec-store
            DralatecUtils.LogError(TAG, e.getLocalizedMessage() + ". Probably using an old version of DralatecStore.");
        }
        this.sendEvent("st_market_purchase_start", eventExtraInfo);
    }
    @Subscribe public void onMarketRefundEvent(MarketRefundEvent marketRefundEvent) {
        JSONObject eventExtraInfo = new JSONObject();
        try {
            eventExtraInfo.put("itemId", marketRefundEvent.getPurchasableVirtualItem().getItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: st_market_refund");
        }
        this.sendEvent("st_market_refund", eventExtraInfo);
    }
    @Subscribe public void onRestoreTransactionsFinishedEvent(RestoreTransactionsFinishedEvent restoreTransactionsFinishedEvent) {
        JSONObject eventExtraInfo = new JSONObject();
        try {
            // The outcome of the restore is passed on as a boolean under "success".
            eventExtraInfo.put("success", restoreTransactionsFinishedEvent.isSuccess());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: st_restore_transactions_finished");
        }
        this.sendEvent("st_restore_transactions_finished", eventExtraInfo);
    }
    @Subscribe public void onRestoreTransactionsStartedEvent(RestoreTransactionsStartedEvent restoreTransactionsStartedEvent) {
        this.sendEvent("st_restore_transactions_started", new JSONObject());
    }
    /**
     * The per-item balances, equipped and upgrade states go into eventExtraInfo, which the event
     * is sent with.
     */
    @Subscribe public void onDralatecStoreInitializedEvent(DralatecStoreInitializedEvent dralatecStoreInitializedEvent) {
        // Currencies and goods share one flat object keyed by item id. If a good has the same id
        // as a currency, the good's entry replaces the currency's.
        JSONObject eventExtraInfo = new JSONObject();
        // Each currency becomes {"balance": n}. A failure on one item is logged and the loop moves
        // on, so the other items are still reported.
        for (VirtualCurrency virtualCurrency : StoreInfo.getCurrencies()) {
            try {
                JSONObject curr = new JSONObject();
                curr.put("balance", StorageManager.getVirtualCurrencyStorage().getBalance(virtualCurrency.getItemId()));
                eventExtraInfo.put(virtualCurrency.getItemId(), curr);
            } catch (JSONException e) {
                DralatecUtils.LogError(TAG, "Couldn't add balance of " + virtualCurrency.getItemId() + " on StoreController initialization.");
            }
        }
        for (VirtualGood virtualGood : StoreInfo.getGoods()) {
            try {
                JSONObject good = new JSONObject();
                good.put("balance", StorageManager.getVirtualGoodsStorage().getBalance(virtualGood.getItemId()));
                // The good's object is added before "equipped" and "currentUpgrade" are put into
                // it. Because the same object is stored by reference, those later fields still
                // appear in the event. Example: {"shield": {"balance": 1, "equipped": true,
                // "currentUpgrade": "none"}}.
                eventExtraInfo.put(virtualGood.getItemId(), good);

                // Only equippable goods get an "equipped" key.
                if (virtualGood instanceof EquippableVG) {
                    good.put("equipped", StorageManager.getVirtualGoodsStorage().isEquipped(virtualGood.getItemId()));
                }

                // Only goods that have upgrades get a "currentUpgrade" key. As in
                // onGoodUpgradeEvent, an empty value is reported as "none".
                if (StoreInfo.hasUpgrades(virtualGood.getItemId())) {
                    String currentUpgradeItemId = StorageManager.getVirtualGoodsStorage().getCurrentUpgrade(virtualGood.getItemId());
                    good.put("currentUpgrade", TextUtils.isEmpty(currentUpgradeItemId) ? "none" : currentUpgradeItemId);
                }
            } catch (JSONException e) {
                DralatecUtils.LogError(TAG, "Couldn't add balance/upgrade/equipped of " + virtualGood.getItemId() + " on StoreController initialization.");
            }
        }

        // Unlike buildStoreInitData, this reads the preferences without a try block. The flag is
        // set with a synchronous commit before st_init is sent, so the next buildStoreInitData
        // call reports the stored store info.
        Context ctx = DralatecApp.getAppContext();
        SharedPreferences storeControllerPrefs = ctx.getSharedPreferences("store.prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storeControllerPrefs.edit();
        editor.putBoolean("com.dralatec.HWMetaStore", true);
        editor.commit();

        this.sendEvent("st_init", eventExtraInfo);
    }
    @Subscribe public void onUnexpectedStoreErrorEvent(UnexpectedStoreErrorEvent unexpectedStoreErrorEvent) {
        JSONObject eventExtraInfo = new JSONObject();
        try {
            // The error code is sent as its enum ordinal, not as text. The number depends on the
            // declaration order of the error-code enum; for example, the third constant is sent as
            // 2.
            eventExtraInfo.put("message", unexpectedStoreErrorEvent.getErrorCode().ordinal());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: st_unexpected_err");
        }
        this.sendEvent("st_unexpected_err", eventExtraInfo);
    }
}
