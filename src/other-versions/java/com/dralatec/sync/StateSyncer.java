/*
 * Keeps local sync-component state and the server's state aligned: a connect request returns
 * remote state and needed keys, local values are pushed back, and live events are posted one by
 * one. startSync and resetState proceed only when sync is enabled, idle and a UID exists;
 * performSync either overwrites the server with local state or starts StateSyncTask, which applies
 * remote state or resolves conflicts via diffStates. Events sent while not ready wait in a
 * persistent cache, with a local-state snapshot taken at the first one that later decides whether
 * they can be replayed. A 403 response disables the singleton.
 */
package com.dralatec.sync;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.EventCache;
import com.dralatec.highway.GrowHighway;
import com.dralatec.highway.HighwayClient;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.UidType;
import com.dralatec.highway.net.Connectivity;
import com.dralatec.highway.net.HighwayHttp;
import com.dralatec.sync.components.SyncComponent;
import com.dralatec.sync.events.StateResetFailedEvent;
import com.dralatec.sync.events.StateResetFinishedEvent;
import com.dralatec.sync.events.StateResetStartedEvent;
import com.dralatec.sync.events.StateSyncFailedEvent;
import com.dralatec.sync.events.StateSyncFinishedEvent;
import com.dralatec.sync.events.StateSyncStartedEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * StateSyncer manages the logic of the sync.
 * It provides the manager with its public interface:
 * - startSync()
 * - onNetworkDisconnected()
 * - sendEvent()
 * - resetState()
 * <p/>
 * The main job of the StateSyncer is to make sure
 * that the client's state is synced with the server's state.
 */
public class StateSyncer {
    /**
     * Set only by shutdown after a 403 and never cleared in this class; once true, startSync,
     * resetState, sendEvent and onNetworkDisconnected all return early. It is not persisted, so a
     * new process starts enabled again.
     */
    private boolean syncDisabled = false;

    /**
     * True from the start of a sync or reset until its outcome is settled; canStartOperation
     * refuses to start another operation while it is set. Package-private, so code in this package
     * can read or clear it.
     */
    boolean syncRunning = false;
    /**
     * Gate for live events: while false, sendEvent queues instead of posting and processCache does
     * nothing. It turns true only after remote state has been applied, overwritten or reconciled,
     * and each true assignment through setStateSyncReady also discards the saved state dump.
     */
    private boolean stateSyncReady = false;
    /**
     * Raised by every setStateSyncReady(true) and lowered only on disconnect or shutdown, so it
     * records that a sync has settled since the last disconnect; performSync needs it, together
     * with socialUidArrived, before taking the social-connect override.
     */
    private boolean pendingSync = false;
    /**
     * Single-flight flag for draining the cache: processCache sets it before posting one cached
     * event and SendEventTask clears it once that post's outcome is known, so cached events go out
     * one after another.
     */
    private boolean cacheProcessing = false;
    /**
     * Queue of wrapped live events awaiting upload; it is cleared whenever a sync applies remote
     * state, overrides the server or resolves a conflict without replaying it.
     */
    private EventCache liveEventsCache = null;

    /**
     * UID recorded by the last saveUid and persisted under dralatec.sync.uid; uidChanged compares
     * it with the highway's current UID. Null until the first UID has been stored.
     */
    private String dralatecUid = null;
    /**
     * Type of the stored UID; null when none was stored or the stored text could not be parsed
     * back. performSync reads it as the previous type before saveUid replaces it.
     */
    private UidType uidType = null;
    /**
     * Becomes true the first time a sync runs with a SOCIAL UID and is persisted, so it survives
     * restarts; nothing in this class resets it.
     */
    private boolean socialUidArrived = false;

    private static StateSyncer instance = null;

    /**
     * Creation happens under the class lock so concurrent first calls build only one instance.
     */
    public static StateSyncer getInstance() {
        synchronized (StateSyncer.class) {
            if (instance == null) {
                instance = new StateSyncer();
            }
        }

        return instance;
    }

    /**
     * Restores the stored UID, its type and the social flag before any sync, so the first
     * performSync can tell whether the UID changed since they were saved.
     */
    private StateSyncer() {
        liveEventsCache = new EventCache(
                "SYNCLiveEvents",
                "sync.event.");

        loadUid();
        loadSocialUidArrived();
    }

    /**
     * Triggers sync process that connects to the server to grab its state and
     * make sure that its synced to the client's state.
     * If there is a conflict it will be resolved according to the conflict resolver if set,
     * otherwise the server state is used.
     */
    public synchronized void startSync() {
        DralatecUtils.LogDebug("DRALATEC StateSyncer", "Starting sync of StateSyncer");
        if (!canStartOperation()) {
            return;
        }

        // Clearing the ready flag first makes sendEvent queue events until this sync settles.
        setStateSyncReady(false);
        syncRunning = true;

        // Runs on the calling thread; only the connect handshake is moved to a background task.
        performSync();
    }

