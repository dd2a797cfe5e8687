// Stand-in for the store module (economy), which is not part of this source.
package com.dralatec.store.events;

import com.dralatec.store.domain.PurchasableVirtualItem;

public class MarketRefundEvent {
    private final PurchasableVirtualItem mPurchasableVirtualItem;

    public MarketRefundEvent(PurchasableVirtualItem purchasableVirtualItem) {
        mPurchasableVirtualItem = purchasableVirtualItem;
    }

    public PurchasableVirtualItem getPurchasableVirtualItem() {
        return mPurchasableVirtualItem;
    }
}
