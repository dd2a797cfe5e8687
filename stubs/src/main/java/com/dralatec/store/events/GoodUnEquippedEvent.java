// Stand-in for the store module (economy), which is not part of this source.
package com.dralatec.store.events;

public class GoodUnEquippedEvent {
    private final String mItemId;

    public GoodUnEquippedEvent(String itemId) {
        mItemId = itemId;
    }

    public String getGoodItemId() {
        return mItemId;
    }
}
