package com.dralatec.highway.core;

import com.squareup.otto.Bus;

/**
 * The bus of Highway's own events, beside the application's bus.
 */
public final class HighwayBusProvider {
    private static final Bus BUS = new Bus();

    /**
     * Otto's default Bus enforces the main thread, so register and post on it from there.
     */
    public static Bus getInstance() {
        return BUS;
    }

    private HighwayBusProvider() {
    }
}
