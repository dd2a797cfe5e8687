package com.dralatec.gifting.events;

/**
 * This event is fired when DralatecGifting has been initialized and is ready to make
 * business process
 */
public class DralatecGiftingInitializedEvent {

}
