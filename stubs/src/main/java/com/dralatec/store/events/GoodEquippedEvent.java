// Stand-in for the store module (economy), which is not part of this source.
package com.dralatec.store.events;

public class GoodEquippedEvent {
    private final String mItemId;

    public GoodEquippedEvent(String itemId) {
        mItemId = itemId;
    }

    public String getGoodItemId() {
        return mItemId;
    }
}
