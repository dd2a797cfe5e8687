package com.dralatec.dlc.events;

/**
 * This event will be raised every time sync starts for a specific package.
 * <p/>
 * The event holds the ID of the package that is about to be synced.
 */
public class DLCPackageSyncStartedEvent extends BaseDLCPackageSyncEvent {
    /**
     * Raised before one package's sync begins; it carries only the package ID.
     */
    public DLCPackageSyncStartedEvent(String packageId) {
        super(packageId);
    }
}