    /**
     * Send an event to the server, the method won't wait for a response, and if the sync is not
     * ready it will cache the event and send it when the syncer is ready again.
     *
     * @param eventName event name.
     * @param extraInfo json object that holds extra info that you wish to send with the event.
     */
    public void sendEvent(String eventName, JSONObject extraInfo) {
        if (syncDisabled) {
            DralatecUtils.LogError("DRALATEC StateSyncer",
                    "Unable to send state sync event, since state sync is disabled");
            return;
        }

        DralatecUtils.LogDebug("DRALATEC StateSyncer", "Trying to send event: " + eventName + " with extra info: " + (extraInfo != null ? extraInfo.toString() : null));

        // Use a thread so that the send won't block
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread; a null result means the highway had no base post data
                // or JSON building failed, and the event is dropped.
                JSONObject postData = buildEventPostData(eventName, extraInfo);
                if (postData == null) {
                    DralatecUtils.LogError("DRALATEC StateSyncer",
                            "(sendEvent) Couldn't build event dictionary. Stopping send!");
                    return;
                }
                // Events go to the cache while older cached events remain, so the server receives
                // them in order; they are also cached until the syncer is ready and a UID exists.
                // The check and the act hold the lock that startSync clears the ready flag under.
                synchronized (StateSyncer.this) {
                    if (!liveEventsCache.isEmpty() || !stateSyncReady || TextUtils.isEmpty(GrowHighway.getInstance().getDralatecUID())) {
                        // cache has pending events or sync is not ready, caching the event
                        cacheEvent(postData, true);
                    } else {
                        // fromCache is false here, so if this post fails SendEventTask puts the
                        // event into the cache without starting a drain.
                        HighwayClient.executeTask(new SendEventTask(), postData, false);
                    }
                }
            }
        }).start();
    }

    /**
     * Request from the server to reset the state.
     */
    public synchronized void resetState() {
        // The reset is blocked whenever an operation cannot start: sync disabled or already
        // running, or no UID.
        if (!canStartOperation()) {
            DralatecUtils.LogDebug("DRALATEC StateSyncer",
                    "Unable to reset state, since either not ready or state is not synced");
            return;
        }

        // Marked before the request so that a startSync or another reset arriving meanwhile is
        // refused by canStartOperation.
        syncRunning = true;

        notifyStateResetStarted();

        HighwayClient.post("hotlanes/state/reset", new StateSyncListener(this));
    }

    /**
     * When the network disconnects, the syncer stops its logic and indicates
     * that it's no longer ready. Therefore the syncer won't send events until it's ready again.
     */
    public void onNetworkDisconnected() {
        DralatecUtils.LogDebug("DRALATEC StateSyncer", "Network was disconnected");

        if (syncDisabled) {
            DralatecUtils.LogError("DRALATEC StateSyncer",
                    "Unable process network disconnection, since state sync is disabled");
            return;
        }

        // With pendingSync cleared, the first performSync after reconnecting skips the
        // social-connect override and runs the connect handshake instead.
        pendingSync = false;
        syncRunning = false;
        setStateSyncReady(false);

        // Snapshot local state now, since events sent while offline will be queued; saveStateDump
        // keeps an existing dump rather than replacing it.
        saveStateDump();
    }

    /**
     * Shared precondition of startSync and resetState: enabled, not already running, and a
     * non-empty highway UID. The UID check also means uidChanged never calls equals on a null
     * current UID.
     */
    private synchronized boolean canStartOperation() {
        if (syncDisabled) {
            DralatecUtils.LogError("DRALATEC StateSyncer", "Unable to start operation, since sync it's disabled");
            return false;
        }

        if (syncRunning) {
            DralatecUtils.LogDebug("DRALATEC StateSyncer", "Couldn't start operation, since sync already running");
            return false;
        }

        if (TextUtils.isEmpty(GrowHighway.getInstance().getDralatecUID())) {
            DralatecUtils.LogDebug("DRALATEC StateSyncer", "Unable to start operation without a UID, waiting for connection");
            return false;
        }

        return true;
    }

    /**
     * Decides whether to overwrite the server with local state or to run the connect handshake. A
     * changed UID of type DEVICE_ONLY, or an unchanged SOCIAL UID during a social connect once a
     * social UID has been seen and a sync has settled, leads to an override; every other case
     * connects. Called only from startSync, which already holds this lock.
     */
    private synchronized void performSync() {
        boolean shouldConnect = false;

        notifyStateSyncStarted();

        if (uidChanged()) {
            // UID has changed
            UidType prevUidType = uidType;
            // prevUidType has to be captured before saveUid replaces uidType, because the
            // social-to-social check below compares against it.
            saveUid();
            // Override path: the same runnable serves success and failure, so the finished event
            // fires whatever the response, provided local state is not empty and a request is
            // actually made.
            if (GrowHighway.getInstance().getUIDType() == UidType.DEVICE_ONLY) {
                DralatecUtils.LogDebug("DRALATEC StateSyncer", "Got a device uid while having a UID already");

                overrideServerState(new Runnable() {
                    @Override
                    public void run() {
                        finishSyncWithEmptyState();
                    }
                });
            } else {
                // Switching from one social UID to another wipes local state first, so the connect
                // that follows starts with nothing local to merge.
                if (prevUidType == UidType.SOCIAL && GrowHighway.getInstance().getUIDType() == UidType.SOCIAL) {
                    clearLocalState();
                }
                shouldConnect = true;
            }
        } else {
            // No UID stored yet, as on a first run: record the current one so later syncs can
            // detect a change.
            if (TextUtils.isEmpty(dralatecUid)) {
                saveUid();
            }

            if (isSocialUidArrived() && pendingSync) {
                // Social connect with a settled sync: local state is wiped and then pushed, so the
                // server is overwritten with whatever the components report after clearing, and
                // every component is reported as updated.
                if (GrowHighway.getInstance().getUIDType() == UidType.SOCIAL &&
                        GrowHighway.getInstance().isSocialConnect()) {
                    // Social connect, clear local state and override the server state
                    clearLocalState();
                    overrideServerState(new Runnable() {
                        @Override
                        public void run() {
                            finishSyncWithComponentKeys();
                        }
                    });
                } else {
                    shouldConnect = true;
                }
            } else {
                shouldConnect = true;
            }
        }

        if (shouldConnect){
            connectToServer();
        }

        // Marking comes after the branch choice, so the sync in which a SOCIAL UID first appears
        // connects normally; only later syncs can reach the social-connect override.
        if (GrowHighway.getInstance().getUIDType() == UidType.SOCIAL) {
            markSocialUidArrived();
        }
    }

    /**
     * Asks every registered component to drop its local state.
     */
    final void clearLocalState() {
        DralatecUtils.LogDebug("DRALATEC StateSyncer", "Clearing local state!");
        for (SyncComponent component : GrowSync.getInstance().getSyncComponents()) {
            component.clearLocalState();
        }
    }

    /**
     * Uses one runnable for both outcomes, for callers that continue the same way whether or not
     * the push succeeds.
     */
    private void overrideServerState(Runnable onSuccess) {
        overrideServerStateWithCallbacks(onSuccess, onSuccess);
    }

    /**
     * Pushes current local state and, without waiting for the response, drops queued live events,
     * marks the syncer ready (which also discards the dump) and ends the running operation. The
     * callbacks run later with the HTTP result; with empty local state no request is made and
     * neither runs.
     */
    private void overrideServerStateWithCallbacks(Runnable onSuccess, Runnable onFailure) {
        DralatecUtils.LogDebug("DRALATEC StateSyncer", "Preparing current state for sending to server");

        JSONObject state = fetchCurrentState();
        DralatecUtils.LogDebug("DRALATEC StateSyncer", "Overriding state on server and clearing events " + state);

        sendStateToServer(state, onSuccess, onFailure);

        liveEventsCache.clear();
        setStateSyncReady(true);
        syncRunning = false;
    }

    /**
     * Starts StateSyncTask; syncRunning stays set until that task or a conflict resolution path
     * clears it.
     */
    private void connectToServer() {
        HighwayClient.executeTask(new StateSyncTask());
    }

    /**
     * Stores both the UID and its type's numeric value as text; loadUid reads them back in the
     * constructor.
     */
    private void saveUid() {
        dralatecUid = GrowHighway.getInstance().getDralatecUID();
        KeyValueStorage.setValue("dralatec.sync.uid", dralatecUid);
        uidType = GrowHighway.getInstance().getUIDType();
        KeyValueStorage.setValue("dralatec.sync.uid.type", String.valueOf(uidType.getValue()));
    }

    /**
     * The type is read only when a UID is stored. Integer.parseInt throws NumberFormatException, a
     * subclass of IllegalArgumentException, so a non-numeric stored value such as x lands in this
     * catch and leaves uidType null.
     */
    private void loadUid() {
        String uid = KeyValueStorage.getValue("dralatec.sync.uid");
        if (!TextUtils.isEmpty(uid)) {
            dralatecUid = uid;
            String uidTypeStr = KeyValueStorage.getValue("dralatec.sync.uid.type");
            if (!TextUtils.isEmpty(uidTypeStr)) {
                try {
                    uidType = UidType.fromValue(Integer.parseInt(uidTypeStr));
                } catch (IllegalArgumentException e) {
                    uidType = null;
                    DralatecUtils.LogDebug("DRALATEC StateSyncer", e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Stores the current local state as JSON text, the baseline against which resolveConflicts
     * later checks whether the server moved while events were queued.
     */
    private void saveStateDump() {
        DralatecUtils.LogDebug("DRALATEC StateSyncer", "Saving dump");
        if (hasStateDump()) {
            // we already have a dump saved that will be used to resolve conflicts
            return;
        }

        JSONObject state = fetchCurrentState();
        DralatecUtils.LogDebug("DRALATEC StateSyncer", "Saving state dump " + state.toString());
        KeyValueStorage.setValue("dralatec.sync.state.dump", state.toString());
    }

    /**
     * Moves the values the server listed as needed out of state into a new object. Only entries
     * starting with sync. count; replace strips every occurrence of that prefix. Example: needed
     * [sync.coins, level] and state {coins:5, level:2} give {coins:5} and leave state as
     * {level:2}. Callers rely on this removal, since it keeps needed keys out of the later diff.
     * An unreadable entry is logged and skipped.
     */
    private JSONObject extractNeededState(JSONObject state, JSONArray needed) {
        JSONObject entry = new JSONObject();

        for (int i = 0; i < needed.length(); ++i) {
            try {
                String key = needed.getString(i);
                if (key.startsWith("sync.")) {
                    key = key.replace("sync.", "");
                    Object value = state.remove(key);
                    if (value != null) {
                        entry.put(key, value);
                    }
                }
            } catch (JSONException e) {
                DralatecUtils.LogDebug("DRALATEC StateSyncer", "Unable to parse needed from server: " + e.getLocalizedMessage());
            }
        }

        return entry;
    }

    /**
     * Every registered component writes into one shared object, in component order.
     */
    private JSONObject fetchCurrentState() {
        DralatecUtils.LogDebug("DRALATEC StateSyncer", "Fetching current state");

        JSONObject state = new JSONObject();
        for (SyncComponent component : GrowSync.getInstance().getSyncComponents()) {
            component.fetchState(state);
        }

        return state;
    }

    /**
     * Read-and-consume: the stored dump is deleted on every call, whether it was absent, parsed or
     * unparsable, so a second call returns null. Returns null when nothing usable was stored;
     * setStateSyncReady(true) and shutdown call it only to discard the dump.
     */
    private JSONObject loadStateDump() {
        JSONObject data = null;
        String state = KeyValueStorage.getValue("dralatec.sync.state.dump");
        if (!TextUtils.isEmpty(state)) {
            try {
                data = new JSONObject(state);
                DralatecUtils.LogDebug("DRALATEC StateSyncer", "State dump loaded " + data.toString());
            } catch (JSONException e) {
                DralatecUtils.LogDebug("DRALATEC StateSyncer", "Unable to load dump from storage: " + e.getLocalizedMessage());
            }
        }

        DralatecUtils.LogDebug("DRALATEC StateSyncer", "Clearing state dump");
        KeyValueStorage.deleteKeyValue("dralatec.sync.state.dump");
        return data;
    }

    private boolean hasStateDump() {
        String state = KeyValueStorage.getValue("dralatec.sync.state.dump");
        return !TextUtils.isEmpty(state);
    }

    /**
     * False when no UID was stored yet; otherwise compares the stored UID with the highway's
     * current one, which canStartOperation has already checked is non-empty.
     */
    private boolean uidChanged() {
        return dralatecUid != null && !GrowHighway.getInstance().getDralatecUID().equals(dralatecUid);
    }

    /**
     * attemptProcessing is true from sendEvent and false from failed direct sends in
     * SendEventTask, so a failing event is queued without immediately starting another drain. A
     * disabled cache drops the event.
     */
    private void cacheEvent(JSONObject postData, boolean attemptProcessing) {
        DralatecUtils.LogDebug("DRALATEC StateSyncer", "Putting event to cache");
        if (liveEventsCache.isDisabled()) {
            DralatecUtils.LogDebug("DRALATEC StateSyncer",
                    "Live events cache are disabled, dumping event " + postData.toString());
            return;
        }

        if (liveEventsCache.isEmpty()) {
            // this is the first event we save, need to keep state
            saveStateDump();
        }

        liveEventsCache.add(postData);

        if (attemptProcessing) {
            processCache();
        }
    }

    /**
     * Runs one step of the drain: the event from pop is logged and posted with fromCache true, and
     * after a 200 SendEventTask removes it, clears cacheProcessing and calls back here. A non-200
     * status or an exception clears the flag and the drain stops until the next call.
     */
    private synchronized void processCache() {
        if (!cacheProcessing && stateSyncReady) {
            cacheProcessing = true;

            JSONObject event = liveEventsCache.pop();
            if (event != null) {
                DralatecUtils.LogDebug("DRALATEC StateSyncer", "Processing cached event: " + event);

                HighwayClient.logEvent(event);

                HighwayClient.executeTask(new SendEventTask(), event, true);
            } else {
                // Nothing queued: release the flag so a later call can start a new drain.
                cacheProcessing = false;
            }
        } else {
            DralatecUtils.LogDebug("DRALATEC StateSyncer", "Couldn't get lock to process cache. Someone else is doing it already.");
        }
    }

    /**
     * Builds the event body from the highway's base post data plus name and extra, then wraps it
     * in the cache format. Returns null when the base data is missing or JSON fails; a null
     * extraInfo becomes an empty object so the event always carries extra.
     */
    private JSONObject buildEventPostData(String eventName, JSONObject extraInfo) {
        JSONObject postData = null;

        if (extraInfo == null) {
            extraInfo = new JSONObject();
            DralatecUtils.LogDebug("DRALATEC StateSyncer", "No extra info for event: " + eventName);
        }

        try {
            postData = HighwayClient.getPostData();
            if (postData == null) {
                DralatecUtils.LogError("DRALATEC StateSyncer", "Couldn't build event postData.");
                return null;
            }
            postData.put("name", eventName);
            postData.put("extra", extraInfo);
            // postEvent later reads the request body from the postData member of this wrapped
            // object.
            postData = liveEventsCache.wrapEvent(postData);
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC StateSyncer", "Couldn't build event postData. error: " + e.getLocalizedMessage());
            return null;
        }

        return postData;
    }

    /**
     * Keeps the sync.-prefixed entries of needed whose key, minus the prefix, was not already sent
     * in state; other entries are dropped. With an empty state, needed is returned unchanged.
     * Example: needed [sync.a, sync.b, x] and state {a:1} give [sync.b].
     */
    private JSONArray removeSentFromNeeded(JSONArray needed, JSONObject state) {
        if (state.length() <= 0) {
            return needed;
        }

        JSONArray newNeeded = new JSONArray();
        for (int i = 0; i < needed.length(); ++i) {
            try {
                String key = needed.getString(i);
                if (key.startsWith("sync.")) {
                    String keyWithoutPrefix = key.replace("sync.", "");
                    if (!state.has(keyWithoutPrefix)) {
                        newNeeded.put(key);
                    }
                }
            } catch (JSONException e) {
                DralatecUtils.LogDebug("DRALATEC StateSyncer", "(removeSentFromNeeded) Unable to parse needed: " + e.getLocalizedMessage());
            }
        }

        return newNeeded;
    }

    /**
     * Each component adds the values it holds for the server's needed list, then the combined
     * object is posted without callbacks; nothing is sent when no component added anything.
     */
    private void sendNeededState(JSONArray needed) {
        sendState(buildStateFromComponents(needed));
    }

    private JSONObject buildStateFromComponents(JSONArray needed) {
        JSONObject state = new JSONObject();
        for (SyncComponent component : GrowSync.getInstance().getSyncComponents()) {
            component.collectNeededState(needed, state);
        }
        return state;
    }

    private void sendState(JSONObject state) {
        sendStateToServer(state, null, null);
    }

    /**
     * Posts state to hotlanes/state/send. An empty object returns before any request, so neither
     * callback runs. On failure a 403 shuts sync down before onFailure is invoked.
     */
    private void sendStateToServer(final JSONObject state, final Runnable onSuccess, final Runnable onFailure) {
        if (state.length() <= 0) {
            return;
        }

        HighwayClient.post("hotlanes/state/send", new HighwayClient.HighwayCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                DralatecUtils.LogDebug("DRALATEC StateSyncer", "Succeeded in sending state to server!");

                if (onSuccess != null) {
                    onSuccess.run();
                }
            }

            @Override
            public void onFailure(String message, HttpResponse response) {
                DralatecUtils.LogError("DRALATEC StateSyncer", "Failed to send state to server, reason: " + message);

                handleForbidden(response);

                if (onFailure != null) {
                    onFailure.run();
                }
            }

            @Override
            public void onPrepare(final JSONObject postData) throws JSONException {
                Iterator<String> keys = state.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    postData.put(key, state.get(key));
                }
            }
        });
    }

    /**
     * Returns true and shuts down only for HTTP 403; a null response maps to -1 and returns false,
     * leaving the caller's own failure handling in charge.
     */
    private boolean handleForbidden(HttpResponse response) {
        int statusCode = (response != null ? response.getStatusLine().getStatusCode() : -1);
        if (statusCode == HttpStatus.SC_FORBIDDEN) {
            DralatecUtils.LogError("DRALATEC StateSyncer", "This application is not allowed to State Sync, shutting down State Sync!");
            shutdown();
            return true;
        }
        return false;
    }

    /**
     * Stops this instance for good: all flags are lowered, syncDisabled is raised, queued events
     * are cleared and deleted, the dump is consumed and GrowSync is told. Operations already in
     * flight are not waited for.
     */
    private void shutdown() {
        DralatecUtils.LogDebug("DRALATEC StateSyncer", "Shutting down State Sync!");
        syncRunning = false;
        stateSyncReady = false;
        pendingSync = false;
        cacheProcessing = false;
        syncDisabled = true;

        liveEventsCache.clear();
        liveEventsCache.deleteAll();
        // Called only for its side effect of deleting the stored dump; the returned object is
        // ignored.
        loadStateDump();

        GrowSync.getInstance().onStateSyncShutdown();
    }

    /**
     * Posts on the bus for in-app listeners, then reports the same step through the highway event
     * API.
     */
    private void notifyStateResetStarted() {
        DralatecUtils.LogDebug("DRALATEC StateSyncer", "State reset started!");
        BusProvider.getInstance().post(new StateResetStartedEvent());
        GrowHighway.getInstance().sendEvent("state_reset_started", new JSONObject());
    }

    /**
     * Same pattern as notifyStateSyncFailed, for resets: the code goes into the bus event and into
     * errorCode of the highway event.
     */
    private void notifyStateResetFailed(StateSyncErrorCode code, String message) {
        DralatecUtils.LogError("DRALATEC StateSyncer", "State reset failed (" + code + "): " + message);
        BusProvider.getInstance().post(new StateResetFailedEvent(code, message));

        JSONObject extra = new JSONObject();
        try {
            // A JSONException here is only logged; the highway event is still sent, just without
            // errorCode.
            extra.put("errorCode", code.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC StateSyncer", "Couldn't prepare extra info for event: state_reset_failed");
        }

        GrowHighway.getInstance().sendEvent("state_reset_failed", extra);
    }

    final void notifyStateResetFinished() {
        DralatecUtils.LogDebug("DRALATEC StateSyncer", "State reset successfully!");
        BusProvider.getInstance().post(new StateResetFinishedEvent());
        GrowHighway.getInstance().sendEvent("state_reset_finished", new JSONObject());
    }

    private void notifyStateSyncStarted() {
        DralatecUtils.LogDebug("DRALATEC StateSyncer", "State sync started!");
        BusProvider.getInstance().post(new StateSyncStartedEvent());
        GrowHighway.getInstance().sendEvent("state_sync_started", new JSONObject());
    }

    /**
     * Reports success with no component listed as updated or failed, used when local or agreed
     * state was kept.
     */
    private void finishSyncWithEmptyState() {
        notifyStateSyncFinished(new ArrayList<String>(), new ArrayList<String>());
    }

    /**
     * Lists every registered component as updated and none as failed, after a social connect has
     * wiped and pushed local state.
     */
    private void finishSyncWithComponentKeys() {
        List<String> finishedUpdatedComponentKeys = new ArrayList<String>();
        for (SyncComponent component : GrowSync.getInstance().getSyncComponents()) {
            finishedUpdatedComponentKeys.add(component.getComponentKey());
        }
        notifyStateSyncFinished(finishedUpdatedComponentKeys, new ArrayList<String>());
    }

    /**
     * finishedUpdated and failedUpdated reach only the bus event; the highway event carries an
     * empty extra.
     */
    private void notifyStateSyncFinished(List<String> finishedUpdated, List<String> failedUpdated) {
        DralatecUtils.LogDebug("DRALATEC StateSyncer", "State synced successfully!");
        BusProvider.getInstance().post(new StateSyncFinishedEvent(finishedUpdated, failedUpdated));
        GrowHighway.getInstance().sendEvent("state_sync_finished", new JSONObject());
    }

    /**
     * Posts the failure with its code on the bus and sends state_sync_failed with errorCode; a
     * JSON error only drops errorCode.
     */
    private void notifyStateSyncFailed(StateSyncErrorCode code, String message) {
        DralatecUtils.LogError("DRALATEC StateSyncer", "State sync failed (" + code + "): " + message);
        BusProvider.getInstance().post(new StateSyncFailedEvent(code, message));

        JSONObject extra = new JSONObject();
        try {
            extra.put("errorCode", code.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC StateSyncer", "Couldn't prepare extra info for event: state_sync_failed");
        }

        GrowHighway.getInstance().sendEvent("state_sync_failed", extra);
    }

    /**
     * Lowering only flips the flag. Raising it also sets pendingSync and consumes the stored dump,
     * so the next event queued into an empty cache takes a fresh snapshot.
     */
    private void setStateSyncReady(boolean value) {
        stateSyncReady = value;
        if (stateSyncReady) {
            if (!pendingSync) {
                pendingSync = true;
            }
            loadStateDump();
        }
    }

    /**
     * Idempotent; the persisted text only has to be non-empty, because loadSocialUidArrived treats
     * any non-empty value as true.
     */
    private synchronized void markSocialUidArrived() {
        if (socialUidArrived) {
            return;
        }
        socialUidArrived = true;
        KeyValueStorage.setValue("dralatec.sync.social.uid.arrived", "true");
    }

    private void loadSocialUidArrived() {
        socialUidArrived = !TextUtils.isEmpty(KeyValueStorage.getValue("dralatec.sync.social.uid.arrived"));
    }

    /**
     * Synchronized like markSocialUidArrived, so readers on other threads see the latest value.
     */
    public synchronized boolean isSocialUidArrived() {
        return socialUidArrived;
    }

    /**
     * Posts one wrapped live event to hotlanes/state/live on a background thread. executeTask
     * passes the event as args[0] and the Boolean fromCache as args[1]; fromCache decides whether
     * success continues the cache drain and whether failure queues the event.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private class SendEventTask extends AsyncTask<Object, Object, Object> {
        protected String sendInBackground(Object... args) {
            JSONObject event = (JSONObject) args[0];
            boolean fromCache = (Boolean) args[1];

            postEvent(event, fromCache);

            return null;
        }

        /**
         * Outcomes: 200 for a cached event removes it and drains the next; 200 for a direct send
         * does nothing more; 403 shuts down; other statuses or exceptions end the drain for cached
         * events or queue direct ones. A null response leads to no action.
         */
        private void postEvent(JSONObject postData, boolean fromCache) {
            HttpResponse response;

            try {
                // Only the postData member of the wrapped event is sent; a missing member throws
                // JSONException, handled by the catch below like a network error.
                response = HighwayHttp.post(postData.getJSONObject("postData"), HighwayConfig.getInstance().getFullServicesUrl(
                        "hotlanes/state/live"));

                if (response != null) {
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        DralatecUtils.LogDebug("DRALATEC StateSyncer", "Got a success response for sendEvent!");

                        // The event is removed only after the server accepted it, and the flag is
                        // released before processCache so that call can take it again.
                        if (fromCache) {
                            liveEventsCache.remove(postData);
                            cacheProcessing = false;
                            processCache();
                        }
                    } else {
                        DralatecUtils.LogDebug("DRALATEC StateSyncer", "Something went wrong with sendEvent. Got response: "
                                + response.getStatusLine().getStatusCode()
                                + " " + response.getStatusLine().getReasonPhrase());
                        if (!handleForbidden(response)) {
                            if (fromCache) {
                                // have to stop all cache consumption
                                cacheProcessing = false;
                            } else {
                                // If the cache was empty this also snapshots local state first, as
                                // cacheEvent does for any first queued event.
                                cacheEvent(postData, false);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Same rule as a non-forbidden error status, applied to network or JSON failures.
                if (fromCache) {
                    // have to stop all cache consumption
                    cacheProcessing = false;
                } else {
                    cacheEvent(postData, false);
                }
                DralatecUtils.LogError("DRALATEC StateSyncer", e.toString());
            }
        }

        protected Object doInBackground(Object... args) {
            return sendInBackground(args);
        }
    }

    /**
     * Runs the connect handshake on a background thread and applies its result; it releases
     * syncRunning when connectAndSync ends, except when conflict resolution takes that over.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private class StateSyncTask extends AsyncTask<Object, Object, Object> {
        protected Object doInBackground(Object... jsons) {
            connectAndSync();
            return null;
        }

        /**
         * Posts the base post data to hotlanes/state/connect; the response's state is the remote
         * state and needed lists the keys the server wants from the client. Without conflicts
         * remote state is applied; otherwise resolveConflicts decides.
         */
        private void connectAndSync() {
            HttpResponse response;
            boolean conflictResolveTriggered = false;

            // No network: fail fast and release syncRunning here, since this return comes before
            // the try and its finally block.
            if (!Connectivity.isAvailable()) {
                notifyStateSyncFailed(StateSyncErrorCode.SERVER_ERROR, "Unable to perform state sync since network is unavailable");
                syncRunning = false;
                return;
            }

            try {
                response = HighwayHttp.post(HighwayClient.getPostData(),
                        HighwayConfig.getInstance().getFullServicesUrl("hotlanes/state/connect"));

                if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    String content = EntityUtils.toString(entity);

                    DralatecUtils.LogDebug("DRALATEC StateSyncer", "(AsyncStateSyncer) Got a success response from server with data: " + content);

                    JSONObject data = new JSONObject(content);
                    // Both are read with opt, so a missing field yields null rather than an
                    // exception.
                    JSONObject state = data.optJSONObject("state");
                    JSONArray needed = data.optJSONArray("needed");

                    // Treated as conflict-free when all components accept the needed list, or when
                    // no events are queued so there is nothing local to reconcile; any queued
                    // events are then discarded.
                    if (componentsAcceptNeeded(needed) || liveEventsCache.isEmpty()) {
                        applyRemoteState(state, needed);
                        if (!liveEventsCache.isEmpty()) {
                            liveEventsCache.clear();
                        }
                        // Ready only after remote state was applied; this also consumes the dump.
                        setStateSyncReady(true);
                    } else {
                        DralatecUtils.LogDebug("DRALATEC StateSyncer",
                                "There are conflicts between local state and remote state, trying to resolve");
                        resolveConflicts(state, needed);
                        // The flag keeps finally from clearing syncRunning, because each
                        // resolution path clears it itself, the resolver path only inside its
                        // callback.
                        conflictResolveTriggered = true;
                    }
                } else {
                    // Any non-200 status or missing response is reported as a server error; a 403
                    // also shuts sync down.
                    int statusCode = (response != null ? response.getStatusLine().getStatusCode() : -1);
                    notifyStateSyncFailed(StateSyncErrorCode.SERVER_ERROR,
                            "Got a server error or status code different than 200 or no response: " + statusCode);
                    handleForbidden(response);
                }
            } catch (Exception e) {
                notifyStateSyncFailed(StateSyncErrorCode.GENERAL_ERROR,
                        "Unable to sync state " + e.getLocalizedMessage());
            } finally {
                if (!conflictResolveTriggered) {
                    syncRunning = false;
                }
            }
        }

        /**
         * True only if every registered component accepts the needed list; with no components
         * registered it is true.
         */
        private boolean componentsAcceptNeeded(JSONArray needed) {
            for (SyncComponent component : GrowSync.getInstance().getSyncComponents()) {
                if (!component.acceptsNeeded(needed)) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Sends the values the server asked for before overwriting local state with the remote
         * one, so they are collected from the state that existed before the overwrite.
         */
        private void applyRemoteState(JSONObject state, JSONArray needed) {
            sendNeededState(needed);
            resetLocalState(state);
        }

        /**
         * Applies state to every component and reports the outcome. Only when every component
         * failed is the sync reported as failed: with three components and one FAILED, the
         * finished event lists that one as failed. With no components, 0 equals 0 and the failure
         * event is sent with an empty list. Statuses other than FAILED and FINISHED_UPDATED appear
         * in neither list.
         */
        private void resetLocalState(JSONObject state) {
            DralatecUtils.LogDebug("DRALATEC StateSyncer", "Resetting local state with state " + state);

            List<String> componentKeysFinishedUpdated = new ArrayList<String>();
            List<String> componentKeysFailedUpdated = new ArrayList<String>();
            for (SyncComponent component : GrowSync.getInstance().getSyncComponents()) {
                SyncComponent.ComponentStatus status = component.applyState(state);

                if (status == SyncComponent.ComponentStatus.FAILED) {
                    componentKeysFailedUpdated.add(component.getComponentKey());
                } else if (status == SyncComponent.ComponentStatus.FINISHED_UPDATED) {
                    componentKeysFinishedUpdated.add(component.getComponentKey());
                }
            }

            if (componentKeysFailedUpdated.size() == GrowSync.getInstance().getSyncComponents().size()) {
                notifyStateSyncFailed(StateSyncErrorCode.UPDATE_STATE_ERROR, "Unable to update state for: " +
                        componentKeysFailedUpdated.toString());
            } else {
                notifyStateSyncFinished(componentKeysFinishedUpdated, componentKeysFailedUpdated);
            }
        }

        /**
         * Compares the remote state with the state dump saved before the cached live events.
         * If they match, the cached events and the needed state are sent to the server,
         * otherwise the conflicts are resolved against the current state.
         */
        private void resolveConflicts(JSONObject state, JSONArray needed) {
            // Consumes the dump, so a later setStateSyncReady(true) has nothing left to delete.
            JSONObject dump = loadStateDump();
            if (dump != null) {
                // Removes needed keys from the dump and keeps their values, so needed keys are
                // left out of the comparison below.
                JSONObject neededFromDump = extractNeededState(dump, needed);
                // diffStates reports only keys present remotely, so values that exist only in the
                // dump do not count as a change.
                JSONObject lastDiff = diffStates(state, dump);

                if (lastDiff == null || lastDiff.length() == 0) {
                    DralatecUtils.LogDebug("DRALATEC StateSyncer", "State has not changed since last live, sending my cache");
                    // Ready must be true before processCache, which does nothing otherwise.
                    setStateSyncReady(true);
                    // When needed values are in the dump, the cache drain waits for their upload
                    // and starts only after it succeeds; if it fails the queued events stay until
                    // a later processCache call.
                    if (neededFromDump.length() > 0) {
                        // there are needed values in the dump
                        // send them to server first, and then continue with cache uploading
                        sendStateToServer(neededFromDump, new Runnable() {
                            @Override
                            public void run() {
                                processCache();
                            }
                        }, null);
                        // Drop the keys just sent so sendNeededState does not collect them again;
                        // needed [sync.a, sync.b] with {a:1} sent leaves [sync.b].
                        needed = removeSentFromNeeded(needed, neededFromDump);
                    } else {
                        processCache();
                    }
                    sendNeededState(needed);
                    finishSyncWithEmptyState();
                    // This branch releases syncRunning itself because the conflict flag stops
                    // finally from doing so.
                    syncRunning = false;
                } else {
                    DralatecUtils.LogDebug("DRALATEC StateSyncer",
                            "State has changed since last live, will resolve against current state " + lastDiff.toString());
                    resolveAgainstCurrent(state, needed);
                }
            } else {
                DralatecUtils.LogDebug("DRALATEC StateSyncer", "That's weird no dump but have cached events, will resolve against current state");
                resolveAgainstCurrent(state, needed);
            }
        }

        /**
         * Compares remote state with current local state, needed keys excluded, and picks the
         * outcome: no difference sends needed values; otherwise the resolver, if set, chooses
         * REMOTE, LOCAL or a custom state, and without one remote state is applied. Every path
         * discards the queued events.
         */
        private void resolveAgainstCurrent(final JSONObject state, final JSONArray needed) {
            DralatecUtils.LogDebug("DRALATEC StateSyncer", "Trying to find conflicts with current state");

            final JSONObject currentState = fetchCurrentState();
            // The return value is ignored; the call removes needed keys from currentState, which
            // keeps them out of the diff and out of the state the LOCAL branch sends.
            extractNeededState(currentState, needed);

            final JSONObject neededDiffJson = diffStates(state, currentState);
            if (neededDiffJson == null || neededDiffJson.length() <= 0) {
                DralatecUtils.LogDebug("DRALATEC StateSyncer", "WOW! the state on the server is exactly the same as the local one");
                sendNeededState(needed);
                liveEventsCache.clear();
                finishSyncWithEmptyState();
            } else {
                DralatecUtils.LogDebug("DRALATEC StateSyncer", "Remote state is different than the local state, resolving via resolver "
                        + neededDiffJson.toString());
                // The resolver receives remote state, local state and the diff, and answers
                // through the callback.
                if (GrowSync.getInstance().StateConflictResolver != null) {

                    GrowSync.getInstance().StateConflictResolver.resolveConflict(
                            state,
                            currentState,
                            neededDiffJson,
                            new IStateConflictResolver.IStateConflictResolverCallback() {
                                @Override
                                public void onResolve(IStateConflictResolver.ConflictResolveStrategy conflictResolvingStrategy, JSONObject resolvedState) {
                                    if (conflictResolvingStrategy == IStateConflictResolver.ConflictResolveStrategy.REMOTE) {
                                        DralatecUtils.LogDebug("DRALATEC StateSyncer", "Conflict resolved with server state");
                                        applyRemoteState(state, needed);
                                        liveEventsCache.clear();
                                    } else if (conflictResolvingStrategy == IStateConflictResolver.ConflictResolveStrategy.LOCAL) {
                                        // LOCAL pushes the current state, minus needed keys, and
                                        // leaves local data as it is.
                                        DralatecUtils.LogDebug("DRALATEC StateSyncer", "Conflict resolved with local state");
                                        sendState(currentState);
                                        liveEventsCache.clear();
                                        finishSyncWithEmptyState();
                                    } else {
                                        // Any other strategy pushes resolvedState and applies it
                                        // locally, which also sends the finished or failed event.
                                        DralatecUtils.LogDebug("DRALATEC StateSyncer", "Conflict resolved with custom state");
                                        sendState(resolvedState);
                                        liveEventsCache.clear();
                                        resetLocalState(resolvedState);
                                    }

                                    // For the resolver path these finishing steps run only here,
                                    // once the callback arrives; until then syncRunning stays set
                                    // and events keep queuing.
                                    setStateSyncReady(true);
                                    syncRunning = false;
                                }
                            });
                    // Returns so the shared finishing steps below do not run before the resolver
                    // has answered.
                    return;
                } else {
                    // Default behavior, use the remote state
                    DralatecUtils.LogDebug("DRALATEC StateSyncer", "No resolver was found using server state");
                    applyRemoteState(state, needed);
                    liveEventsCache.clear();
                }
            }

            setStateSyncReady(true);
            syncRunning = false;
        }

        // Will create an object representing the differences between the
        // provided states
        private JSONObject diffStates(JSONObject state1, JSONObject state2) {
            // Returns an object holding, per differing key, either a nested diff or a conflict
            // entry {remote, local}; returns null both when nothing differs and when an exception
            // occurs. Only keys present in state1 can produce entries. Example: remote {coins:10,
            // inv:{a:1}} and local {coins:10.0, inv:{a:2}} give {inv:{a:{remote:1, local:2}}},
            // since 10 and 10.0 compare as equal doubles.
            JSONObject diffState = new JSONObject();
            try {
                // Union of both key sets, so a key present on both sides is visited once.
                HashSet<String> keysSet = new HashSet<String>();
                keysSet.addAll(getKeys(state1));
                keysSet.addAll(getKeys(state2));

                for (String key : keysSet) {
                    Object value1 = state1.opt(key);
                    Object value2 = state2.opt(key);
                    // opt returns null for missing keys; an explicit JSON null is JSONObject.NULL,
                    // which counts as a value.
                    if (value1 != null && value2 != null) {
                        if (value1 instanceof JSONObject && value2 instanceof JSONObject) {
                            JSONObject compositeDiff = diffStates((JSONObject) value1, (JSONObject) value2);
                            if (compositeDiff != null) {
                                diffState.put(key, compositeDiff);
                            }
                            continue;
                        } else if (value1 instanceof JSONArray && value2 instanceof JSONArray) {
                            JSONArray diff = diffArrays((JSONArray) value1, (JSONArray) value2);
                            if (diff != null) {
                                diffState.put(key, diff);
                            }
                            continue;
                        } else if (value1.getClass() != value2.getClass()) {
                            // Mixed classes are compared numerically when either side is Double,
                            // Long or Float, checked in that order: Integer 5 and Long 5 both
                            // parse to 5L and match, while String abc against Double 1.0 throws
                            // NumberFormatException and becomes a conflict entry.
                            try {
                                if (value1 instanceof Double || value2 instanceof Double) {
                                    Double dVal1 = Double.parseDouble(value1.toString());
                                    Double dVal2 = Double.parseDouble(value2.toString());
                                    if (!dVal1.equals(dVal2)) {
                                        diffState.put(key, buildConflictEntry(dVal1, dVal2));
                                    }
                                } else if (value1 instanceof Long || value2 instanceof Long) {
                                    Long lVal1 = Long.parseLong(value1.toString());
                                    Long lVal2 = Long.parseLong(value2.toString());
                                    if (!lVal1.equals(lVal2)) {
                                        diffState.put(key, buildConflictEntry(lVal1, lVal2));
                                    }
                                } else if (value1 instanceof Float || value2 instanceof Float) {
                                    Float fVal1 = Float.parseFloat(value1.toString());
                                    Float fVal2 = Float.parseFloat(value2.toString());
                                    if (!fVal1.equals(fVal2)) {
                                        diffState.put(key, buildConflictEntry(fVal1, fVal2));
                                    }
                                } else {
                                    DralatecUtils.LogDebug("DRALATEC StateSyncer", "Unable to handle different types " +
                                            value1 + " (" + value1.getClass().getName() + ") " +
                                            value2 + "(" + value2.getClass().getName() + ")");
                                    diffState.put(key, buildConflictEntry(value1, value2));
                                }
                            } catch (NumberFormatException e) {
                                // only numbers conversion can fail
                                DralatecUtils.LogDebug("DRALATEC StateSyncer", "Unable to handle different types " +
                                        value1 + " (" + value1.getClass().getName() + ") " +
                                        value2 + "(" + value2.getClass().getName() + ")");
                                diffState.put(key, buildConflictEntry(value1, value2));
                            }
                            continue;
                        } else if (!value1.equals(value2)) {
                            diffState.put(key, buildConflictEntry(value1, value2));
                        }
                    } else if (value2 == null && value1 != null) {
                        // Key only in state1: conflict with a null local value; a key only in
                        // state2 is ignored.
                        diffState.put(key, buildConflictEntry(value1, null));
                    }
                }
            } catch (Exception e) {
                // Any unexpected error abandons the whole diff, giving the same null as an empty
                // diff.
                DralatecUtils.LogError("DRALATEC StateSyncer", "Problem while creating diff state, stopping");
                return null;
            }

            // An empty diff is reported as null, which callers check alongside length.
            if (diffState.length() == 0) {
                return null;
            }

            return diffState;
        }

        // Will create an array representing the differences between the
        // provided arrays
        private JSONArray diffArrays(JSONArray arr1, JSONArray arr2) throws JSONException {
            // Compares position by position up to the longer length, with no numeric coercion; the
            // result is compacted, so its indices do not match the source positions. Example:
            // [1,2,3] against [1,5] give [{remote:2, local:5}, {remote:3}]. Positions only in arr2
            // are ignored. Returns null when nothing differs.
            JSONArray diffArray = new JSONArray();

            int maxLen = Math.max(arr1.length(), arr2.length());
            for (int i = 0; i < maxLen; i++) {
                Object value1 = null;
                if (arr1.length() > i) {
                    value1 = arr1.get(i);
                }

                Object value2 = null;
                if (arr2.length() > i) {
                    value2 = arr2.get(i);
                }

                if (value1 == null || value2 == null) {
                    if (value2 == null && value1 != null) {
                        diffArray.put(buildConflictEntry(value1, null));
                    }
                    continue;
                }

                if (value1 instanceof JSONObject && value2 instanceof JSONObject) {
                    JSONObject compositeDiff = diffStates((JSONObject) value1, (JSONObject) value2);
                    if (compositeDiff != null) {
                        diffArray.put(compositeDiff);
                    }
                } else if (value1 instanceof JSONArray && value2 instanceof JSONArray) {
                    JSONArray diff = diffArrays((JSONArray) value1, (JSONArray) value2);
                    if (diff != null) {
                        diffArray.put(diff);
                    }
                } else if (!value1.equals(value2)) {
                    diffArray.put(buildConflictEntry(value1, value2));
                }
            }

            if (diffArray.length() == 0) {
                return null;
            }

            return diffArray;
        }

        /**
         * The first argument is stored as remote and the second as local, matching the order
         * callers pass them. org.json's put with a null value removes the key, so one-sided
         * entries contain only remote.
         */
        private JSONObject buildConflictEntry(Object remoteVal, Object localVal) throws JSONException {
            JSONObject entry = new JSONObject();
            entry.put("remote", remoteVal);
            entry.put("local", localVal);
            return entry;
        }

        /**
         * Copies the key iterator into a list so diffStates can add both key sets to one HashSet.
         */
        private Collection<String> getKeys(JSONObject json) {
            List<String> keys = new ArrayList<String>();

            Iterator<String> iter = json.keys();
            while (iter.hasNext()) {
                keys.add(iter.next());
            }

            return keys;
        }
    }
}
