/*
 * Holds its own copy of the names of components whose meta-data changed in a finished sync, and
 * answers whether the "store" or "levelup" name is among them.
 */
package com.dralatec.sync.events;

import java.util.ArrayList;
import java.util.List;

/**
 * This event will be fired when meta-data sync completed successfully.
 */
public class MetaDataSyncFinishedEvent {

    public boolean IsStoreMetaDataChanged() {
        return IsMetaDataChanged("store");
    }

    public boolean IsLevelupMetaDataChanged() {
        return IsMetaDataChanged("levelup");
    }

    public List<String> MetaDataChangedComponents = new ArrayList<String>();

    public MetaDataSyncFinishedEvent(List<String> metaDataChangedComponents) {
        if (metaDataChangedComponents != null) {
            MetaDataChangedComponents.addAll(metaDataChangedComponents);
        }
    }

    private boolean IsMetaDataChanged(String componentName) {
        // Exact, case-sensitive match, so a null or empty input list gives false for every name.
        return MetaDataChangedComponents.indexOf(componentName) != -1;
    }
}
