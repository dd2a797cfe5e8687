package com.dralatec.dlc.events;

/**
 * A parent class for all DLC package sync related events.
 * <p/>
 * The events raised by DLC package sync logic will extend this class,
 * and carry the ID of the package they pertain to.
 */
public abstract class BaseDLCPackageSyncEvent {

    /**
     * A unique ID for this package
     */
    public final String PackageId;

    /**
     * Every package sync event is built through this, so the package ID is fixed once set.
     */
    protected BaseDLCPackageSyncEvent(String packageId){
        this.PackageId = packageId;
    }
}
