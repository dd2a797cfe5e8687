package com.dralatec.highway.events;

/**
 * Posted when the Highway uid changes, as a user logs in or out.
 */
public class HighwayUidChangedEvent {
}
