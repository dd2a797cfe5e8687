package com.dralatec.dlc.events;

import java.util.ArrayList;
import java.util.List;

/**
 * This event carries the status of the packages for syncing.
 * <p/>
 * If {@link DLCPackagesStatusUpdateEvent#HasChanges} is <code>false</code> then we don't have
 * anything to sync.
 * <p/>
 * If {@link DLCPackagesStatusUpdateEvent#HasChanges} is <code>true</code> then the
 * {@link DLCPackagesStatusUpdateEvent#PackagesToSync} and
 * {@link DLCPackagesStatusUpdateEvent#PackagesDeleted}
 * is a list of packages that require syncing and packages that were deleted.
 */
public class DLCPackagesStatusUpdateEvent {

    /**
     * A boolean that basically carries true/false on whether this sync will require any work
     */
    public boolean HasChanges;

    /**
     * The list of packages queued for syncing
     */
    public final List<String> PackagesToSync = new ArrayList<String>();

    /**
     * The list of packages that were deleted
     */
    public final List<String> PackagesDeleted = new ArrayList<String>();

    /**
     * The given lists are copied into the final fields, so later changes to them are not seen and
     * a null list leaves the field empty; HasChanges is not checked against the lists.
     */
    public DLCPackagesStatusUpdateEvent(boolean hasChanges, List<String> packagesToSync, List<String> packagesToDelete) {
        this.HasChanges = hasChanges;
        if (packagesToSync != null) {
            this.PackagesToSync.addAll(packagesToSync);
        }

        if (packagesToDelete != null) {
            this.PackagesDeleted.addAll(packagesToDelete);
        }
    }
}
