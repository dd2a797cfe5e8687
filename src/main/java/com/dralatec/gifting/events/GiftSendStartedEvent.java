/*
 * Event carrying a gift whose sending has just started.
 */
package com.dralatec.gifting.events;

import com.dralatec.gifting.Gift;

public class GiftSendStartedEvent extends BaseGiftEvent {

    public GiftSendStartedEvent(Gift g) {
        super(g);
    }
}
