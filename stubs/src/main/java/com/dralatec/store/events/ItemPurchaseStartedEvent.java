// Stand-in for the store module (economy), which is not part of this source.
package com.dralatec.store.events;

public class ItemPurchaseStartedEvent {
    private final String mItemId;

    public ItemPurchaseStartedEvent(String itemId) {
        mItemId = itemId;
    }

    public String getItemId() {
        return mItemId;
    }
}
