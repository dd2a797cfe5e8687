package com.dralatec.highway.events;

/**
 * Posted on the Highway bus when the device loses connectivity.
 */
public class HighwayNetworkDisconnectedEvent {
}
