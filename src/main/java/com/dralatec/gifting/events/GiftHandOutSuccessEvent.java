/*
 * Event carrying a gift that was handed out successfully.
 */
package com.dralatec.gifting.events;

import com.dralatec.gifting.Gift;

public class GiftHandOutSuccessEvent extends BaseGiftEvent {

    public GiftHandOutSuccessEvent(Gift g) {
        super(g);
    }
}
