// Stand-in for the store module (economy), which is not part of this source.
package com.dralatec.store.domain;

/**
 * Base of every item in the economy model.
 */
public abstract class VirtualItem {
    private final String mItemId;

    protected VirtualItem(String itemId) {
        mItemId = itemId;
    }

    public String getItemId() {
        return mItemId;
    }
}
