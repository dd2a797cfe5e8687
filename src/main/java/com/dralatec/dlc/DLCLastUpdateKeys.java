/*
 * Builds a per-package storage key by prefixing the package ID.
 */
package com.dralatec.dlc;

public class DLCLastUpdateKeys {

    public static final String lastUpdateKey(String packageId) {
        return "dlc_last_update_" + packageId;
    }
}
