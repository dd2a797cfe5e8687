/*
 * Event carrying a gift whose sending has finished.
 */
package com.dralatec.gifting.events;

import com.dralatec.gifting.Gift;

public class GiftSendFinishedEvent extends BaseGiftEvent {

    public GiftSendFinishedEvent(Gift g) {
        super(g);
    }
}
