/*
 * Event reporting that retrieving gifts failed, holding only the error message.
 */
package com.dralatec.gifting.events;

public class GiftsRetrieveFailedEvent {

    public String ErrorMessage;

    public GiftsRetrieveFailedEvent(String err) {
        ErrorMessage = err;
    }
}
