// Stand-in for the LevelUp module's event, which is not part of this source.
package com.dralatec.levelup.events;

public class WorldAssignedRewardEvent {
    public final String WorldId;

    public WorldAssignedRewardEvent(String worldId) {
        WorldId = worldId;
    }
}
