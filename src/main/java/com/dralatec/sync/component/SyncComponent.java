package com.dralatec.sync.component;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contract between GrowSync and one module. Meta-data (server model plus a last-update time) and
 * state (local progress or balances) travel under separate keys and are applied separately. State
 * is only written into a request when the server names this component.
 */
public interface SyncComponent {

    /**
     * Registers this component on the event bus.
     */
    public void register();

    /**
     * Unregisters this component from the event bus.
     */
    public void unregister();

    /**
     * Fetches the last update time for this component and puts it to
     * the JSON under the key "&lt;component name&gt;LastUpdate".
     *
     * @param retJson the JSON to put the last update value.
     */
    public void putLastUpdate(JSONObject retJson);

    /**
     * Checks if meta-data was sent and if so, updates it.
     *
     * @param syncJson the json received from the server
     */
    public UpdateResult updateMetaData(JSONObject syncJson);

    /**
     * Checks if meta-data was sent for this component.
     *
     * @param syncJson the json received from the server
     * @return true if metadata exists, false otherwise.
     */
    public boolean hasMetaData(JSONObject syncJson);

    /**
     * Checks if this component's meta-data is ready to be synced.
     *
     * @return true if this component's meta-data is ready to be synced, false otherwise
     */
    public boolean getMetaDataReady();

    /**
     * Prepares the component to start meta-data sync (if needed).
     */
    public void prepareSync();

    /**
     * Checks if state was sent and if so, updates it.
     *
     * @param syncJson the json received from the server
     */
    public UpdateResult updateState(JSONObject syncJson);

    /**
     * Adds the state of this component to the given json iff state sync
     * was requested for this component.
     *
     * @param req  JSON requesting components to sync
     * @param init JSON to add state to
     */
    public void addStateIfRequested(JSONArray req, JSONObject init);

    /**
     * Resets the components state to default (an empty state).
     */
    public void resetState();

    /**
     * Fetches the local state of this component and adds it to the given JSON
     * at the proper key.
     *
     * @param init the json to write state to
     */
    void putState(JSONObject init);

    /**
     * Checks if this component requested to sync state
     *
     * @param stateReq a json requesting which components to sync
     */
    public boolean isSyncRequested(JSONArray stateReq);

    /**
     * @return the name of this component
     */
    public String getComponentName();

    /**
     * FINISHED_NOT_UPDATED covers both cases: nothing was sent for this component, or the apply
     * step declined it. FAILED is kept for input that could not be read.
     */
    public enum UpdateResult {
        FINISHED_UPDATED, FINISHED_NOT_UPDATED, FAILED
    }


}
