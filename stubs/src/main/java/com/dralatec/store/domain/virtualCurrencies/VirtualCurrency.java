// Stand-in for the store module (economy), which is not part of this source.
package com.dralatec.store.domain.virtualCurrencies;

import com.dralatec.store.domain.VirtualItem;

public class VirtualCurrency extends VirtualItem {

    public VirtualCurrency(String itemId) {
        super(itemId);
    }
}
