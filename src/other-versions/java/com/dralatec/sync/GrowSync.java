package com.dralatec.sync;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.highway.GrowHighway;
import com.dralatec.highway.HighwayClient;
import com.dralatec.highway.events.HighwayNetworkDisconnectedEvent;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.sync.components.AdditionalSyncComponent;
import com.dralatec.sync.components.CoreSyncComponent;
import com.dralatec.sync.components.FeatureSyncComponent;
import com.dralatec.sync.components.SyncComponent;
import com.dralatec.sync.events.GrowSyncInitializedEvent;
import com.dralatec.sync.events.ModelSyncFinishedEvent;
import com.squareup.otto.Subscribe;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * The public API for working with Sync.<p>
 * Use this object to initialize the different Sync components.
 */
public class GrowSync {

    private static final String SYNC_TAG = "DRALATEC GrowSync";

    private boolean initialized = false;

    /**
     * Counts components added but not yet reported ready; each add raises it and each
     * checkComponentsReady lowers it, and sync starts only at zero.
     */
    private int pendingComponents = 0;

    private boolean metaDataSync = false;
    private boolean stateSync = false;
    private Set<SyncComponent> syncComponents = new HashSet<SyncComponent>();

    /**
     * When there is a conflict between the local and server states, this object resolves it.<p>
     * Default:   {@link com.dralatec.sync.IStateConflictResolver#ResolveWithRemote}
     */
    public IStateConflictResolver StateConflictResolver = IStateConflictResolver.ResolveWithRemote;

    /**
     * Initializes the GrowSync components. This is where you can control the behavior of
     * synchronization.<p>
     *
     * To sync both configuration and state, set controlState and controlModel to <code>true</code>.<p>
     *
     * To sync the configuration only, set controlModel to <code>true</code> and controlState
     * to <code>false</code>.<p>
     *
     * In the case of the opposite behavior, set  controlState to <code>true</code> and
     * controlModel to <code>false</code>.
     *
     * @param controlModel sync model
     * @param controlState sync state
     */
    public synchronized void initialize(boolean controlModel,
                                        boolean controlState) {
        // A repeat call is ignored, so the first flags stay in force and components are not added
        // twice.
        if (initialized) {
            DralatecUtils.LogDebug(SYNC_TAG, "Grow Sync can't be initialized twice !");
            return;
        }

        DralatecUtils.LogDebug(SYNC_TAG, "Grow Sync is initializing...");

        this.metaDataSync = controlModel;
        this.stateSync = controlState;

        // Registered before components are added so bus events raised during their initialize
        // reach this object.
        BusProvider.getInstance().register(this);

        addSyncComponents();

        // Set before notifying so a listener calling initialize again sees it already done.
        initialized = true;
        notifyInitialized();
    }

    /**
     * Marks one more Sync component as ready.<p>
     * Once all Sync components are ready, starts the meta-data sync and/or the state sync,
     * as configured. The state sync waits for the meta-data sync when both are enabled.
     */
    public synchronized void checkComponentsReady() {
        // Each component must call this exactly once; an extra call makes the count negative and
        // later calls never see zero.
        pendingComponents--;
        if (allComponentsReady()) {
            if (metaDataSync) {
                ModelSyncer.getInstance().startSync();
            } else {
                DralatecUtils.LogDebug(SYNC_TAG, "Skipping meta-data sync (configuration)");
            }

            if (stateSync) {
                // With both enabled, state sync starts later from onMetaDataSyncFinished, once the
                // meta-data is applied.
                if (!metaDataSync) {
                    StateSyncer.getInstance().startSync();
                } else {
                    DralatecUtils.LogDebug(SYNC_TAG, "Skipping state sync (waiting for meta-data to sync)");
                }
            } else {
                DralatecUtils.LogDebug(SYNC_TAG, "Skipping state sync (configuration)");
            }
        }
    }

    /**
     * Complement to <code>checkComponentsReady</code>
     * <p>
     * Finalizes the meta-data sync with the data received from the server, unless meta-data
     * sync is disabled or already done
     */
    public synchronized void finalizeMetaDataSync() {
        // Skipped when meta-data sync is off or already applied; ModelSyncer itself also refuses
        // while a fetch is running.
        if (!metaDataSync || ModelSyncer.getInstance().isMetaDataSynced()) {
            DralatecUtils.LogDebug(SYNC_TAG, "Decided not to finalize meta-data sync, no need.");
            return;
        }

        ModelSyncer.getInstance().finalizeSync();
    }

    private synchronized boolean allComponentsReady() {
        return pendingComponents == 0;
    }

