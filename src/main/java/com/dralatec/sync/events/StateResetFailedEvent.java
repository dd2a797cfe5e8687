package com.dralatec.sync.events;

import com.dralatec.sync.StateSyncErrorCode;

/**
 * This class represents an event that gets dispatched when a state reset
 * failed.
 */
public class StateResetFailedEvent {
    public StateSyncErrorCode ErrorCode;
    public final String ErrorMessage;

    /**
     * Both values are stored as given, and neither is checked for null.
     */
    public StateResetFailedEvent(StateSyncErrorCode errorCode, String errorMessage) {
        ErrorCode = errorCode;
        ErrorMessage = errorMessage;
    }
}
