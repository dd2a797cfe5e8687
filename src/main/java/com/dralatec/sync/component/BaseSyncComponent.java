/*
 * Shared sync behaviour for components that exchange a JSON state and a meta-data model with a
 * server. Subclasses supply a component name, a state key and the getLocalState, setLocalState and
 * applyMetaData hooks. This class reads and writes those values under the component's keys in
 * request, response and init JSON. Two flags gate the flow. The ready flag, set by markReady, lets
 * getCurrentState return real state and lets sendStateEvent forward events to GrowSync. The
 * metaDataReady flag, reported by getMetaDataReady, calls GrowSync.finalizeMetaDataSync when it
 * turns true. Every state write goes through applyStateWithRollback, which writes the previous
 * state back when a write fails.
 */
package com.dralatec.sync.component;

import android.text.TextUtils;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.sync.GrowSync;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseSyncComponent implements SyncComponent {

    private static final String DRALATEC_LOG = "DRALATEC SyncComponent";
    /**
     * Stays false until markReady runs, and nothing in this class sets it back to false; while it
     * is false, getCurrentState yields an empty object and sendStateEvent drops events.
     */
    private boolean ready = false;
    /**
     * Changed only through setMetaDataReady, so finalizeMetaDataSync runs once per false-to-true
     * transition.
     */
    private boolean metaDataReady = false;

    @Override
    public void register() {
        BusProvider.getInstance().register(this);
    }

    @Override
    public void unregister() {
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void putLastUpdate(JSONObject retJson) {
        try {
            // -1 is sent when nothing is stored; for example, component "store" with no stored
            // value puts "storeLastUpdate": -1. A non-numeric stored value makes parseLong throw,
            // and the catch then leaves the key out of retJson.
            long lastUpdateMillis = -1;
            String lastUpdateFromDB = KeyValueStorage.getValue(getLastUpdateKey());
            if (!TextUtils.isEmpty(lastUpdateFromDB)) {
                lastUpdateMillis = Long.parseLong(lastUpdateFromDB);
            }

            retJson.put(getComponentName() + "LastUpdate", lastUpdateMillis);
        } catch (Exception e) {
            DralatecUtils.LogError(DRALATEC_LOG, "Unable to get last update for component " + getComponentName() + ": " + e.getLocalizedMessage());
        }
    }

    @Override
    public UpdateResult updateMetaData(JSONObject syncJson) {
        // Also the result when "metadata" or this component's entry under it is absent.
        UpdateResult ret = UpdateResult.FINISHED_NOT_UPDATED;

        try {
            if (syncJson.has("metadata")) {
                JSONObject metadata = syncJson.getJSONObject("metadata");
                if (metadata.has(getComponentName())) {
                    JSONObject componentData = metadata.getJSONObject(getComponentName());
                    // Expects {"metadata": {"<name>": {"lastUpdate": <long>, "model": {...}}}}; a
                    // missing or mistyped lastUpdate or model throws and yields FAILED.
                    long lastUpdate = componentData.getLong("lastUpdate");
                    JSONObject metaDataJson = componentData.getJSONObject("model");

                    DralatecUtils.LogDebug(DRALATEC_LOG, "Updating meta-data for: " + getComponentName());
                    // When applyMetaData returns false the result is FINISHED_NOT_UPDATED; FAILED
                    // comes only from an exception.
                    if (applyMetaData(metaDataJson, lastUpdate)) {
                        ret = UpdateResult.FINISHED_UPDATED;
                    }
                }
            }
        } catch (Exception e) {
            DralatecUtils.LogError(DRALATEC_LOG, "Unable to parse JSON received from server " + syncJson.toString());
            ret = UpdateResult.FAILED;
        }

        return ret;
    }

    @Override
    public boolean hasMetaData(JSONObject syncJson) {
        // Checks only that the entry is present, not its contents, so this can be true while
        // updateMetaData returns FAILED.
        boolean ret = false;

        try {
            if (syncJson.has("metadata")) {
                JSONObject metadata = syncJson.getJSONObject("metadata");
                if (metadata.has(getComponentName())) {
                    ret = true;
                }
            }
        } catch (Exception e) {
            DralatecUtils.LogError(DRALATEC_LOG, "Unable to parse JSON received from server " + syncJson.toString());
        }

        return ret;
    }

    @Override
    public boolean getMetaDataReady() {
        return this.metaDataReady;
    }

    @Override
    public void prepareSync() {
        // Do nothing by default
    }

    @Override
    public UpdateResult updateState(JSONObject syncJson) {
        UpdateResult ret = UpdateResult.FAILED;

        try {
            // FAILED is reached only through the catch; a response without the state key gives
            // FINISHED_NOT_UPDATED.
            ret = UpdateResult.FINISHED_NOT_UPDATED;
            if (syncJson.has(getStateKey())) {
                // The value must be a JSON object, otherwise getJSONObject throws and the result
                // is FAILED.
                JSONObject stateJson = syncJson.getJSONObject(getStateKey());

                DralatecUtils.LogDebug(DRALATEC_LOG, "Updating state for: " + getComponentName() + " with: " + stateJson.toString());
                // A write that fails, even if rolled back, gives FINISHED_NOT_UPDATED.
                if (applyStateWithRollback(stateJson)) {
                    ret = UpdateResult.FINISHED_UPDATED;
                }
            }
        } catch (Exception e) {
            DralatecUtils.LogError(DRALATEC_LOG, "Unable to parse JSON received from server " + syncJson.toString());
            ret = UpdateResult.FAILED;
        }

        return ret;
    }

    @Override
    public void resetState() {
        JSONObject emptyState = new JSONObject();
        // Goes through the same rollback path, so a rejected empty state restores the old one; the
        // boolean result is discarded.
        applyStateWithRollback(emptyState);
    }

    @Override
    public void addStateIfRequested(JSONArray req, JSONObject init) {
        if (isSyncRequested(req)) {
            putState(init);
        }
    }

    @Override
    public void putState(JSONObject initJson) {
        JSONObject localState = getCurrentState();
        // Null arises only from getLocalState; before markReady getCurrentState returns an empty
        // object instead. Either way the state key is still written.
        if (localState == null) {
            localState = new JSONObject();
            DralatecUtils.LogError(DRALATEC_LOG, "Got null state for component: " + getComponentName());
        }
        try {
            initJson.put(getStateKey(), localState);
        } catch (JSONException e) {
            DralatecUtils.LogError(DRALATEC_LOG, "Unable to apply state to JSON " + e.getLocalizedMessage());
        }
    }

    @Override
    public boolean isSyncRequested(JSONArray stateReq) {
        boolean ret = false;
        try {
            if (stateReq != null) {
                // Entries must equal "sync." plus the state key exactly, e.g. "sync.balances" for
                // the store component; a null array gives false.
                String compWithPrefixStr = "sync." + getStateKey();
                for (int i = 0; i < stateReq.length(); i++) {
                    if (stateReq.getString(i).equals(compWithPrefixStr)) {
                        ret = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // The loop breaks on the first match, so an exception from a non-string entry can only
            // come before a match, and the result is then false.
            DralatecUtils.LogError(DRALATEC_LOG, "Unable to parse JSON received from server " + stateReq.toString());
        }

        return ret;
    }

    protected void sendStateEvent(String eventName, JSONObject extra) {
        // Events raised before markReady are discarded, not queued.
        if (ready) {
            GrowSync.getInstance().sendStateSyncEvent(eventName, extra);
        } else {
            DralatecUtils.LogDebug(DRALATEC_LOG, "Tried to send event while not ready for state sync. ignoring the event.");
        }
    }

    /**
     * Returns the local state of this component.
     *
     * @return the local state, or an empty JSON if the component isn't ready yet
     */
    protected JSONObject getCurrentState() {
        if (!ready) {
            return new JSONObject();
        }

        return getLocalState();
    }

    /**
     * putState replaces a null return with an empty object.
     */
    protected abstract JSONObject getLocalState();

    /**
     * A true return makes updateMetaData report FINISHED_UPDATED.
     */
    protected abstract boolean applyMetaData(JSONObject metaDataJson, long lastUpdate);

    /**
     * Applies a state change with a rollback if state change failed for some reason.
     *
     * @param state the new state to apply
     * @return true if change was applied successfully, false otherwise
     */
    protected boolean applyStateWithRollback(JSONObject state) {
        // Before markReady this snapshot is an empty object, so a rollback at that point restores
        // an empty state.
        JSONObject oldState = getCurrentState();
        boolean setSuccess = setLocalState(state);
        if (setSuccess) {
            DralatecUtils.LogDebug(DRALATEC_LOG, getComponentName() + " State was updated successfully!");
            return true;
        } else {
            DralatecUtils.LogDebug(DRALATEC_LOG, "Unable to updated state for " + getComponentName() + " reverting to old state!");
            // The outcome of the rollback is only logged; the method returns false either way.
            if (setLocalState(oldState)) {
                DralatecUtils.LogDebug(DRALATEC_LOG, "Reverting state for " + getComponentName() + " was successful!");
            } else {
                DralatecUtils.LogError(DRALATEC_LOG, "Unable to revert state for " + getComponentName() + " ERROR!");
            }
            return false;
        }
    }

    /**
     * A false return makes applyStateWithRollback write the snapshot back.
     */
    protected abstract boolean setLocalState(JSONObject state);

    /**
     * @return key for accessing the state of this component in request/response/init json
     */
    protected abstract String getStateKey();

    protected void markReady() {
        // Set before the call, so getCurrentState and sendStateEvent already work while
        // checkComponentsReady runs.
        ready = true;
        GrowSync.getInstance().checkComponentsReady();
    }

    protected void setMetaDataReady(boolean isReady) {
        // Repeating the current value does nothing, so finalizeMetaDataSync is not triggered
        // again. A true, false, true sequence triggers it a second time.
        if (metaDataReady != isReady) {
            metaDataReady = isReady;
            if (metaDataReady) {
                GrowSync.getInstance().finalizeMetaDataSync();
            }
        }
    }

    /**
     * For example, component "store" gives "dralatec.sync.store.meta.lastUpdate".
     */
    protected String getLastUpdateKey() {
        return "dralatec.sync." + getComponentName() + "." + "meta.lastUpdate";
    }

}
