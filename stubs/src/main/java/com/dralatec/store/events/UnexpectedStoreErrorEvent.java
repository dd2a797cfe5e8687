// Stand-in for the store module (economy), which is not part of this source.
package com.dralatec.store.events;

public class UnexpectedStoreErrorEvent {
    private final int mErrorCode;

    public UnexpectedStoreErrorEvent(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
