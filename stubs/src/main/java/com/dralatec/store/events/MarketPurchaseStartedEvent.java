// Stand-in for the store module (economy), which is not part of this source.
package com.dralatec.store.events;

import com.dralatec.store.domain.PurchasableVirtualItem;

public class MarketPurchaseStartedEvent {
    private final PurchasableVirtualItem mPurchasableVirtualItem;

    public MarketPurchaseStartedEvent(PurchasableVirtualItem purchasableVirtualItem) {
        mPurchasableVirtualItem = purchasableVirtualItem;
    }

    public PurchasableVirtualItem getPurchasableVirtualItem() {
        return mPurchasableVirtualItem;
    }
}
