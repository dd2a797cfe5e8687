package com.dralatec.sync;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.highway.BridgeUtils;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.highway.bridge.HighwaySentMetaEvent;
import com.dralatec.highway.core.HighwayBusProvider;
import com.dralatec.highway.events.HighwayNetworkDisconnectedEvent;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.sync.component.LevelUpSyncComponent;
import com.dralatec.sync.component.RewardSyncComponent;
import com.dralatec.sync.component.StoreSyncComponent;
import com.dralatec.sync.component.SyncComponent;
import com.dralatec.sync.events.GrowSyncInitializedEvent;
import com.dralatec.sync.events.ModelSyncFinishedEvent;
import com.squareup.otto.Subscribe;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Singleton that coordinates meta-data sync and state sync
 * for all registered sync components.
 */
public class GrowSync {

    /**
     * Stays true after onStateSyncShutdown, so a later initialize call only logs and returns.
     */
    private boolean mInitialized = false;
    /**
     * Counts components added but not yet reported ready through checkComponentsReady; both syncs
     * need it back at exactly 0.
     */
    private int mPendingComponents = 0;
    private boolean mMetaDataSync = false;
    private boolean mStateSync = false;
    private boolean mHighwayMetaSent = false;
    private Set<SyncComponent> mSyncComponents = new HashSet<SyncComponent>();
    /**
     * Defaults to keeping the server's state on a conflict; callers may assign their own resolver
     * to this public field.
     */
    public IStateConflictResolver StateConflictResolver = IStateConflictResolver.ResolveWithRemote;

    public static final String EVENT_GROW_SYNC_INITIALIZED = "sync_init";
    public static final String SYNC_DB_KEY_PREFIX = "dralatec.sync.";

    /**
     * Creates the instance lazily under the class lock; every later call returns that same object.
     */
    public static GrowSync getInstance() {
        synchronized (GrowSync.class) {
            if (sInstance == null) {
                sInstance = new GrowSync();
            }
        }
        return sInstance;
    }

    public synchronized void initialize(boolean sync_virtual_items, boolean sync_user_state) {

        if (mInitialized) {
            DralatecUtils.LogDebug(TAG, "Grow Sync can't be initialized twice !");
            return;
        }

        DralatecUtils.LogDebug(TAG, "Grow Sync is initializing...");
        mMetaDataSync = sync_virtual_items;
        mStateSync = sync_user_state;

        // Registering on both buses before components are added means no Highway or sync event
        // posted after this point is missed.
        HighwayBusProvider.getInstance().register(this);
        BusProvider.getInstance().register(this);

        addSyncComponents();

        mInitialized = true;

        notifyInitialized();
    }

    /**
     * This method should be called by the submodule's
     * sync-component to notify that the component is ready.
     */
    public synchronized void checkComponentsReady() {
        // Each call marks one component ready. Calls beyond the number added push the count below
        // zero, and then allComponentsReady is false.
        mPendingComponents--;

        startSyncIfReady();
    }

    /**
     * If all requirements are in place, start Grow Sync.
     */
    private synchronized void startSyncIfReady() {
        // Needs both every component ready and the Highway meta event seen; whichever comes last
        // starts the sync.
        if (!allComponentsReady() || !mHighwayMetaSent) {
            return;
        }

        if (mMetaDataSync) {
            ModelSyncer.getInstance().startSync();
        } else {
            DralatecUtils.LogDebug(TAG, "Skipping meta-data sync (configuration)");
        }

        if (mStateSync) {
            // With meta-data sync on, state sync starts from onMetaDataSyncFinished, after the
            // model syncer posts its finished event.
            if (!mMetaDataSync) {
                StateSyncer.getInstance().startSync();
            } else {
                DralatecUtils.LogDebug(TAG, "Skipping state sync (waiting for meta-data to sync)");
            }
        } else {
            DralatecUtils.LogDebug(TAG, "Skipping state sync (configuration)");
        }
    }

    /**
     * Finalizes the meta-data sync if it is enabled and not done yet.
     */
    public synchronized void finalizeMetaDataSync() {
        if (!mMetaDataSync || ModelSyncer.getInstance().isMetaDataSynced()) {
            DralatecUtils.LogDebug(TAG, "Decided not to finalize meta-data sync, no need.");
            return;
        }

        ModelSyncer.getInstance().finalizeSync();
    }

    /**
     * Check if all the sync components are ready.
     *
     * @return true if all sync components are ready, false otherwise.
     */
    private synchronized boolean allComponentsReady() {
        return mPendingComponents == 0;
    }