    /**
     * Sends an event specific for State Sync to the server. For more information about sending
     * an event to the Grow Highway, see <code>GrowHighway</code> class
     * @param eventType The type of the event
     * @param extra The data of the event
     */
    public synchronized void sendStateSyncEvent(String eventType, JSONObject extra) {
        if (stateSync) {
            StateSyncer.getInstance().sendStateSyncEvent(eventType, extra);
        }
    }

    /**
     * Resets the synced state
     */
    public synchronized void resetState() {
        if (stateSync) {
            StateSyncer.getInstance().resetState();
        }
    }

    /**
     * After meta-data sync is disabled, state sync no longer waits for it.
     */
    public void onMetaDataSyncShutdown(){
        metaDataSync = false;
        syncStateIfReady();
    }

    public void onStateSyncShutdown(){
        stateSync = false;
        for(SyncComponent component : getSyncComponents()){
            component.onStateSyncShutdown();
        }
        // Unregistering stops uid, meta-data and network events from reaching this object
        // afterwards.
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onHighwayUidChanged(HighwayUidChangedEvent highwayUidChangedEvent){
        // A uid change restarts state sync only when it is not waiting on meta-data.
        if(!metaDataSync || ModelSyncer.getInstance().isMetaDataSynced()){
            syncStateIfReady();
        }
    }

    @Subscribe
    public void onMetaDataSyncFinished(ModelSyncFinishedEvent modelSyncFinishedEvent){
        syncStateIfReady();
    }

    @Subscribe
    public void onNetworkDisconnected(HighwayNetworkDisconnectedEvent disconnectedEvent){
        if(stateSync){
            StateSyncer.getInstance().onNetworkDisconnected();
        }
    }

    private synchronized void syncStateIfReady(){
        // Both conditions are needed: state sync enabled and every component ready; e.g. 3
        // components with one pending leaves the count at 1 and nothing starts.
        if(!stateSync || !allComponentsReady()){
            DralatecUtils.LogDebug(SYNC_TAG, "Decided not to sync state." +
                    " mSyncState: " + stateSync +
                    " allComponentsReady: " + allComponentsReady());
            return;
        }

        DralatecUtils.LogDebug(SYNC_TAG, "Decided to sync state.");
        StateSyncer.getInstance().startSync();
    }

    private void notifyInitialized(){
        DralatecUtils.LogDebug(SYNC_TAG, "Grow Sync is initialized!");
        BusProvider.getInstance().post(new GrowSyncInitializedEvent());
        GrowHighway.getInstance().sendEvent(EVENT_GROW_SYNC_INITIALIZED, new JSONObject());
    }

    private void addSyncComponents() {
        DralatecUtils.LogDebug(SYNC_TAG, "Adding valid Sync components");

        addSyncComponent(new CoreSyncComponent());

        // Optional components are added only when the client reports the feature, so the pending
        // count matches the set.
        if (HighwayClient.isFeatureSyncAvailable()) {
            addSyncComponent(new FeatureSyncComponent());
        }

        if (HighwayClient.isAdditionalSyncAvailable()) {
            addSyncComponent(new AdditionalSyncComponent());
        }

        // All components are added, and the count raised, before any is initialized, so an early
        // ready call cannot bring the count to zero too soon.
        for (SyncComponent c : syncComponents) {
            c.initialize();
        }
    }

    public Collection<SyncComponent> getSyncComponents() {
        // Read-only view; callers cannot add or remove components.
        return Collections.unmodifiableCollection(syncComponents);
    }

    private void addSyncComponent(SyncComponent component){
        syncComponents.add(component);
        // A component already in the set is not added again, but the count still rises, leaving
        // one extra to report.
        pendingComponents++;
    }

    /**
     * Check state sync status
     *
     * @return State sync status
     */
    public synchronized boolean isStateSyncAvailable() {
        return stateSync;
    }

    /**
     * Check model sync status
     *
     * @return Model sync status
     */
    public synchronized boolean isMetaDataSyncAvailable() {
        return metaDataSync;
    }

    private static GrowSync _instance = null;

    /**
     * Gets a single instance of {@link GrowSync} to work with.
     * @return {@link GrowSync}
     */
    public static GrowSync getInstance() {
        synchronized (GrowSync.class) {
            if(_instance == null) {
                _instance = new GrowSync();
            }
        }

        return _instance;
    }

    public static final String EVENT_GROW_SYNC_INITIALIZED = "sync_init";

    // DB-KEYS
    public static final String  SYNC_DB_KEY_PREFIX = "dralatec.sync.";
}
