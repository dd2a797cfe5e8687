// Stand-in for the store module (economy), which is not part of this source.
package com.dralatec.store.domain.virtualGoods;

import com.dralatec.store.domain.PurchasableVirtualItem;
import com.dralatec.store.purchaseTypes.PurchaseType;

public class VirtualGood extends PurchasableVirtualItem {

    public VirtualGood(String itemId, PurchaseType purchaseType) {
        super(itemId, purchaseType);
    }
}
