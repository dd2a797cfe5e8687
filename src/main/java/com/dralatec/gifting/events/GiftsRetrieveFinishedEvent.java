/*
 * Event holding the list of gifts obtained when gift retrieval finishes.
 */
package com.dralatec.gifting.events;

import com.dralatec.gifting.Gift;

import java.util.List;

public class GiftsRetrieveFinishedEvent {

    public List<Gift> GivenGifts;

    public GiftsRetrieveFinishedEvent(List<Gift> gifts) {
        GivenGifts = gifts;
    }
}
