// Stand-in for the LevelUp module's event, which is not part of this source.
package com.dralatec.levelup.events;

public class LevelStartedEvent {
    public final String LevelId;

    public LevelStartedEvent(String levelId) {
        LevelId = levelId;
    }
}
