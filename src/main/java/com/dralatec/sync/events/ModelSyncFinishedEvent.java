package com.dralatec.sync.events;

import java.util.ArrayList;
import java.util.List;

/**
 * This event gets dispatched when the GrowSync finished running for the model
 * sync component with ModelChangedComponents giving you the list of changed
 * components.
 *
 * Depending on your data model, there might be multiple changed components.
 */
public class ModelSyncFinishedEvent {

    /**
     * Used to check if "store" changed or not.
     * @return true if the store model was changed, and false otherwise
     */
    public boolean IsStoreModelChanged() {
        return containsComponent("store");
    }

    /**
     * Used to check if "levelup" changed or not.
     * @return true if the levelup model was changed, and false otherwise
     */
    public boolean IsLevelupModelChanged() {
        return containsComponent("levelup");
    }

    public List<String> ModelChangedComponents = new ArrayList<String>();

    public ModelSyncFinishedEvent(List<String> modelChangedComponents) {
        // A null list leaves ModelChangedComponents empty, so the checks above return false
        // instead of throwing.
        if (modelChangedComponents != null) {
            ModelChangedComponents.addAll(modelChangedComponents);
        }
    }

    private boolean containsComponent(String component) {
        // indexOf compares with equals, so names must match exactly, including case; duplicates
        // make no difference.
        return ModelChangedComponents.indexOf(component) != -1;
    }
}
