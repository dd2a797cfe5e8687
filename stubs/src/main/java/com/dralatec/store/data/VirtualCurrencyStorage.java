// Stand-in for the store module (economy), which is not part of this source.
package com.dralatec.store.data;

public class VirtualCurrencyStorage extends VirtualItemStorage {

    VirtualCurrencyStorage() {
        super("store.currency.");
    }
}
