// Stand-in for the LevelUp module's event, which is not part of this source.
package com.dralatec.levelup.events;

public class GateClosedEvent {
    public final String GateId;

    public GateClosedEvent(String gateId) {
        GateId = gateId;
    }
}
