// Stand-in for the store module (economy), which is not part of this source.
package com.dralatec.store.events;

public class IabServiceStoppedEvent {
}
