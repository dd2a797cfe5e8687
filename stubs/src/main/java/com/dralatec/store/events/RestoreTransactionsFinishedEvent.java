// Stand-in for the store module (economy), which is not part of this source.
package com.dralatec.store.events;

public class RestoreTransactionsFinishedEvent {
    private final boolean mSuccess;

    public RestoreTransactionsFinishedEvent(boolean success) {
        mSuccess = success;
    }

    public boolean isSuccess() {
        return mSuccess;
    }
}