    /**
     * Pass an event to sync's state.
     *
     * @param eventName the event's name.
     * @param payload a JSON object associated with the event.
     */
    public synchronized void sendStateSyncEvent(String eventName, JSONObject payload) {
        if (mStateSync) {
            StateSyncer.getInstance().sendEvent(eventName, payload);
        }
    }

    public synchronized void resetState() {
        if (mStateSync) {
            StateSyncer.getInstance().resetState();
        }
    }

    /**
     * Called by ModelSyncer when the server refuses meta-data sync. Clearing the flag lets state
     * sync run without waiting for meta-data.
     */
    public void onMetaDataSyncShutdown() {
        mMetaDataSync = false;

        // Meta data sync is off now, so try to sync state (if needed).
        syncStateIfReady();
    }

    public void onStateSyncShutdown() {
        mStateSync = false;

        // Undoes the registrations made during initialize, so no further bus events reach this
        // instance or its components.
        for (SyncComponent sc : getSyncComponents()) {
            sc.unregister();
        }
        HighwayBusProvider.getInstance().unregister(this);
        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onHighwayUidChanged(HighwayUidChangedEvent event) {
        // Without meta data sync, or once it's done, state sync may start.
        // Otherwise state sync waits for the meta-data sync to finish first.
        if (!mMetaDataSync || ModelSyncer.getInstance().isMetaDataSynced()) {
            syncStateIfReady();
        }
    }

    @Subscribe
    public void onHighwaySentMeta(HighwaySentMetaEvent event) {
        mHighwayMetaSent = true;
        startSyncIfReady();
    }

    @Subscribe
    public void onMetaDataSyncFinished(ModelSyncFinishedEvent event) {
        syncStateIfReady();
    }

    @Subscribe
    public void onNetworkDisconnected(HighwayNetworkDisconnectedEvent event) {
        if (mStateSync) {
            StateSyncer.getInstance().onNetworkDisconnected();
        }
    }

    /**
     * If all requirements are in place, start State sync.
     */
    private synchronized void syncStateIfReady() {
        // Unlike startSyncIfReady, this does not wait for the Highway meta event.
        if (mStateSync && allComponentsReady()) {
            DralatecUtils.LogDebug(TAG, "Decided to sync state.");

            StateSyncer.getInstance().startSync();
        } else {
            DralatecUtils.LogDebug(TAG, "Decided not to sync state. mSyncState: " + mStateSync + " allComponentsReady: " + allComponentsReady());
        }
    }

    /**
     * Post the initialized event
     * for other components to use.
     */
    private void notifyInitialized() {
        DralatecUtils.LogDebug(TAG, "Grow Sync is initialized!");
        BusProvider.getInstance().post(new GrowSyncInitializedEvent());

        BridgeUtils.sendEvent(EVENT_GROW_SYNC_INITIALIZED, new JSONObject());
    }

    /**
     * Create and add all components enabled for sync.
     */
    private void addSyncComponents() {

        DralatecUtils.LogDebug(TAG, "Adding valid Sync components");

        // Add a reward component in any case
        addSyncComponent(new RewardSyncComponent());

        // If a store component is on board, add it to sync as well
        if (HighwayUtils.isStoreComponentAvailable()) {
            addSyncComponent(new StoreSyncComponent());
        }

        // If a levelup component is on board, add it to sync as well
        if (HighwayUtils.isLevelUpComponentAvailable()) {
            addSyncComponent(new LevelUpSyncComponent());
        }

        // Finally, register all sync components
        for (SyncComponent sc : mSyncComponents) {
            sc.register();
        }
    }

    /**
     * @return the list of sync components.
     */
    public Collection<SyncComponent> getSyncComponents() {
        return Collections.unmodifiableCollection(mSyncComponents);
    }

    /**
     * Add a sync component to this {@link GrowSync} instance.
     *
     * @param syncComponent the sync component to add.
     */
    private void addSyncComponent(SyncComponent syncComponent) {
        // The counter grows even if the set already holds an equal component, and then it can no
        // longer come back to zero.
        mSyncComponents.add(syncComponent);
        mPendingComponents++;
    }

    public synchronized boolean isStateSyncAvailable() {
        return mStateSync;
    }

    public synchronized boolean isMetaDataSyncAvailable() {
        return mMetaDataSync;
    }

    private static final String TAG = "DRALATEC GrowSync";

    private static GrowSync sInstance = null;

}
