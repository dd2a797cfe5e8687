package com.dralatec.dlc.events;

/**
 * An event raised when Grow DLC is initialized.
 */
public class GrowDLCInitializedEvent {
}
