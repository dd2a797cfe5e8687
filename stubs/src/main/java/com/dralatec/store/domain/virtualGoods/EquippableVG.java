// Stand-in for the store module (economy), which is not part of this source.
package com.dralatec.store.domain.virtualGoods;

import com.dralatec.store.purchaseTypes.PurchaseType;

/**
 * A good that can be equipped; its equipped state is kept in the goods storage.
 */
public class EquippableVG extends VirtualGood {

    public EquippableVG(String itemId, PurchaseType purchaseType) {
        super(itemId, purchaseType);
    }
}
