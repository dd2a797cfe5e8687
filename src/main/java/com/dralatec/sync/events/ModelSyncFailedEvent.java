package com.dralatec.sync.events;

import com.dralatec.sync.ModelSyncErrorCode;

/**
 * This class represents an event that gets dispatched when a model sync
 * failed.
 */
public class ModelSyncFailedEvent {
    public ModelSyncErrorCode ErrorCode;
    public final String ErrorMessage;

    /**
     * Both values are stored as given, and neither is checked for null.
     */
    public ModelSyncFailedEvent(ModelSyncErrorCode errorCode, String errorMessage) {
        ErrorCode = errorCode;
        ErrorMessage = errorMessage;
    }
}
