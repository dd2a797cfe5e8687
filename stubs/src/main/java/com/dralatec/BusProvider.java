// Stand-in for the core module's bus holder, which is not part of this source.
package com.dralatec;

import com.squareup.otto.Bus;

/**
 * The application-wide event bus.
 */
public final class BusProvider {
    private static final Bus BUS = new Bus();

    public static Bus getInstance() {
        return BUS;
    }

    private BusProvider() {
    }
}
