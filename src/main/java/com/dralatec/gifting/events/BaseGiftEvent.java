/*
 * Base for gift events, holding the gift that each event concerns.
 */
package com.dralatec.gifting.events;

import com.dralatec.gifting.Gift;

public abstract class BaseGiftEvent {

    public Gift EventGift;

    protected BaseGiftEvent(Gift g) {
        EventGift = g;
    }
}
