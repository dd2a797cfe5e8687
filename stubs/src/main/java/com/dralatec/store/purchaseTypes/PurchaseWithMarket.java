// Stand-in for the store module (economy), which is not part of this source.
package com.dralatec.store.purchaseTypes;

import com.dralatec.store.domain.MarketItem;

/**
 * Bought with real money through the app market.
 */
public class PurchaseWithMarket extends PurchaseType {
    private final MarketItem mMarketItem;

    public PurchaseWithMarket(MarketItem marketItem) {
        mMarketItem = marketItem;
    }

    public MarketItem getMarketItem() {
        return mMarketItem;
    }
}
