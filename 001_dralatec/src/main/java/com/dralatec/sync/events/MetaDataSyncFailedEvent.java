package com.dralatec.sync.events;

import com.dralatec.sync.MetaDataSyncErrorCode;

/**
 * This event will be fired when meta-data sync failed.
 */
public class MetaDataSyncFailedEvent {

    public MetaDataSyncErrorCode ErrorCode;
    public final String ErrorMessage;

    /**
     * Both values are stored as given, with no null check.
     */
    public MetaDataSyncFailedEvent(MetaDataSyncErrorCode errCode, String errMessage) {
        ErrorCode = errCode;
        ErrorMessage = errMessage;
    }

}
