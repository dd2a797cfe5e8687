package com.dralatec.sync;

/**
 * An enumeration of possible State Sync errors.
 */
public enum StateSyncErrorCode {
    /**
     * Numeric values are fixed by the constructor, not by declaration order.
     */
    GENERAL_ERROR(0),
    SERVER_ERROR(1),
    UPDATE_STATE_ERROR(2);     // Error while trying to update state in model

    private int value;

    private StateSyncErrorCode(int val) {
        this.value = val;
    }

    public int getValue() {
        return value;
    }
}
