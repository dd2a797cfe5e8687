// Stand-in for the store module (economy), which is not part of this source.
package com.dralatec.store;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.events.DralatecStoreInitializedEvent;
import com.dralatec.store.events.MarketItemsRefreshFailedEvent;
import com.dralatec.store.events.MarketItemsRefreshStartedEvent;

/**
 * The store's entry point. There is no billing service behind this stand-in: the market answers
 * unpaid, so a market refresh always fails and no purchase can go through.
 */
public class DralatecStore {
    private static final String TAG = "DRALATEC DralatecStore";

    private static DralatecStore sInstance;

    public static synchronized DralatecStore getInstance() {
        if (sInstance == null) {
            sInstance = new DralatecStore();
        }
        return sInstance;
    }

    private DralatecStore() {
    }

    /**
     * Loads the economy model from storage (an unloadable model leaves the previous, or empty,
     * one), posts DralatecStoreInitializedEvent and refreshes market items.
     */
    public void initialize() {
        if (!StoreInfo.loadFromDB()) {
            DralatecUtils.LogError(TAG, "Economy model couldn't be loaded; keeping the previous one");
        }
        BusProvider.getInstance().post(new DralatecStoreInitializedEvent());
        refreshMarketItemsDetails();
    }

    /**
     * Posts MarketItemsRefreshStartedEvent, then MarketItemsRefreshFailedEvent, since the market
     * can't be reached.
     */
    public void refreshMarketItemsDetails() {
        BusProvider.getInstance().post(new MarketItemsRefreshStartedEvent());
        DralatecUtils.LogWarning(TAG, "No billing service: market items refresh failed");
        BusProvider.getInstance().post(new MarketItemsRefreshFailedEvent());
    }
}
