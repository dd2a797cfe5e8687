// Stand-in for the store module (economy), which is not part of this source.
package com.dralatec.store.purchaseTypes;

/**
 * How an item is bought.
 */
public abstract class PurchaseType {
}
