/*
 * Handles the reply to a request made for a StateSyncer. On success it clears the syncer's local
 * state, then overrides the server state and calls notifyStateResetFinished from that step's
 * completion callback. On failure it posts a server-error reset failure, passes the response to
 * handleForbidden and clears syncRunning.
 */
package com.dralatec.sync;

import com.dralatec.highway.HighwayClient;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

class StateSyncListener implements HighwayClient.Callback {

    final StateSyncer stateSyncer;

    StateSyncListener(StateSyncer stateSyncer) {
        this.stateSyncer = stateSyncer;
    }

    @Override
    public void onPrepare(JSONObject postParams) {
        //nothing to do.
    }

    @Override
    public void onSuccess(JSONObject data) {
        stateSyncer.clearLocalState();
        stateSyncer.overrideServerState(new Runnable() {
            @Override
            public void run() {
                stateSyncer.notifyStateResetFinished();
            }
        });
    }

    @Override
    public void onFailure(String errorMessage, HttpResponse response) {
        stateSyncer.notifyStateResetFailed(StateSyncErrorCode.SERVER_ERROR, errorMessage);
        stateSyncer.handleForbidden(response);
        stateSyncer.syncRunning = false;
    }
}
