package com.dralatec.sync.events;

import com.dralatec.sync.StateSyncErrorCode;

/**
 * This class represents an event that gets dispatched when a state sync
 * failed.
 */
public class StateSyncFailedEvent {
    public StateSyncErrorCode ErrorCode;
    public final String ErrorMessage;

    /**
     * Both values are stored as given, and neither is checked for null.
     */
    public StateSyncFailedEvent(StateSyncErrorCode errorCode, String errorMessage) {
        ErrorCode = errorCode;
        ErrorMessage = errorMessage;
    }
}
