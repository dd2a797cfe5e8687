/*
 * Marker event with no fields, signaling that gift retrieval started.
 */
package com.dralatec.gifting.events;

public class GiftsRetrieveStartedEvent {}
