// Stand-in for the store module (economy), which is not part of this source.
package com.dralatec.store.data;

import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.store.domain.MarketItem;
import com.dralatec.store.domain.VirtualItem;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.VirtualGood;
import com.dralatec.store.exceptions.VirtualItemNotFoundException;
import com.dralatec.store.purchaseTypes.PurchaseWithMarket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The economy model, loaded from the JSON stored in KeyValueStorage at "meta.storeinfo":
 * <pre>
 * {"currencies": [{"itemId": "coins"}],
 *  "goods": [{"itemId": "sword",
 *             "equippable": true,                   (optional, default false)
 *             "upgrades": ["sword_up1"],            (optional)
 *             "market": {"productId": "p.sword",    (optional; all four fields required)
 *                        "price": 0.99,
 *                        "marketPriceMicros": 990000,
 *                        "marketCurrencyCode": "USD"}}]}
 * </pre>
 * Both arrays and every "itemId" are required. A good with "market" is bought with
 * PurchaseWithMarket; any other good has no purchase type. Until a model loads, the model is empty.
 */
public class StoreInfo {
    private static final String TAG = "DRALATEC StoreInfo";

    private static List<VirtualCurrency> sCurrencies = Collections.emptyList();
    private static List<VirtualGood> sGoods = Collections.emptyList();
    private static HashMap<String, VirtualItem> sItems = new HashMap<String, VirtualItem>();
    private static Set<String> sGoodsWithUpgrades = new HashSet<String>();

    /**
     * Loads the stored model. Returns false, keeping the previously loaded model, when no model is
     * stored or it can't be parsed.
     */
    public static synchronized boolean loadFromDB() {
        String model = KeyValueStorage.getValue("meta.storeinfo");
        if (model == null) {
            DralatecUtils.LogError(TAG, "No economy model stored");
            return false;
        }
        try {
            JSONObject json = new JSONObject(model);
            List<VirtualCurrency> currencies = new ArrayList<VirtualCurrency>();
            List<VirtualGood> goods = new ArrayList<VirtualGood>();
            HashMap<String, VirtualItem> items = new HashMap<String, VirtualItem>();
            Set<String> goodsWithUpgrades = new HashSet<String>();

            JSONArray currenciesJSON = json.getJSONArray("currencies");
            for (int i = 0; i < currenciesJSON.length(); i++) {
                VirtualCurrency currency = new VirtualCurrency(currenciesJSON.getJSONObject(i).getString("itemId"));
                currencies.add(currency);
                items.put(currency.getItemId(), currency);
            }

            JSONArray goodsJSON = json.getJSONArray("goods");
            for (int i = 0; i < goodsJSON.length(); i++) {
                JSONObject goodJSON = goodsJSON.getJSONObject(i);
                String itemId = goodJSON.getString("itemId");
                PurchaseWithMarket purchaseType = null;
                JSONObject market = goodJSON.optJSONObject("market");
                if (market != null) {
                    purchaseType = new PurchaseWithMarket(new MarketItem(market.getString("productId"),
                            market.getDouble("price"), market.getLong("marketPriceMicros"),
                            market.getString("marketCurrencyCode")));
                }
                VirtualGood good = goodJSON.optBoolean("equippable")
                        ? new EquippableVG(itemId, purchaseType) : new VirtualGood(itemId, purchaseType);
                goods.add(good);
                items.put(itemId, good);
                JSONArray upgrades = goodJSON.optJSONArray("upgrades");
                if (upgrades != null && upgrades.length() > 0) {
                    goodsWithUpgrades.add(itemId);
                }
            }

            sCurrencies = currencies;
            sGoods = goods;
            sItems = items;
            sGoodsWithUpgrades = goodsWithUpgrades;
            return true;
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't parse the economy model: " + e.getMessage());
            return false;
        }
    }

    public static synchronized List<VirtualCurrency> getCurrencies() {
        return sCurrencies;
    }

    public static synchronized List<VirtualGood> getGoods() {
        return sGoods;
    }

    /**
     * True when the good lists at least one upgrade in the model.
     */
    public static synchronized boolean hasUpgrades(String goodItemId) {
        return sGoodsWithUpgrades.contains(goodItemId);
    }

    public static synchronized VirtualItem getItemByItemId(String itemId) throws VirtualItemNotFoundException {
        VirtualItem item = sItems.get(itemId);
        if (item == null) {
            throw new VirtualItemNotFoundException(itemId);
        }
        return item;
    }
}
