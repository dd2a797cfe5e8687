// Stand-in for the store module (economy), which is not part of this source.
package com.dralatec.store.exceptions;

/**
 * Thrown when an item id is not in the loaded economy model.
 */
public class VirtualItemNotFoundException extends Exception {

    public VirtualItemNotFoundException(String itemId) {
        super("Virtual item was not found: " + itemId);
    }
}
