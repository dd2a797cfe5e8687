/*
 * Marker event with no fields; the event's type alone carries its meaning.
 */
package com.dralatec.gifting.events;

public class GrowGiftingInitializedEvent {}
