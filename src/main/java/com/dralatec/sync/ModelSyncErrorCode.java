/*
 * Meta-data sync failure codes whose fixed integers failure events report as errorCode.
 */
package com.dralatec.sync;

public enum ModelSyncErrorCode {
    GENERAL_ERROR(0),
    SERVER_ERROR(1),
    UPDATE_MODEL_ERROR(2);

    private int mValue;

    ModelSyncErrorCode(int val) {
        mValue = val;
    }

    public int getValue() {
        return mValue;
    }
}
