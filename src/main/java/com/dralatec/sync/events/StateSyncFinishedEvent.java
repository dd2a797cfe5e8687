package com.dralatec.sync.events;

import java.util.ArrayList;
import java.util.List;

/**
 * This event gets dispatched when the GrowSync finished running for the state
 * sync component with StateChangedComponents giving you the list of changed
 * components and StateChangeFailedComponents the list of components whose
 * state change failed.
 *
 * Depending on your data model, there might be multiple changed components.
 */
public class StateSyncFinishedEvent {

    /**
     * Used to check if "store" state changed or not.
     * @return true if the store state was changed, and false otherwise
     */
    public boolean IsStoreStateChanged() {
        return IsStateChanged("store");
    }

    /**
     * Used to check if "levelup" state changed or not.
     * @return true if the levelup state was changed, and false otherwise
     */
    public boolean IsLevelupStateChanged() {
        return IsStateChanged("levelup");
    }

    public List<String> StateChangedComponents = new ArrayList<String>();
    public List<String> StateChangeFailedComponents = new ArrayList<String>();

    public StateSyncFinishedEvent(List<String> stateChangedComponents, List<String> stateChangeFailedComponents) {
        // Each argument is copied into this event's own list. A null argument leaves that list
        // empty rather than failing later.
        if (stateChangedComponents != null) {
            StateChangedComponents.addAll(stateChangedComponents);
        }

        if (stateChangeFailedComponents != null) {
            StateChangeFailedComponents.addAll(stateChangeFailedComponents);
        }
    }

    /**
     * Only StateChangedComponents is searched, so a component listed only as failed gives false.
     * Matching uses equals, so case counts.
     */
    public boolean IsStateChanged(String component) {
        return StateChangedComponents.indexOf(component) != -1;
    }
}
