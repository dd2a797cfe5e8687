/*
 * Keeps the state of the registered sync components in step with a server through a set of
 * "hotlanes/state" endpoints. A sync connects, compares the server's reply with what the
 * components hold, and then applies the remote state, uploads the local state, or hands the
 * differences to a conflict resolver. A single instance, obtained through getInstance, holds the
 * flags that gate this work. operationRunning admits one connect or reset at a time, stateSynced
 * and stateChanged decide whether an event posts live or triggers a reconnect, and syncDisabled,
 * once a 403 reply sets it, refuses new syncs, resets, events and touch or stop requests. Network
 * calls run on AsyncTasks or plain threads, while a main-looper Handler repeats a touch request
 * every aliveTimeout until a stop request cancels it, and outcomes are reported both on the Otto
 * bus and as bridge events.
 */
package com.dralatec.sync;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.events.AppToBackgroundEvent;
import com.dralatec.highway.BridgeUtils;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.HighwayEvent;
import com.dralatec.highway.HighwayUidType;
import com.dralatec.highway.HighwayUtils.ICustomRequestHandler;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.sync.component.SyncComponent;
import com.dralatec.sync.events.StateResetFailedEvent;
import com.dralatec.sync.events.StateResetFinishedEvent;
import com.dralatec.sync.events.StateResetStartedEvent;
import com.dralatec.sync.events.StateSyncFailedEvent;
import com.dralatec.sync.events.StateSyncFinishedEvent;
import com.dralatec.sync.events.StateSyncStartedEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods marked synchronized and the synchronized blocks all lock this one instance, so
 * canStartOperation, startSync, resetState and runSync exclude each other and the reconnect check
 * in sendEvent.
 */
public class StateSyncer {

    /**
     * Set only by shutdown and not cleared anywhere in this class; once true, sendEvent,
     * postRequest and canStartOperation refuse all work.
     */
    private boolean syncDisabled = false;
    /**
     * Admits one connect, reset or event-triggered reconnect at a time. It is claimed before the
     * work starts and released when that work ends or fails, or by the conflict resolver callback.
     */
    private boolean operationRunning = false;
    /**
     * True after a completed sync; together with stateChanged being false, it lets sendEvent post
     * straight to the live endpoint.
     */
    private boolean stateSynced = false;
    /**
     * Set by startSync and not cleared in this class; sendEvent starts a reconnect only after it
     * becomes true.
     */
    private boolean syncing = false;
    /**
     * Set each time the state is marked synced and cleared on network loss, failed events and
     * shutdown. It is not persisted, so it starts false in each process; runSync needs it for the
     * social-reconnect upload branch.
     */
    private boolean pendingSync = false;
    /**
     * Mirrors the persisted dralatec.sync.state.changed key, so local edits not yet on the server
     * survive a restart.
     */
    private boolean stateChanged = false;
    /**
     * Last UID stored by saveUid and restored by loadUid; it is compared with the bridge's current
     * UID to detect a user switch.
     */
    private String uid = null;
    private HighwayUidType uidType = null;
    private boolean socialUidArrived = false;
    /**
     * Guards 409 handling so the logout and its failure notice happen once, until
     * markSocialUidArrived clears it.
     */
    private boolean userConflict = false;
    /**
     * Milliseconds between touch requests. The connect reply's aliveTimeout, given in seconds,
     * replaces it, and it is sent back to the server in seconds.
     */
    private long aliveTimeout = TimeUnit.SECONDS.toMillis(60);

    /**
     * Bound to the main looper, so scheduled touches run on the UI thread. Only touch runnables
     * are posted to it, so clearing all of its callbacks cancels the touch loop.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private static StateSyncer instance = null;

    /**
     * Lazily creates the single instance under the class lock. The first call runs the
     * constructor, which restores the persisted flags and registers on the bus.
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
     * Registering here lets onAppToBackgroundEvent receive bus events for the life of the process.
     * The stateChanged check only tests that the key exists, not what it holds.
     */
    private StateSyncer() {
        BusProvider.getInstance().register(this);
        stateChanged = KeyValueStorage.getValue("dralatec.sync.state.changed") != null;

        loadUid();
        loadSocialUidArrived();
    }

    /**
     * Entry point for a full sync, and a refusal from canStartOperation is only logged. On success
     * it marks syncing so that later events may reconnect, and it clears stateSynced so that
     * events flag a change instead of posting live. It then claims operationRunning before runSync
     * picks a path.
     */
    public synchronized void startSync() {
        DralatecUtils.LogDebug(tag(), "Starting sync of StateSyncer");

        if (!canStartOperation()) {
            return;
        }

        syncing = true;
        setStateSynced(false);
        operationRunning = true;

        runSync();
    }

