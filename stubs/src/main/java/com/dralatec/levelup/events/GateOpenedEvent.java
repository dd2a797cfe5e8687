// Stand-in for the LevelUp module's event, which is not part of this source.
package com.dralatec.levelup.events;

public class GateOpenedEvent {
    public final String GateId;

    public GateOpenedEvent(String gateId) {
        GateId = gateId;
    }
}
