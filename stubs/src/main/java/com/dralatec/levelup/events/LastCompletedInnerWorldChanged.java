// Stand-in for the LevelUp module's event, which is not part of this source.
package com.dralatec.levelup.events;

public class LastCompletedInnerWorldChanged {
    public final String WorldId;
    public final String InnerWorldId;

    public LastCompletedInnerWorldChanged(String worldId, String innerWorldId) {
        WorldId = worldId;
        InnerWorldId = innerWorldId;
    }
}
