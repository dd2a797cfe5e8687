// Stand-in for the store module (economy), which is not part of this source.
package com.dralatec.store;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.data.VirtualGoodsStorage;
import com.dralatec.store.data.VirtualItemStorage;
import com.dralatec.store.domain.VirtualItem;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.VirtualGood;
import com.dralatec.store.events.CurrencyBalanceChangedEvent;
import com.dralatec.store.events.GoodBalanceChangedEvent;
import com.dralatec.store.exceptions.VirtualItemNotFoundException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Balances of the items in the loaded economy model (StoreInfo).
 */
public class StoreInventory {
    private static final String TAG = "DRALATEC StoreInventory";

    public static int getVirtualItemBalance(String itemId) throws VirtualItemNotFoundException {
        return storageFor(StoreInfo.getItemByItemId(itemId)).getBalance(itemId);
    }

    /**
     * Adds amount to the item's balance and posts the currency or good balance event.
     */
    public static void giveVirtualItem(String itemId, int amount) throws VirtualItemNotFoundException {
        changeBalance(itemId, amount);
    }

    /**
     * Takes amount from the item's balance (it is not kept from going below 0) and posts the
     * balance event with a negative amountAdded.
     */
    public static void takeVirtualItem(String itemId, int amount) throws VirtualItemNotFoundException {
        changeBalance(itemId, -amount);
    }

    /**
     * {itemId: {"balance": n}} for every item in the model; equippable goods also carry
     * "equipped", and goods with a current upgrade carry "currentUpgrade".
     */
    public static HashMap<String, HashMap<String, Object>> allItemsBalances() {
        HashMap<String, HashMap<String, Object>> result = new HashMap<String, HashMap<String, Object>>();
        for (VirtualCurrency currency : StoreInfo.getCurrencies()) {
            HashMap<String, Object> values = new HashMap<String, Object>();
            values.put("balance", StorageManager.getVirtualCurrencyStorage().getBalance(currency.getItemId()));
            result.put(currency.getItemId(), values);
        }
        VirtualGoodsStorage goodsStorage = StorageManager.getVirtualGoodsStorage();
        for (VirtualGood good : StoreInfo.getGoods()) {
            HashMap<String, Object> values = new HashMap<String, Object>();
            values.put("balance", goodsStorage.getBalance(good.getItemId()));
            if (good instanceof EquippableVG) {
                values.put("equipped", goodsStorage.isEquipped(good.getItemId()));
            }
            String upgrade = goodsStorage.getCurrentUpgrade(good.getItemId());
            if (upgrade != null) {
                values.put("currentUpgrade", upgrade);
            }
            result.put(good.getItemId(), values);
        }
        return result;
    }

    /**
     * Sets the balances given in the same shape as allItemsBalances (numbers may be Integer, Long
     * or Double); "equipped" applies to equippable goods and "currentUpgrade" to goods, where
     * present ("none" or empty clears it). Every model item not given gets balance 0. Posts no
     * events. Returns false, changing nothing, when an item is not in the model or has no numeric
     * balance.
     */
    public static synchronized boolean resetAllItemsBalances(HashMap<String, HashMap<String, Object>> balances) {
        for (Map.Entry<String, HashMap<String, Object>> entry : balances.entrySet()) {
            try {
                StoreInfo.getItemByItemId(entry.getKey());
            } catch (VirtualItemNotFoundException e) {
                DralatecUtils.LogError(TAG, "Can't reset balances, item not in the model: " + entry.getKey());
                return false;
            }
            if (!(entry.getValue().get("balance") instanceof Number)) {
                DralatecUtils.LogError(TAG, "Can't reset balances, no balance for: " + entry.getKey());
                return false;
            }
        }

        VirtualGoodsStorage goodsStorage = StorageManager.getVirtualGoodsStorage();
        for (VirtualItem item : allItems()) {
            HashMap<String, Object> values = balances.get(item.getItemId());
            int balance = values == null ? 0 : ((Number) values.get("balance")).intValue();
            storageFor(item).setBalance(item.getItemId(), balance);
            if (values == null) {
                continue;
            }
            if (item instanceof EquippableVG && values.containsKey("equipped")) {
                goodsStorage.setEquipped(item.getItemId(), Boolean.TRUE.equals(values.get("equipped")));
            }
            if (item instanceof VirtualGood && values.containsKey("currentUpgrade")) {
                Object upgrade = values.get("currentUpgrade");
                boolean none = !(upgrade instanceof String) || "".equals(upgrade) || "none".equals(upgrade);
                goodsStorage.setCurrentUpgrade(item.getItemId(), none ? null : (String) upgrade);
            }
        }
        return true;
    }

    private static void changeBalance(String itemId, int amountAdded) throws VirtualItemNotFoundException {
        VirtualItem item = StoreInfo.getItemByItemId(itemId);
        VirtualItemStorage storage = storageFor(item);
        int balance;
        synchronized (StoreInventory.class) {
            balance = storage.getBalance(itemId) + amountAdded;
            storage.setBalance(itemId, balance);
        }
        DralatecUtils.LogDebug(TAG, "Balance of " + itemId + " changed by " + amountAdded + " to " + balance);
        if (item instanceof VirtualCurrency) {
            BusProvider.getInstance().post(new CurrencyBalanceChangedEvent(itemId, balance, amountAdded));
        } else {
            BusProvider.getInstance().post(new GoodBalanceChangedEvent(itemId, balance, amountAdded));
        }
    }

    private static List<VirtualItem> allItems() {
        List<VirtualItem> items = new ArrayList<VirtualItem>(StoreInfo.getCurrencies());
        items.addAll(StoreInfo.getGoods());
        return items;
    }

    private static VirtualItemStorage storageFor(VirtualItem item) {
        if (item instanceof VirtualCurrency) {
            return StorageManager.getVirtualCurrencyStorage();
        }
        return StorageManager.getVirtualGoodsStorage();
    }
}
