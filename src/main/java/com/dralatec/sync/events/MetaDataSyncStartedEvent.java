package com.dralatec.sync.events;

/**
 * This event will be fired when meta-data sync is about to start.
 */
public class MetaDataSyncStartedEvent {
}
