package com.dralatec.sync.events;

import com.dralatec.sync.ModelSyncErrorCode;

/**
 * This event will be fired when meta-data sync failed.
 */
public class MetaDataSyncFailedEvent {

    public ModelSyncErrorCode ErrorCode;
    public final String ErrorMessage;

    /**
     * Both values are stored as given, with no null check.
     */
    public MetaDataSyncFailedEvent(ModelSyncErrorCode errCode, String errMessage) {
        ErrorCode = errCode;
        ErrorMessage = errMessage;
    }

}
