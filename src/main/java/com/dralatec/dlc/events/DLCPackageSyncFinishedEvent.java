package com.dralatec.dlc.events;

/**
 * This event will be raised every time a package is been successfully synced.
 * <p/>
 * The event holds the ID of the package that finished being synced.
 */
public class DLCPackageSyncFinishedEvent extends BaseDLCPackageSyncEvent {
    /**
     * Raised after one package syncs successfully; it carries only the package ID.
     */
    public DLCPackageSyncFinishedEvent(String packageId) {
        super(packageId);
    }
}
