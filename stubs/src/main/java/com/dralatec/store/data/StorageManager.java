// Stand-in for the store module (economy), which is not part of this source.
package com.dralatec.store.data;

public class StorageManager {
    private static final VirtualCurrencyStorage sCurrencyStorage = new VirtualCurrencyStorage();
    private static final VirtualGoodsStorage sGoodsStorage = new VirtualGoodsStorage();

    public static VirtualCurrencyStorage getVirtualCurrencyStorage() {
        return sCurrencyStorage;
    }

    public static VirtualGoodsStorage getVirtualGoodsStorage() {
        return sGoodsStorage;
    }
}
