// Stand-in for the store module (economy), which is not part of this source.
package com.dralatec.store.data;

import com.dralatec.data.KeyValueStorage;

/**
 * Item balances in KeyValueStorage, under "<prefix><itemId>.balance"; a missing balance is 0.
 */
public abstract class VirtualItemStorage {
    private final String mPrefix;

    protected VirtualItemStorage(String prefix) {
        mPrefix = prefix;
    }

    protected String keyFor(String itemId, String field) {
        return mPrefix + itemId + "." + field;
    }

    public int getBalance(String itemId) {
        String value = KeyValueStorage.getValue(keyFor(itemId, "balance"));
        return value == null ? 0 : Integer.parseInt(value);
    }

    public void setBalance(String itemId, int balance) {
        KeyValueStorage.setValue(keyFor(itemId, "balance"), String.valueOf(balance));
    }
}
