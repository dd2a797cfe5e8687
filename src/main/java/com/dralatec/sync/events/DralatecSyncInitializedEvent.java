package com.dralatec.sync.events;

/**
 * This event will be fired when Dralatec-Sync service is fully initialized.
 */
public class DralatecSyncInitializedEvent {
}
