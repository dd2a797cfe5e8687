// Stand-in for the store module (economy), which is not part of this source.
package com.dralatec.store.domain;

import com.dralatec.store.purchaseTypes.PurchaseType;

/**
 * An item that can be bought; the purchase type is null when the model gives it none.
 */
public abstract class PurchasableVirtualItem extends VirtualItem {
    private final PurchaseType mPurchaseType;

    protected PurchasableVirtualItem(String itemId, PurchaseType purchaseType) {
        super(itemId);
        mPurchaseType = purchaseType;
    }

    public PurchaseType getPurchaseType() {
        return mPurchaseType;
    }
}
