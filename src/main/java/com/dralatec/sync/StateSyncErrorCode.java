/*
 * State sync failure codes, each paired with a fixed integer that getValue returns.
 */
package com.dralatec.sync;

public enum StateSyncErrorCode {
    GENERAL_ERROR(0),
    SERVER_ERROR(1),
    UPDATE_STATE_ERROR(2),
    USER_ALREADY_CONNECTED(3);

    private int mValue;

    StateSyncErrorCode(int val) {
        mValue = val;
    }

    public int getValue() {
        return mValue;
    }
}
