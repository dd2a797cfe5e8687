package com.dralatec.dlc.events;

import com.dralatec.dlc.DLCSyncErrorCodes;

/**
 * This event is raised whenever something has gone wrong during the sync
 * process of a specific package.
 * <p/>
 * The event will contain the ID of the package to which it pertains to and a
 * {@link DLCSyncErrorCodes} code to indicate what went wrong.
 */
public class DLCPackageSyncFailedEvent extends BaseDLCPackageSyncEvent {
    /**
     * Unlike the message, this code is not final and can be reassigned after the event is raised.
     */
    public DLCSyncErrorCodes ErrorCode;

    /**
     * A human-friendly description of the error
     */
    public final String ErrorMessage;

    public DLCPackageSyncFailedEvent(String packageId, DLCSyncErrorCodes code,
                                     String errorMessage) {
        super(packageId);
        this.ErrorCode = code;
        this.ErrorMessage = errorMessage;
    }
}
