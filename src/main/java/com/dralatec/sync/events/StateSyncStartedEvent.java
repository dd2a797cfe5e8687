package com.dralatec.sync.events;

/**
 * This event gets dispatched when GrowSync starts running for the state
 * component.
 */
public class StateSyncStartedEvent {
}
