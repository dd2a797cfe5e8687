package com.dralatec.sync.events;

/**
 * This event gets dispatched when GrowSync finished running for the state reset
 * component.
 */
public class StateResetFinishedEvent {
}
