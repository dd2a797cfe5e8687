// Stand-in for the store module (economy), which is not part of this source.
package com.dralatec.store.data;

import com.dralatec.data.KeyValueStorage;

/**
 * Goods balances plus, per good, whether it is equipped and its current upgrade.
 */
public class VirtualGoodsStorage extends VirtualItemStorage {

    VirtualGoodsStorage() {
        super("store.good.");
    }

    public boolean isEquipped(String itemId) {
        return "true".equals(KeyValueStorage.getValue(keyFor(itemId, "equipped")));
    }

    public void setEquipped(String itemId, boolean equipped) {
        KeyValueStorage.setValue(keyFor(itemId, "equipped"), String.valueOf(equipped));
    }

    /**
     * The id of the good's current upgrade, or null when none is applied.
     */
    public String getCurrentUpgrade(String itemId) {
        return KeyValueStorage.getValue(keyFor(itemId, "currentUpgrade"));
    }

    /**
     * A null upgrade id removes the current upgrade.
     */
    public void setCurrentUpgrade(String itemId, String upgradeItemId) {
        if (upgradeItemId == null) {
            KeyValueStorage.deleteKeyValue(keyFor(itemId, "currentUpgrade"));
        } else {
            KeyValueStorage.setValue(keyFor(itemId, "currentUpgrade"), upgradeItemId);
        }
    }
}
