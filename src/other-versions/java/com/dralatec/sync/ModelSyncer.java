/*
 * Fetches meta-data for all sync components from the server and applies it, as a lazily created
 * single instance driven by GrowSync. startSync marks a fetch as running and runs
 * MetaDataSyncTask, which gathers post parameters from every component, posts them, stores the
 * reply and tries to finalize on the background thread. Finalizing applies the reply only when no
 * component is both unready and in need of it; otherwise the reply is kept so a later finalizeSync
 * can apply it. Each outcome posts a bus event and sends a matching Highway event, and a 403 reply
 * disables the syncer for good.
 */
package com.dralatec.sync;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.highway.GrowHighway;
import com.dralatec.highway.HighwayClient;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.net.HighwayHttp;
import com.dralatec.highway.net.NetworkUtils;
import com.dralatec.sync.components.SyncComponent;
import com.dralatec.sync.events.ModelSyncFailedEvent;
import com.dralatec.sync.events.ModelSyncFinishedEvent;
import com.dralatec.sync.events.ModelSyncStartedEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelSyncer {

    private static final String TAG = "DRALATEC ModelSyncer";

    /**
     * Event names sent to GrowHighway for the started, finished and failed outcomes, alongside the
     * matching bus events.
     */
    private static final String EVENT_MODEL_SYNC_STARTED = "meta_sync_started";
    private static final String EVENT_MODEL_SYNC_FINISHED = "meta_sync_finished";
    private static final String EVENT_MODEL_SYNC_FAILED = "meta_sync_failed";

    /**
     * Guards against two fetches at once; cleared when the background task ends. The flags are
     * volatile: the task and shutDown write them without the lock that readers hold.
     */
    private volatile boolean syncing = false;
    /**
     * Set only after every component has applied the reply without a failure; cleared by shutDown.
     */
    private volatile boolean metaDataSynced = false;
    /**
     * Set by shutDown and never cleared, so after a 403 both startSync and finalizeSync return at
     * once.
     */
    private volatile boolean disabled = false;

    /**
     * Reply held between the fetch and the apply; it stays set when finalizing stops early and is
     * cleared after a full apply, so a second finalize just logs that there is no data.
     */
    private JSONObject serverData = null;

    /**
     * Constructor
     */
    private ModelSyncer(){}

    private static ModelSyncer instance = null;

    /**
     * Gets a single instance of {@link ModelSyncer} to work with.
     * @return {@link ModelSyncer}
     */
    public static ModelSyncer getInstance() {
        // The class lock makes the instance get created once even when several threads call this
        // at first use.
        synchronized (ModelSyncer.class) {
            if(instance == null){
                instance = new ModelSyncer();
            }
        }

        return instance;
    }

    /**
     * Start syncing
     */
    public synchronized void startSync() {
        DralatecUtils.LogDebug(TAG, "Starting meta-data sync...");

        if(!canStartOperation()){
            return;
        }

        // Set under the lock before the task is queued, so a second startSync arriving before the
        // task runs is rejected by canStartOperation.
        syncing = true;
        notifyStarted();
        HighwayClient.executeTask(new MetaDataSyncTask());
    }

    /**
     * Check if meta-data has been synced
     * @return true if synced, false otherwise
     */
    public synchronized boolean isMetaDataSynced() {
        return metaDataSynced;
    }

    /**
     * Shared gate for startSync and finalizeSync: a disabled syncer logs an error, while a running
     * fetch only logs a debug line.
     */
    private boolean canStartOperation(){
        if(disabled) {
            DralatecUtils.LogError(TAG, "Unable to start operation, since it's disabled");
            return false;
        }

        if(syncing) {
            DralatecUtils.LogDebug(TAG, "Couldn't start operation, since meta-data is syncing");
            return false;
        }

        return true;
    }

    /**
     * Finalize syncing
     */
    public synchronized void finalizeSync() {
        DralatecUtils.LogDebug(TAG, "Finalizing meta-data sync...");
        // While a fetch runs this returns early; the fetch finalizes on its own once its reply
        // arrives, calling tryFinalize directly and so bypassing this gate.
        if(!canStartOperation()){
            return;
        }

        tryFinalize();
    }

    private synchronized void tryFinalize() {
        DralatecUtils.LogDebug(TAG, "Trying to finalize meta-data sync...");
        if (serverData == null) {
            DralatecUtils.LogDebug(TAG, "Unable to finalize meta-data sync since there is no data " +
                            "from the server"
            );
            return;
        }

        boolean allReady = true;
        Collection<SyncComponent> syncComponents = GrowSync.getInstance().getSyncComponents();
        for (SyncComponent component : syncComponents) {
            // A component holds finalizing back only if it is not ready and also needs this reply;
            // an unready component the reply does not touch is let through. Example: with A ready
            // and B unready but needing the update, this stops and serverData is kept for a later
            // finalizeSync.
            if (!component.isReady() && component.needsUpdate(serverData)) {
                allReady = false;
                break;
            }
        }

        if (!allReady) {
            DralatecUtils.LogDebug(TAG, "Unable to finalize meta-data sync since not all components" +
                            " are ready"
            );
            return;
        }

        List<String> updatedModels = new ArrayList<String>();
        for (SyncComponent component : syncComponents) {
            // Components are applied in iteration order; a FAILED status stops at once, so earlier
            // components keep the new meta-data while metaDataSynced stays false and serverData
            // stays set. Statuses other than FAILED and FINISHED_UPDATED leave the component out
            // of the updated list.
            SyncComponent.ComponentStatus componentStatus = component.applyMetaData(serverData);

            if (componentStatus == SyncComponent.ComponentStatus.FAILED) {
                notifyFailed(ModelSyncErrorCode.UPDATE_MODEL_ERROR,
                        "Unable to update meta data for " + component.getName());
                return;
            } else if (componentStatus == SyncComponent.ComponentStatus.FINISHED_UPDATED) {
                updatedModels.add(component.getName());
                component.onMetaDataUpdated();
            }
        }

        metaDataSynced = true;
        serverData = null;

        // GrowSync subscribes to the finished event this posts and uses it to start the state
        // sync.
        notifySynced(updatedModels);
    }

    private void shutDown() {
        DralatecUtils.LogDebug(TAG, "Shutting down meta data sync!");

        syncing = false;
        metaDataSynced = false;
        disabled = true;
        // Lets GrowSync turn meta-data sync off and try the state sync without waiting for
        // meta-data.
        GrowSync.getInstance().onMetaDataSyncShutdown();
    }

    private void notifyStarted(){
        DralatecUtils.LogDebug(TAG, "Meta data sync started!");
        BusProvider.getInstance().post(new ModelSyncStartedEvent());
        GrowHighway.getInstance().sendEvent(EVENT_MODEL_SYNC_STARTED, new JSONObject());
    }

    private void notifySynced(List<String> updatedMetaDatas) {
        DralatecUtils.LogDebug(TAG, "Meta data synced successfully!");
        BusProvider.getInstance().post(new ModelSyncFinishedEvent(updatedMetaDatas));
        GrowHighway.getInstance().sendEvent(EVENT_MODEL_SYNC_FINISHED, new JSONObject());
    }

    private void notifyFailed(ModelSyncErrorCode errorCode, String errorMessage) {
        DralatecUtils.LogError(TAG, "Meta data sync failed (" + errorCode + "): " + errorMessage);
        BusProvider.getInstance().post(new ModelSyncFailedEvent(errorCode, errorMessage));

        JSONObject extra = new JSONObject();
        try {
            // If building the extra data fails, the Highway event is still sent, just without an
            // error code.
            extra.put("errorCode", errorCode.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: " + EVENT_MODEL_SYNC_FAILED);
        }
        GrowHighway.getInstance().sendEvent(EVENT_MODEL_SYNC_FAILED, extra);
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private class MetaDataSyncTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            performSync();

            return null;
        }

        private void performSync() {
            // This early return comes before the try, so its finally never runs; syncing must be
            // cleared here or every later startSync would be rejected.
            if(!NetworkUtils.isNetworkAvailable()) {
                notifyFailed(ModelSyncErrorCode.SERVER_ERROR,
                        "Unable to perform sync since network is unavailable"
                );
                syncing = false;
                return;
            }

            try {
                // Each component adds its own fields to the shared default parameters before the
                // single post.
                JSONObject postParams = HighwayClient.getDefaultPostParams();

                Collection<SyncComponent> syncComponents = GrowSync.getInstance().getSyncComponents();
                for (SyncComponent component : syncComponents) {
                    component.addPostParams(postParams);
                }

                HttpResponse response = HighwayHttp.post(
                        postParams,
                        HighwayConfig.getInstance().getFullServicesUrl("hotlanes/meta")
                );

                // Only status 200 counts as success; a missing response is reported below with
                // status -1.
                if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    String responseString = EntityUtils.toString(entity);
                    DralatecUtils.LogDebug(TAG, "(AsyncMetaDataSyncer) Got a success response from " +
                            "server with data: " + responseString
                    );

                    // tryFinalize runs on the background thread; it takes the lock, so it waits
                    // for any finalizeSync running meanwhile. GrowSync's lock is taken first, in
                    // the order GrowSync takes the two, since finalizing posts events it handles.
                    synchronized (GrowSync.getInstance()) {
                        serverData = new JSONObject(responseString);
                        tryFinalize();
                    }
                } else {
                    int statusCode = ((null == response) ? -1 : response.getStatusLine().getStatusCode());
                    notifyFailed(ModelSyncErrorCode.SERVER_ERROR,
                            "Got a server error or status code different than 200 or no response: " + statusCode
                    );

                    // The failure is posted before shutDown, and the finally then clears syncing
                    // again.
                    if (statusCode == HttpStatus.SC_FORBIDDEN) {
                        DralatecUtils.LogError(TAG,
                                "This application is not allowed to meta data sync, shutting down" +
                                        " meta data sync!"
                        );
                        shutDown();
                    }
                }
            } catch (Exception e) {
                // Covers a body that cannot be read or parsed as JSON and any exception thrown
                // while applying the reply; all of them become GENERAL_ERROR.
                notifyFailed(ModelSyncErrorCode.GENERAL_ERROR,
                        "Unable to sync meta data " + e.getLocalizedMessage()
                );
            } finally {
                // Runs on every path through the try, so a thrown exception also releases the
                // syncing guard.
                syncing = false;
            }
        }
    }
}
