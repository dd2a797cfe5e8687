// Stand-in for the LevelUp module's event, which is not part of this source.
package com.dralatec.levelup.events;

public class WorldCompletedEvent {
    public final String WorldId;

    public WorldCompletedEvent(String worldId) {
        WorldId = worldId;
    }
}
