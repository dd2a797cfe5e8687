/*
 * Event carrying a gift whose sending failed, with the error message.
 */
package com.dralatec.gifting.events;

import com.dralatec.gifting.Gift;

public class GiftSendFailedEvent extends BaseGiftEvent {

    public String ErrorMessage;

    public GiftSendFailedEvent(Gift g, String err) {
        super(g);
        ErrorMessage = err;
    }
}
