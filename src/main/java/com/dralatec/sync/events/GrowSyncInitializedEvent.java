package com.dralatec.sync.events;

/**
 * This class represents an event that gets dispatched when GrowSync is done
 * initializing.
 */
public class GrowSyncInitializedEvent {
}
