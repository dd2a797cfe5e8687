/*
 * Event carrying a gift whose hand-out failed, together with the error message.
 */
package com.dralatec.gifting.events;

import com.dralatec.gifting.Gift;

public class GiftHandOutFailedEvent extends BaseGiftEvent {

    public String ErrorMessage;

    public GiftHandOutFailedEvent(Gift g, String err) {
        super(g);
        ErrorMessage = err;
    }
}