    /**
     * Event building and posting run on a new thread. The event goes to the live endpoint only
     * when no local change is pending, a sync has completed and the event carries a UID. Otherwise
     * the state is flagged as changed, and if a sync was ever started and none is running, a fresh
     * connect is kicked off to reconcile the change.
     */
    public void sendEvent(final String eventName, final JSONObject extra) {
        if (syncDisabled) {
            DralatecUtils.LogError(tag(), "Unable to send state sync event, since state sync is disabled");
            return;
        }

        DralatecUtils.LogDebug(tag(), "Trying to send event: " + eventName + " with extra info: " + extra);

        new Thread(new Runnable() {
            @Override
            public void run() {
                HighwayEvent event = buildEvent(eventName, extra);
                if (event == null) {
                    DralatecUtils.LogError(tag(), "(sendEvent) Couldn't build event dictionary. Stopping send!");
                    return;
                }

                // Example: right after startSync, stateSynced is false, so an event only sets
                // stateChanged here; the connect that follows then pushes or reconciles the local
                // state.
                if (!getStateChanged() && stateSynced && event.hasUid()) {
                    BridgeUtils.asyncTaskExecute(new SendEventTask(), event);
                } else {
                    // Persisted before any reconnect, so ConnectTask sees the local change and
                    // pushes or reconciles instead of simply applying the remote state.
                    setStateChanged(true);

                    // The check-and-set takes the object lock, so it excludes a concurrent
                    // startSync or another event's reconnect.
                    synchronized (StateSyncer.this) {
                        if (syncing && !operationRunning) {
                            operationRunning = true;
                            notifySyncStarted();
                            startConnect();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Asks the server to reset the user's state, then resets each component locally and uploads
     * what it reports. operationRunning stays claimed until that upload is dispatched or the reset
     * request fails.
     */
    public synchronized void resetState() {
        // A reset is refused whenever an operation cannot start (e.g. no uid yet).
        if (!canStartOperation()) {
            DralatecUtils.LogDebug(tag(), "Unable to reset state, since either not ready or state is not synced");
            return;
        }

        operationRunning = true;

        notifyResetStarted();

        BridgeUtils.postCustomServicesRequest("hotlanes/state/reset", new ICustomRequestHandler() {

            @Override
            public void addCustomJSONData(JSONObject postData) throws JSONException {
                addAliveTimeout(postData);
            }

            @Override
            public void onSuccess(JSONObject response) {
                // Components are reset before their state is collected, so the upload carries
                // whatever each component reports after its reset. sendStateThen also marks the
                // state synced and releases operationRunning.
                clearLocalState();
                sendStateThen(new Runnable() {
                    @Override
                    public void run() {
                        notifyResetFinished();
                    }
                });
            }

            @Override
            public void onFail(String message, HttpResponse response) {
                // errorCodeFor maps 409 to USER_ALREADY_CONNECTED and anything else, including no
                // response, to SERVER_ERROR. handleErrorResponse may then shut sync down on 403 or
                // log out on 409, without posting a second failure notice.
                notifyResetFailed(errorCodeFor(response), message);

                handleErrorResponse(response);

                operationRunning = false;
            }
        });

        // Restarts the touch timer from now and cancels any touch already scheduled.
        scheduleTouch();
    }

    /**
     * Clears the running, synced and pending flags so the next startSync or event reconnects from
     * scratch. stateChanged is kept, so local edits are still reconciled later.
     */
    public void onNetworkDisconnected () {
        DralatecUtils.LogDebug(tag(), "Network was disconnected");
        if (syncDisabled) {
            DralatecUtils.LogError(tag(), "Unable process network disconnection, since state sync is disabled");
            return;
        }

        clearSyncFlags();
    }

    /**
     * Runs one connect round on a background thread. The server's reply decides whether local
     * state is pushed, remote state is applied, or a conflict is resolved.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private class ConnectTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... objects) {
            connectInBackground();
            return null;
        }

        private void connectInBackground() {
            // No request is made while offline; the failure is reported as SERVER_ERROR and the
            // operation slot is freed at once.
            if (!BridgeUtils.isNetworkAvailable()) {
                notifySyncFailed(StateSyncErrorCode.SERVER_ERROR,
                        "Unable to perform state sync since network is unavailable");
                operationRunning = false;
                return;
            }

            // while a conflict is being resolved, the resolver clears the running flag itself
            boolean waitingOnConflictResolve = false;
            try {
                JSONObject postData = BridgeUtils.generateDefaultHighwayJSON();
                HttpResponse response = BridgeUtils.post(postData, HighwayConfig.getInstance().getFullServicesUrl("hotlanes/state/connect"));
                if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String entityString = BridgeUtils.getResponseString(response);
                    DralatecUtils.LogDebug(tag(), "(AsyncStateSyncer) Got a success response from server with data: " + entityString);
                    JSONObject entityJson = new JSONObject(entityString);

                    // Example: a reply with aliveTimeout 30 gives 30000 ms, and a missing field
                    // keeps the 60 second default. The touch timer then restarts with the new
                    // interval.
                    aliveTimeout = TimeUnit.SECONDS.toMillis(entityJson.optInt("aliveTimeout", 60));
                    scheduleTouch();

                    JSONObject remoteState = entityJson.optJSONObject("state");
                    JSONArray neededFromServer = entityJson.optJSONArray("needed");

                    boolean last = entityJson.optBoolean("last");

                    // The server's last flag counts only after an earlier connect on this device
                    // was handled. On a first connect the full reconcile branch runs even when
                    // last is true.
                    String syncedBefore = KeyValueStorage.getValue("dralatec.sync.synced.before");
                    if (last && (syncedBefore != null)) {
                        // Local edits win here: the whole local state is uploaded, which also
                        // marks it synced and frees the slot.
                        if (getStateChanged()) {
                            pushLocalState();
                        } else {
                            setStateSynced(true);
                            operationRunning = false;
                        }

                        finishSyncEmpty();
                    } else {
                        // A conflict is considered only when at least one component is missing
                        // from the server's needed list and the local state has changed. Otherwise
                        // the requested components are sent and the remote state is applied
                        // directly.
                        if (!checkComponents(neededFromServer) && getStateChanged()) {
                            DralatecUtils.LogDebug(tag(), "There are conflicts between local state and remote state, trying to resolve");
                            resolveConflicts(remoteState, neededFromServer);
                            waitingOnConflictResolve = true;
                        } else {
                            setStateSynced(true);
                            operationRunning = false;
                            applyRemoteState(remoteState, neededFromServer);
                        }
                    }

                    // Stored only after a 200 reply was handled without an exception, so a failed
                    // first connect leaves the next one on the full reconcile path.
                    KeyValueStorage.setValue("dralatec.sync.synced.before", "1");
                } else {
                    // A missing response is reported as code -1. handleErrorResponse may also shut
                    // sync down or log out, without a second notification.
                    int code = -1;
                    if (response != null) {
                        code = response.getStatusLine().getStatusCode();
                    }
                    notifySyncFailed(errorCodeFor(response),
                            "Got a server error or status code different than 200 or no response: " + code);
                    handleErrorResponse(response);
                }
            } catch (Exception e) {
                // JSON parse errors and any other exception from the round end up here as
                // GENERAL_ERROR.
                notifySyncFailed(StateSyncErrorCode.GENERAL_ERROR,
                        "Unable to sync state " + e.getLocalizedMessage());
            } finally {
                if (!waitingOnConflictResolve) {
                    operationRunning = false;
                }
            }
        }

        /**
         * True only when every registered component reports that the server's needed list asks for
         * it; with no components it returns true.
         */
        private boolean checkComponents(JSONArray neededFromServer) {
            for (SyncComponent component : GrowSync.getInstance().getSyncComponents()) {
                if (!component.isSyncRequested(neededFromServer)) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Order matters: the requested components are collected and sent before updateState
         * overwrites them with the remote values.
         */
        private void applyRemoteState(JSONObject remoteState, JSONArray neededFromServer) {
            sendNeededState(neededFromServer);
            resetLocalState(remoteState);
        }

        /**
         * Each component applies its part of the remote state, and its name is sorted into the
         * updated or failed list by the result it returns. Results other than those two go in
         * neither list. Failure is reported only when the failed count equals the component count;
         * otherwise the finished event carries both lists.
         */
        private void resetLocalState(JSONObject remoteState) {
            DralatecUtils.LogDebug(tag(), "Resetting local state with state " + remoteState);
            List<String> updated = new ArrayList<String>();

            List<String> failed = new ArrayList<String>();

            for (SyncComponent component : GrowSync.getInstance().getSyncComponents()) {
                SyncComponent.UpdateResult result = component.updateState(remoteState);
                if (result == SyncComponent.UpdateResult.FAILED) {
                    failed.add(component.getComponentName());
                } else if (result == SyncComponent.UpdateResult.FINISHED_UPDATED) {
                    updated.add(component.getComponentName());
                }
            }

            if (failed.size() == GrowSync.getInstance().getSyncComponents().size()) {
                notifySyncFailed(StateSyncErrorCode.UPDATE_STATE_ERROR,
                        "Unable to update state for: " + failed.toString());
            } else {
                notifySyncFinished(updated, failed);
            }
        }

        /**
         * Called with operationRunning still claimed. The needed components are removed from the
         * local copy first, so they are left out of the diff. A non-empty diff goes to the
         * resolver if one is set, and otherwise the remote state wins. With no diff, or when
         * diffing failed and returned null, only the needed components are sent. Every path except
         * the resolver path marks the state synced and frees the slot at the end.
         */
        private void resolveConflicts(final JSONObject remoteState, final JSONArray neededFromServer) {
            DralatecUtils.LogDebug(tag(), "Trying to find conflicts with current state");
            final JSONObject localState = collectLocalState();
            // Called only for its side effect of removing the needed components from localState;
            // the extracted object it returns is not used.
            extractNeededState(localState, neededFromServer);

            JSONObject diff = diffStates(remoteState, localState);
            if ((diff != null) && (diff.length() > 0)) {
                DralatecUtils.LogDebug(tag(), "Remote state is different than the local state, resolving via resolver " + diff.toString());
                if (GrowSync.getInstance().StateConflictResolver != null) {
                    // The callback may run after this method has returned, so it, and not this
                    // method, marks the state synced and frees the slot.
                    GrowSync.getInstance().StateConflictResolver.resolveConflict(remoteState, localState, diff, new IStateConflictResolver.IStateConflictResolverCallback() {
                        @Override
                        public void onResolve(IStateConflictResolver.ConflictResolveStrategy strategy, JSONObject finalState) {
                            setStateSynced(true);
                            operationRunning = false;

                            if (strategy == IStateConflictResolver.ConflictResolveStrategy.REMOTE) {
                                DralatecUtils.LogDebug(tag(), "Conflict resolved with server state");
                                applyRemoteState(remoteState, neededFromServer);
                            } else if (strategy == IStateConflictResolver.ConflictResolveStrategy.LOCAL) {
                                DralatecUtils.LogDebug(tag(), "Conflict resolved with local state");
                                // The local choice sends the state that already had the needed
                                // components removed by extractNeededState. Those components are
                                // sent separately by sendNeededState only on the remote path.
                                sendStateOnly(localState);
                                finishSyncEmpty();
                            } else {
                                // The custom state is sent to the server and then applied locally,
                                // so both sides end up with finalState.
                                DralatecUtils.LogDebug(tag(), "Conflict resolved with custom state");
                                // we update the server with the final state on both client and server
                                sendStateOnly(finalState);

                                // reset the local state with the final state
                                resetLocalState(finalState);
                            }
                        }
                    });
                    // Returning here skips the flag reset at the end of the method, so
                    // operationRunning stays claimed until onResolve runs.
                    return;
                } else {
                    DralatecUtils.LogDebug(tag(), "No resolver was found using server state");
                    applyRemoteState(remoteState, neededFromServer);
                }
            } else {
                DralatecUtils.LogDebug(tag(), "WOW! the state on the server is exactly the same as the local one");
                sendNeededState(neededFromServer);
                finishSyncEmpty();
            }

            setStateSynced(true);
            operationRunning = false;
        }

        /**
         * Builds a nested diff of the two objects over the union of their keys. Each differing
         * leaf becomes a remote and local pair, and objects and arrays recurse. Keys present only
         * in the local state are ignored. Returns null when nothing differs or on any error.
         */
        private JSONObject diffStates(JSONObject remoteState, JSONObject localState) {
            JSONObject diff = new JSONObject();

            try {
                HashSet<String> keys = new HashSet<String>();
                keys.addAll(collectKeys(remoteState));
                keys.addAll(collectKeys(localState));

                for (String key: keys) {
                    Object remote = remoteState.opt(key);
                    Object local = localState.opt(key);

                    if ((remote != null) && (local != null)) {
                        if ((remote instanceof JSONObject) && (local instanceof JSONObject)) {
                            JSONObject innerDiff = diffStates((JSONObject)remote, (JSONObject)local);
                            if (innerDiff != null) {
                                diff.put(key, innerDiff);
                            }
                        } else if ((remote instanceof JSONArray) && (local instanceof JSONArray)) {
                            JSONArray innerDiff = diffArrays((JSONArray)remote, (JSONArray)local);
                            if (innerDiff != null) {
                                diff.put(key, innerDiff);
                            }
                        } else if (remote.getClass() != local.getClass()) {
                            // Example: a remote Integer 1 and a local Long 1 both parse to 1L and
                            // add no entry. A remote Double 2.5 and a local Integer 2 parse to 2.5
                            // and 2.0, and those parsed values are what gets recorded.
                            try {
                                // numbers of different types are compared by their parsed values
                                if ((remote instanceof Double) || (local instanceof Double)) {
                                    Double d1 = Double.parseDouble(remote.toString());
                                    Double d2 = Double.parseDouble(local.toString());

                                    if (!d1.equals(d2)) {
                                        diff.put(key, diffValue(d1, d2));
                                    }
                                } else if ((remote instanceof Long) || (local instanceof Long)) {
                                    Long l1 = Long.parseLong(remote.toString());
                                    Long l2 = Long.parseLong(local.toString());

                                    if (!l1.equals(l2)) {
                                        diff.put(key, diffValue(l1, l2));
                                    }
                                } else if ((remote instanceof Float) || (local instanceof Float)) {
                                    Float f1 = Float.parseFloat(remote.toString());
                                    Float f2 = Float.parseFloat(local.toString());

                                    if (!f1.equals(f2)) {
                                        diff.put(key, diffValue(f1, f2));
                                    }
                                } else {
                                    DralatecUtils.LogDebug(tag(), "Unable to handle different types " +
                                            remote + " (" + remote.getClass().getName() + ") " +
                                            local + "(" + local.getClass().getName() + ")");
                                    diff.put(key, diffValue(remote, local));
                                }
                            } catch (NumberFormatException ne) {
                                // A value that does not parse, such as text against a number, is
                                // recorded as a plain difference.
                                DralatecUtils.LogDebug(tag(), "Unable to handle different types " +
                                        remote + " (" + remote.getClass().getName() + ") " +
                                        local + "(" +local.getClass().getName() + ")");
                                diff.put(key, diffValue(remote, local));
                            }
                        } else if (!remote.equals(local)) {
                            diff.put(key, diffValue(remote, local));
                        }
                    } else if ((local == null) && (remote != null)) {
                        // A key that only the remote state has is recorded. JSONObject.put with a
                        // null value drops the key, so the entry holds only remote.
                        diff.put(key, diffValue(remote, null));
                    }
                }
            } catch (Exception ex) {
                DralatecUtils.LogError(tag(), "Problem while creating diff state, stopping");
                return null;
            }

            // Empty diffs become null so that parent levels skip them.
            if (diff.length() == 0) {
                return null;
            }

            return diff;
        }

        /**
         * Compares position by position up to the longer length, without the numeric coercion that
         * diffStates applies. Differences are appended, so the result does not keep the index they
         * came from, and extra local items are ignored. Example: remote [1,2,3] against local
         * [1,5] gives [{remote:2,local:5},{remote:3}].
         */
        private JSONArray diffArrays(JSONArray remoteArr, JSONArray localArr) throws JSONException {
            JSONArray diff = new JSONArray();
            int size = Math.max(remoteArr.length(), localArr.length());
            for (int i = 0; i < size; i++) {
                Object remote = null;
                if (remoteArr.length() > i) {
                    remote = remoteArr.get(i);
                }

                Object local = null;
                if (localArr.length() > i) {
                    local = localArr.get(i);
                }

                if ((remote != null) && (local != null)) {
                    if ((remote instanceof JSONObject) && (local instanceof JSONObject)) {
                        JSONObject innerDiff = diffStates((JSONObject)remote, (JSONObject)local);
                        if (innerDiff != null) {
                            diff.put(innerDiff);
                        }
                    } else if ((remote instanceof JSONArray) && (local instanceof JSONArray)) {
                        JSONArray innerDiff = diffArrays((JSONArray)remote, (JSONArray)local);
                        if (innerDiff != null) {
                            diff.put(innerDiff);
                        }
                    } else if (!remote.equals(local)) {
                        diff.put(diffValue(remote, local));
                    }
                } else if ((local == null) && (remote != null)) {
                    diff.put(diffValue(remote, null));
                }
            }

            if (diff.length() == 0) {
                return null;
            }

            return diff;
        }

        /**
         * Leaf entry of a diff. A null side is dropped by put, so a one-sided value appears under
         * a single key.
         */
        private JSONObject diffValue(Object remote, Object local) throws JSONException {
            JSONObject diff = new JSONObject();

            diff.put("remote", remote);
            diff.put("local", local);

            return diff;
        }

        /**
         * Copies the key iterator into a list so that the keys of both objects can be merged into
         * one set.
         */
        private Collection<String> collectKeys(JSONObject json) {
            List<String> keys = new ArrayList<String>();

            Iterator<String> keysIt = json.keys();
            while (keysIt.hasNext()) {
                keys.add(keysIt.next());
            }

            return keys;
        }
    }

    /**
     * Asks every component to reset itself; nothing is sent to the server here.
     */
    private void clearLocalState() {
        DralatecUtils.LogDebug(tag(), "Clearing local state!");

        for (SyncComponent component: GrowSync.getInstance().getSyncComponents()) {
            component.resetState();
        }
    }

    private void pushLocalState() {
        sendStateForUid(null, null);
    }

    private void sendStateThen(Runnable then) {
        sendStateForUid(null, then);
    }

    /**
     * The same runnable serves as both the success and the failure callback, so callers continue
     * whether or not the upload succeeded.
     */
    private void sendStateForUid(String uid, Runnable then) {
        overrideServerState(uid, then, then);
    }

    /**
     * Collects the state of every component and sends it, optionally under another UID. The synced
     * flag and the slot are set right after the request is dispatched, without waiting for the
     * reply.
     */
    private void overrideServerState(String forUid, Runnable success, Runnable fail) {
        DralatecUtils.LogDebug(tag(), "Preparing current state for sending to server");
        JSONObject localState = collectLocalState();
        DralatecUtils.LogDebug(tag(), "Overriding state on server and clearing events " + localState);
        sendStateToServer(localState, forUid, success, fail);

        setStateSynced(true);

        operationRunning = false;
    }

    /**
     * Each call creates a new ConnectTask, since an AsyncTask instance can run only once.
     */
    private void startConnect() {
        BridgeUtils.asyncTaskExecute(new ConnectTask());
    }

    /**
     * Moves each entry named by a need that starts with "sync." out of localState and into the
     * returned object, which changes localState. Example: the needs ["sync.wallet","other"] move
     * the wallet key and ignore "other". Entries that fail to parse are logged and skipped.
     */
    private JSONObject extractNeededState(JSONObject localState, JSONArray neededFromServer) {
        JSONObject neededState = new JSONObject();

        for (int i = 0; i < neededFromServer.length(); i++) {
            try {
                String need = neededFromServer.getString(i);
                if (need.startsWith("sync.")) {
                    String component = need.replace("sync.", "");
                    Object extracted = localState.remove(component);
                    if (extracted != null) {
                        neededState.put(component, extracted);
                    }
                }
            } catch (JSONException e) {
                DralatecUtils.LogDebug(tag(), "Unable to parse needed from server: " + e.getLocalizedMessage());
            }
        }

        return neededState;
    }

    /**
     * Each component adds its entries to one shared object, in component order.
     */
    private JSONObject collectLocalState() {
        DralatecUtils.LogDebug(tag(), "Fetching current state");

        JSONObject state = new JSONObject();

        for (SyncComponent component: GrowSync.getInstance().getSyncComponents()) {
            component.putState(state);
        }

        return state;
    }

    /**
     * Received through the bus registration made in the constructor. Moving to the background
     * sends a stop for the current UID and cancels the touch loop.
     */
    @Subscribe
    public void onAppToBackgroundEvent(AppToBackgroundEvent ev) {
        sendStopSync(null);
    }

    /**
     * Makes sure an extra object exists, then writes the timeout in seconds; for example, 60000 ms
     * becomes 60. An existing extra value that is not an object makes getJSONObject throw
     * JSONException.
     */
    private void addAliveTimeout(JSONObject postData) throws JSONException {
        if (postData.opt("extra") == null) {
            postData.put("extra", new JSONObject());
        }

        postData.getJSONObject("extra")
                .put("aliveTimeout", TimeUnit.MILLISECONDS.toSeconds(aliveTimeout));
    }

    /**
     * Captures the bridge's current UID and its type, both in memory and in storage. The type is
     * stored as its integer value so that loadUid can parse it back.
     */
    private void saveUid() {
        this.uid = BridgeUtils.getDralatecUID();
        KeyValueStorage.setValue("dralatec.sync.uid", this.uid);

        this.uidType = BridgeUtils.getUIDType();
        KeyValueStorage.setValue("dralatec.sync.uid.type",
                String.valueOf(this.uidType.getValue()));
    }

    /**
     * Restores the saved UID. The type is read only when a UID exists, and a missing type leaves
     * uidType null.
     */
    private void loadUid() {
        String loadedUid = KeyValueStorage.getValue("dralatec.sync.uid");
        if (TextUtils.isEmpty(loadedUid)) {
            return;
        }

        this.uid = loadedUid;

        String loadedUidType = KeyValueStorage.getValue("dralatec.sync.uid.type");
        if (TextUtils.isEmpty(loadedUidType)) {
            return;
        }

        try {
            this.uidType = HighwayUidType.valueOf(Integer.parseInt(loadedUidType));
        } catch (IllegalArgumentException e) {
            // NumberFormatException is an IllegalArgumentException, so an unparsable stored type
            // also lands here.
            uidType = null;
            DralatecUtils.LogDebug(tag(), e.getLocalizedMessage());
        }
    }

    /**
     * With a UID, the stop goes to that user; without one, the bridge's current UID is used.
     * Clearing the handler cancels any pending touch, so the keep-alive stops until scheduleTouch
     * runs again.
     */
    private synchronized void sendStopSync(String forUid) {
        DralatecUtils.LogDebug(tag(), "Sending stop-sync for uid=" + forUid);
        if (forUid != null) {
            postRequest("hotlanes/state/stop", forUid);
        } else {
            sendUidRequest("hotlanes/state/stop");
        }
        handler.removeCallbacksAndMessages(null);
    }

    // keeps the server connection alive by touching it every aliveTimeout
    private synchronized void scheduleTouch() {
        // Removing first keeps at most one touch pending.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each touch schedules the next one, forming a loop that runs until sendStopSync
                // clears the handler.
                sendUidRequest("hotlanes/state/touch");
                scheduleTouch();
            }
        }, aliveTimeout);
    }

    /**
     * Uses the bridge's UID at the moment of the call, which after a user switch is already the
     * new one.
     */
    private void sendUidRequest(String urlPart) {
        postRequest(urlPart, BridgeUtils.getDralatecUID());
    }

    /**
     * Posts on an AsyncTask without waiting for a result. Only a non-200 reply is inspected, and
     * handleResponse may shut sync down or log out. A missing reply is ignored and exceptions are
     * logged.
     */
    private void postRequest(final String urlPart, final String forUid) {
        if (syncDisabled) {
            DralatecUtils.LogError(tag(), "Unable to send state sync event, since state sync is disabled");
            return;
        }

        BridgeUtils.asyncTaskExecute(new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... objects) {
                try {
                    JSONObject event = BridgeUtils.generateDefaultHighwayJSON(forUid);
                    addAliveTimeout(event);
                    HttpResponse response = BridgeUtils.post(event, HighwayConfig.getInstance().getFullServicesUrl(urlPart));
                    if ((response != null) && (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)) {
                        handleResponse(response, true);
                    }
                } catch (Exception e) {
                    DralatecUtils.LogError(tag(), "Unable to send request to " + urlPart + ": " + e.getLocalizedMessage());
                }

                return null;
            }
        });
    }

    /**
     * Sends only the components the server asked for; an empty collection sends nothing.
     */
    private void sendNeededState(JSONArray neededFromServer) {
        sendStateOnly(collectComponentState(neededFromServer));
    }

    private JSONObject collectComponentState(JSONArray neededFromServer) {
        JSONObject state = new JSONObject();

        for (SyncComponent component: GrowSync.getInstance().getSyncComponents()) {
            component.addStateIfRequested(neededFromServer, state);
        }

        return state;
    }

    private void sendStateOnly(final JSONObject state) {
        sendState(state, null, null);
    }

    private void sendState(final JSONObject state, final Runnable success, final Runnable fail) {
        sendStateToServer(state, null, success, fail);
    }

    /**
     * An empty state sends nothing, runs neither callback and leaves the touch timer alone.
     * Otherwise each top-level key of state is copied into the request data along with
     * aliveTimeout. On failure, handleResponse may also post a sync failure before the fail
     * runnable runs.
     */
    private void sendStateToServer(final JSONObject state, String forUid, final Runnable success, final Runnable fail) {
        if (state.length() <= 0) {
            return;
        }

        BridgeUtils.postCustomServicesRequest("hotlanes/state/send", forUid, new ICustomRequestHandler() {
            @Override
            public void addCustomJSONData(JSONObject postData) throws JSONException {
                @SuppressWarnings("unchecked")
                Iterator<String> iterator = state.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    postData.put(key, state.get(key));
                }
                addAliveTimeout(postData);
            }

            @Override
            public void onSuccess(JSONObject response) {
                DralatecUtils.LogDebug(tag(), "Succeeded in sending state to server!");
                if (success != null) {
                    success.run();
                }
            }

            @Override
            public void onFail(String message, HttpResponse response) {
                DralatecUtils.LogError(tag(), "Failed to send state to server, reason: " + message);
                handleResponse(response, true);
                if (fail != null) {
                    fail.run();
                }
            }
        });

        // Sending counts as activity, so the keep-alive timer restarts.
        scheduleTouch();
    }

    private boolean handleErrorResponse(HttpResponse response) {
        return handleResponse(response, false);
    }

    /**
     * Returns true when the status was handled: 403 shuts sync down for good, and 409 logs the
     * user out of every provider once, posting a sync failure only when notifyFails is set. Any
     * other status, or no response (-1), returns false.
     */
    private boolean handleResponse(HttpResponse response, boolean notifyFails) {
        int status = -1;
        if (response != null) {
            status = response.getStatusLine().getStatusCode();
        }

        if (status == HttpStatus.SC_FORBIDDEN) {
            DralatecUtils.LogError(tag(), "This application is not allowed to Sync State, shutting down State Sync!");
            shutdown();
            return true;
        } else if (status == HttpStatus.SC_CONFLICT) {
            // The check and the set happen under the lock, so concurrent 409 replies trigger only
            // one logout.
            synchronized (this) {
                if (userConflict) {
                    return true;
                }
                userConflict = true;
            }

            DralatecUtils.LogError(tag(), "User is already connected on another device! Logging out...");
            if (notifyFails) {
                notifySyncFailed(StateSyncErrorCode.USER_ALREADY_CONNECTED,
                        "User is already connected on another device!");
            }
            DralatecProfile.getInstance().logoutFromAllProviders();
            return true;
        }

        return false;
    }

    /**
     * Only the first call clears the flags and tells GrowSync; the lock covers just the check and
     * the set.
     */
    private void shutdown() {
        synchronized (this) {
            if (syncDisabled) {
                return;
            }
            syncDisabled = true;
        }

        DralatecUtils.LogDebug(tag(), "Shutting down State Sync!");
        operationRunning = false;
        stateSynced = false;
        pendingSync = false;
        GrowSync.getInstance().onStateSyncShutdown();
    }

    /**
     * Leaves stateChanged and its persisted key untouched.
     */
    private void clearSyncFlags() {
        pendingSync = false;
        operationRunning = false;
        setStateSynced(false);
    }

    /**
     * No response counts as -1 and maps to SERVER_ERROR.
     */
    private StateSyncErrorCode errorCodeFor(HttpResponse response) {
        int status = -1;
        if (response != null) {
            status = response.getStatusLine().getStatusCode();
        }
        if (status == HttpStatus.SC_CONFLICT) {
            return StateSyncErrorCode.USER_ALREADY_CONNECTED;
        } else {
            return StateSyncErrorCode.SERVER_ERROR;
        }
    }

    /**
     * Each notify helper reports twice: on the Otto bus for in-process listeners and as a named
     * bridge event.
     */
    private void notifyResetStarted() {
        DralatecUtils.LogDebug(tag(), "State reset started!");
        BusProvider.getInstance().post(new StateResetStartedEvent());
        BridgeUtils.sendEvent("state_reset_started", new JSONObject());
    }

    /**
     * The bus event carries the message, while the bridge event carries only the numeric
     * errorCode.
     */
    private void notifyResetFailed(StateSyncErrorCode errorCode, String message) {
        DralatecUtils.LogError(tag(), "State reset failed (" + errorCode + "): " + message);
        BusProvider.getInstance().post(new StateResetFailedEvent(errorCode, message));
        JSONObject extra = new JSONObject();
        try {
            extra.put("errorCode", errorCode.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(tag(), "Couldn't prepare extra info for event: state_reset_failed");
        }
        BridgeUtils.sendEvent("state_reset_failed", extra);
    }

    private void notifyResetFinished() {
        DralatecUtils.LogDebug(tag(), "State reset successfully!");
        BusProvider.getInstance().post(new StateResetFinishedEvent());
        BridgeUtils.sendEvent("state_reset_finished", new JSONObject());
    }

    private void notifySyncStarted() {
        DralatecUtils.LogDebug(tag(), "State sync started!");
        BusProvider.getInstance().post(new StateSyncStartedEvent());
        BridgeUtils.sendEvent("state_sync_started", new JSONObject());
    }

    private void finishSyncEmpty() {
        notifySyncFinished(new ArrayList<String>(), new ArrayList<String>());
    }

    /**
     * Reports every registered component as updated and none as failed.
     */
    private void finishSyncWithKeys() {
        List<String> keys = new ArrayList<String>();
        for (SyncComponent component: GrowSync.getInstance().getSyncComponents()) {
            keys.add(component.getComponentName());
        }
        notifySyncFinished(keys, new ArrayList<String>());
    }

    /**
     * Only the bus event carries the updated and failed lists; the bridge event is sent with an
     * empty object.
     */
    private void notifySyncFinished(List<String> updated, List<String> failed) {
        DralatecUtils.LogDebug(tag(), "State synced successfully!");
        BusProvider.getInstance().post(new StateSyncFinishedEvent(updated, failed));
        BridgeUtils.sendEvent("state_sync_finished", new JSONObject());
    }

    private void notifySyncFailed(StateSyncErrorCode errorCode, String message) {
        DralatecUtils.LogError(tag(), "State sync failed (" + errorCode + "): " + message);
        BusProvider.getInstance().post(new StateSyncFailedEvent(errorCode, message));
        JSONObject extra = new JSONObject();
        try {
            extra.put("errorCode", errorCode.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(tag(), "Couldn't prepare extra info for event: state_sync_failed");
        }
        BridgeUtils.sendEvent("state_sync_failed", extra);
    }

    /**
     * Marking the state synced also clears the persisted stateChanged flag and sets pendingSync;
     * marking it unsynced leaves both alone.
     */
    private void setStateSynced(boolean synced) {
        stateSynced = synced;

        if (stateSynced) {
            setStateChanged(false);
            if (!pendingSync) {
                pendingSync = true;
            }
        }
    }

    /**
     * Posts one HighwayEvent, passed as the first parameter, to the live endpoint. A 200 reply
     * restarts the touch timer. Any other status marks the state changed, lets handleResponse
     * react and clears the sync flags, so the next event goes through a reconnect. A missing reply
     * changes nothing.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private class SendEventTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... postDatas) {
            return sendInBackground(postDatas);
        }

        protected String sendInBackground(Object... postDatas) {
            postEvent((HighwayEvent) postDatas[0]);
            return null;
        }

        private void postEvent(HighwayEvent event) {
            try {
                addAliveTimeout(event.getPostData());
                HttpResponse response = BridgeUtils.post(event.getPostData(), HighwayConfig.getInstance().getFullServicesUrl("hotlanes/state/live"));
                if (response != null) {
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        scheduleTouch();
                        DralatecUtils.LogDebug(tag(), "Got a success response for sendEvent!");
                    } else {
                        DralatecUtils.LogDebug(tag(), "Something went wrong with sendEvent. Got response: " +
                                response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
                        // Flagging the change makes the next sendEvent take the reconnect path
                        // instead of posting live.
                        setStateChanged(true);
                        handleResponse(response, true);
                        clearSyncFlags();
                    }
                }
            } catch (Exception e) {
                // Any exception is treated like a lost connection, but stateChanged is not set
                // here.
                clearSyncFlags();
                DralatecUtils.LogError(tag(), e.toString());
            }
        }
    }

    private boolean getStateChanged() {
        return stateChanged;
    }

    /**
     * Persisted as the presence of a key: setting it stores a value, clearing it deletes the key,
     * and the constructor only checks that the key exists.
     */
    private void setStateChanged(boolean changed) {
        stateChanged = changed;
        if (stateChanged) {
            KeyValueStorage.setValue("dralatec.sync.state.changed", "YES");
        } else {
            KeyValueStorage.deleteKeyValue("dralatec.sync.state.changed");
        }
    }

    /**
     * userConflict is cleared on every call, which lets 409 handling act again; the arrived flag
     * is stored only once.
     */
    private synchronized void markSocialUidArrived() {
        userConflict = false;
        if (socialUidArrived) {
            return;
        }

        socialUidArrived = true;

        KeyValueStorage.setValue("dralatec.sync.social.uid.arrived", "true");
    }

    /**
     * Any non-empty stored value counts as arrived.
     */
    private void loadSocialUidArrived() {
        socialUidArrived = !TextUtils.isEmpty(KeyValueStorage.getValue("dralatec.sync.social.uid.arrived"));
    }

    /**
     * Checks, in order, whether sync is disabled, whether an operation is already running, and
     * whether the bridge has a UID. Each refusal is only logged, and callers get false and return.
     */
    private synchronized boolean canStartOperation() {
        if (syncDisabled) {
            DralatecUtils.LogError(tag(), "Unable to start operation, since sync it's disabled");
            return false;
        }

        if (operationRunning) {
            DralatecUtils.LogDebug(tag(), "Couldn't start operation, since sync already running");
            return false;
        } else if (TextUtils.isEmpty(BridgeUtils.getDralatecUID())) {
            DralatecUtils.LogDebug(tag(), "Unable to start operation without a UID, waiting for connection");
            return false;
        }

        return true;
    }

    /**
     * Called under the lock with operationRunning already claimed. On a UID switch it stops sync
     * for the old UID and restarts the touch loop before saving the new UID. It then either
     * uploads the current state under the old UID when the new UID is device-only, clears local
     * state and connects when going from social to social, or just connects. Without a switch it
     * stores the first UID and then chooses between the upload branch and a connect.
     */
    private synchronized void runSync() {
        notifySyncStarted();

        if (isUidChanged()) {
            // Example: with uid A stored and the bridge now reporting B, the stop goes to A, and
            // saveUid then records B and its type.
            sendStopSync(uid);
            scheduleTouch();

            // The old values are captured before saveUid overwrites them.
            HighwayUidType oldUidType = uidType;
            String oldUid = uid;

            saveUid();

            // The state is sent with oldUid as the target UID, and finishSyncEmpty runs whether
            // that send succeeds or fails.
            if (BridgeUtils.getUIDType() == HighwayUidType.DEVICE_ONLY) {
                DralatecUtils.LogDebug(tag(), "Got a device uid while having a UID already");

                sendStateForUid(oldUid, new Runnable() {
                    @Override
                    public void run() {
                        finishSyncEmpty();
                    }
                });
            } else if ((oldUidType == HighwayUidType.SOCIAL) && (BridgeUtils.getUIDType() == HighwayUidType.SOCIAL)) {
                clearLocalState();
                startConnect();
            } else {
                startConnect();
            }
        } else {
            if (TextUtils.isEmpty(uid)) {
                saveUid();
            }

            // When a social uid has already arrived and the bridge reports isSocialConnect(), local
            // state is cleared and the remaining state is uploaded instead of connecting.
            if (getSocialUidArrived() && (pendingSync) && (BridgeUtils.getUIDType() == HighwayUidType.SOCIAL) && BridgeUtils.isSocialConnect()) {
                // pendingSync is also required, and it is true only after the state was marked
                // synced since the last disconnect or failure in this process.
                clearLocalState();
                sendStateThen(new Runnable() {
                    @Override
                    public void run() {
                        finishSyncWithKeys();
                    }
                });

            } else {
                startConnect();
            }
        }

        // Runs after either branch, so the first sync with a social UID is what marks one as
        // arrived for later runs.
        if (BridgeUtils.getUIDType() == HighwayUidType.SOCIAL) {
            markSocialUidArrived();
        }
    }

    /**
     * False when no UID was saved yet. Example: a saved "A" against a bridge UID of "B" gives
     * true, and a null bridge UID with a saved one also gives true.
     */
    private boolean isUidChanged() {
        return (uid != null) && !uid.equals(BridgeUtils.getDralatecUID());
    }

    /**
     * Wraps the default highway JSON, plus name and extra, into an event with a random uuid; a
     * missing extra becomes an empty object. Returns null when the default JSON is missing or JSON
     * building fails, and sendEvent treats that as a reason to stop.
     */
    private HighwayEvent buildEvent(String eventName, JSONObject extra) {
        if (extra == null) {
            extra = new JSONObject();
            DralatecUtils.LogDebug(tag(), "No extra info for event: " + eventName);
        }

        try {
            JSONObject postData = BridgeUtils.generateDefaultHighwayJSON();
            if (postData == null) {
                DralatecUtils.LogError(tag(), "Couldn't build event postData.");
                return null;
            }

            postData.put("name", eventName);
            postData.put("extra", extra);

            JSONObject event = new JSONObject();
            event.put("uuid", UUID.randomUUID().toString());
            event.put("postData", postData);

            return new HighwayEvent(event, false);
        } catch (JSONException e) {
            DralatecUtils.LogError(tag(), "Couldn't build event postData. error: " + e.getLocalizedMessage());
            return null;
        }
    }

    private static String tag() {
        return "DRALATEC StateSyncer";
    }

    /**
     * Synchronized so the flag is read under the same lock that markSocialUidArrived uses to write
     * it.
     */
    public synchronized boolean getSocialUidArrived() {
        return socialUidArrived;
    }
}
