package com.dralatec.sync.events;

/**
 * This event gets dispatched when GrowSync starts running for the model
 * component.
 */
public class ModelSyncStartedEvent {
}
