// Stand-in for the store module (economy), which is not part of this source.
package com.dralatec.store.events;

import com.dralatec.store.domain.PurchasableVirtualItem;

/**
 * Posted by the billing side when a market purchase went through.
 */
public class MarketPurchaseEvent {
    public final PurchasableVirtualItem PurchasableVirtualItem;

    public MarketPurchaseEvent(PurchasableVirtualItem purchasableVirtualItem) {
        PurchasableVirtualItem = purchasableVirtualItem;
    }
}
