package com.dralatec.sync;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.highway.BridgeUtils;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.sync.component.SyncComponent;
import com.dralatec.sync.events.ModelSyncFailedEvent;
import com.dralatec.sync.events.ModelSyncFinishedEvent;
import com.dralatec.sync.events.ModelSyncStartedEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This singleton is responsible for synchronizing the meta-data
 * of the sync components with the backend.
 */

public class ModelSyncer {
    /**
     * Create a new <code>ModelSyncer</code> instance if needed,
     * otherwise return the existing instance of
     * <code>ModelSyncer</code>.
     */
    public static ModelSyncer getInstance() {
        // Creates the instance lazily under the class lock; every later call returns that same
        // object.
        synchronized (ModelSyncer.class) {
            if (sInstance == null) {
                sInstance = new ModelSyncer();
            }
        }
        return sInstance;
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private class AsyncMetaDataSyncer extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            performSync();
            return null;
        }

        /**
         * Gather the data needed for syncing and do the actual upload + download (async).
         */
        private void performSync() {
            // This return comes before the try block, so the finally does not run and the flag is
            // cleared here.
            if (!BridgeUtils.isNetworkAvailable()) {
                notifyError(ModelSyncErrorCode.SERVER_ERROR, "Unable to perform sync since network is unavailable");
                mMetaDataSyncing = false;
                return;
            }

            try {
                JSONObject postData = BridgeUtils.generateDefaultHighwayJSON();

                // Add the new fields needed for pushing new data
                for (SyncComponent sc: GrowSync.getInstance().getSyncComponents()) {
                    // Each component adds its own last-update fields to the request body.
                    sc.putLastUpdate(postData);
                }

                HttpResponse response = BridgeUtils.post(postData, HighwayConfig.getInstance().getFullServicesUrl("hotlanes/meta"));

                // Only status 200 counts as success. A missing response is reported with status
                // -1.
                if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String responseString = BridgeUtils.getResponseString(response);

                    DralatecUtils.LogDebug(TAG, "(AsyncMetaDataSyncer) Got a success response from server with data: " + responseString);

                    // Held until finalizeMetaData applies it. If components are not ready yet, it
                    // stays for a later finalizeSync. GrowSync's lock is taken first, in the order
                    // GrowSync takes the two, since finalizing posts events that GrowSync handles.
                    synchronized (GrowSync.getInstance()) {
                        mServerData = new JSONObject(responseString);
                        finalizeMetaData();
                    }
                } else {
                    int statusCode = response != null ? response.getStatusLine().getStatusCode() : -1;
                    notifyError(ModelSyncErrorCode.SERVER_ERROR, "Got a server error or status code different than 200 or no response: " + statusCode);

                    // Only 403 disables the syncer for good; any other failure leaves a retry
                    // possible.
                    if (statusCode == HttpStatus.SC_FORBIDDEN) {
                        DralatecUtils.LogError(TAG, "This application is not allowed to meta data sync, shutting down meta data sync!");

                        shutdown();
                    }
                }
            } catch (Exception e) {
                // A malformed response body ends up here as well.
                notifyError(ModelSyncErrorCode.GENERAL_ERROR, "Unable to sync meta data " + e.getLocalizedMessage());
            } finally {
                mMetaDataSyncing = false;
            }
        }

    }

    /**
     * Use this method to launch synchronization routine.
     */
    public synchronized void startSync() {
        DralatecUtils.LogDebug(TAG, "Starting meta-data sync...");

        if (!canStartOperation()) {
            return;
        }

        // Set before the task starts, so another startSync or finalizeSync is refused until the
        // task clears it.
        mMetaDataSyncing = true;
        notifyStarted();

        BridgeUtils.asyncTaskExecute(new AsyncMetaDataSyncer());
    }

    /**
     * Check that the operation is currently possible.
     *
     * @return true if the operation can be completed, false otherwise.
     */
    private boolean canStartOperation() {
        if (mDisabled) {
            DralatecUtils.LogError(TAG, "Unable to start operation, since it's disabled");
            return false;
        }

        if (mMetaDataSyncing) {
            DralatecUtils.LogDebug(TAG, "Couldn't start operation, since meta-data is syncing");
            return false;
        }

        return true;
    }

    /**
     * Use this method to finalize a meta-data sync, if needed.
     */
    public synchronized void finalizeSync() {
        DralatecUtils.LogDebug(TAG, "Finalizing meta-data sync...");

        if (!canStartOperation()) {
            return;
        }

        finalizeMetaData();
    }

    /**
     * Check if meta data is synced.
     *
     * @return true if meta data is synced, false otherwise.
     */
    public synchronized boolean isMetaDataSynced() {
        return mMetaDataSynced;
    }

    /**
     * Update a meta-data sync by setting the updated meta-data.
     *
     * The function cannot be finalized unless all components are ready (up and
     * running).
     */
    private synchronized void finalizeMetaData() {
        DralatecUtils.LogDebug(TAG, "Trying to finalize meta-data sync...");

        // Null before the first successful response and again after a successful finalize, so
        // repeated calls do nothing.
        if (mServerData == null || mServerData.length() == 0) {
            DralatecUtils.LogDebug(TAG, "Unable to finalize meta-data sync since there is no data from the server");
            return;
        }

        Collection<SyncComponent> syncComponents = GrowSync.getInstance().getSyncComponents();
        boolean allReady = true;

        for (SyncComponent c : syncComponents) {
            // A component that is not ready blocks finalizing only if the server data holds
            // meta-data for it.
            if (!c.getMetaDataReady()) {
                if (c.hasMetaData(mServerData)) {
                    allReady = false;
                    break;
                }
            }
        }

        if (!allReady) {
            DralatecUtils.LogDebug(TAG, "Unable to finalize meta-data sync since not all components are ready");
            return;
        }

        List<String> syncedComponents = new ArrayList<String>();

        for (SyncComponent c : syncComponents) {
            SyncComponent.UpdateResult result = c.updateMetaData(mServerData);

            // Stops at the first failed component. Components already updated keep their changes,
            // while mServerData is kept and mMetaDataSynced stays false.
            if (result == SyncComponent.UpdateResult.FAILED) {
                notifyError(
                        ModelSyncErrorCode.UPDATE_MODEL_ERROR,
                        "Unable to update meta data for " + c.getComponentName());
                return;
            } else if (result == SyncComponent.UpdateResult.FINISHED_UPDATED) {
                syncedComponents.add(c.getComponentName());
                c.prepareSync();
            }
        }

        mMetaDataSynced = true;
        mMetaDataSyncing = false;
        mServerData = null;

        notifySuccess(syncedComponents);
    }

    /**
     * Disable future requests for meta-data sync, after the server
     * refused this application.
     */
    private void shutdown() {
        DralatecUtils.LogDebug(TAG, "Shutting down meta data sync!");
        mMetaDataSyncing = false;
        mMetaDataSynced = false;
        // Never reset, so canStartOperation refuses every later start on this instance.
        mDisabled = true;

        GrowSync.getInstance().onMetaDataSyncShutdown();
    }

    private void notifyStarted() {
        DralatecUtils.LogDebug(TAG, "Meta data sync started!");
        BusProvider.getInstance().post(new ModelSyncStartedEvent());

        BridgeUtils.sendEvent(EVENT_META_SYNC_STARTED, new JSONObject());
    }

    private void notifySuccess(List<String> syncedComponents) {
        DralatecUtils.LogDebug(TAG, "Meta data synced successfully!");
        BusProvider.getInstance().post(new ModelSyncFinishedEvent(syncedComponents));

        BridgeUtils.sendEvent(EVENT_META_SYNC_FINISHED, new JSONObject());
    }

    private void notifyError(ModelSyncErrorCode errorCode, String errorMessage) {
        DralatecUtils.LogError(TAG, "Meta data sync failed (" + errorCode + "): " + errorMessage);
        BusProvider.getInstance().post(new ModelSyncFailedEvent(errorCode, errorMessage));

        JSONObject eventData = new JSONObject();
        try {
            // The numeric value from getValue is sent, not the enum name.
            eventData.put("errorCode", errorCode.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_META_SYNC_FAILED);
        }
        BridgeUtils.sendEvent(EVENT_META_SYNC_FAILED, eventData);
    }

    // volatile: the background task and shutdown write them without the lock that readers hold
    private volatile boolean mMetaDataSyncing = false;
    private volatile boolean mMetaDataSynced = false;
    private volatile boolean mDisabled = false;

    private JSONObject mServerData = null;

    private ModelSyncer() { }

    private static final String EVENT_META_SYNC_STARTED = "meta_sync_started";
    private static final String EVENT_META_SYNC_FINISHED = "meta_sync_finished";
    private static final String EVENT_META_SYNC_FAILED = "meta_sync_failed";

    private static final String TAG = "DRALATEC ModelSyncer";
    
    private static ModelSyncer sInstance = null;
}
