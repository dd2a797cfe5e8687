// Stand-in for the store module (economy), which is not part of this source.
package com.dralatec.store.events;

/**
 * Posted when a good's current upgrade changes; the upgrade is null when none is applied.
 */
public class GoodUpgradeEvent {
    private final String mGoodItemId;
    private final String mCurrentUpgrade;

    public GoodUpgradeEvent(String goodItemId, String currentUpgrade) {
        mGoodItemId = goodItemId;
        mCurrentUpgrade = currentUpgrade;
    }

    public String getGoodItemId() {
        return mGoodItemId;
    }

    public String getCurrentUpgrade() {
        return mCurrentUpgrade;
    }
}
