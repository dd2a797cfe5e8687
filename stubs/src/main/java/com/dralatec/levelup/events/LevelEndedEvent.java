// Stand-in for the LevelUp module's event, which is not part of this source.
package com.dralatec.levelup.events;

public class LevelEndedEvent {
    public final String LevelId;

    public LevelEndedEvent(String levelId) {
        LevelId = levelId;
    }
}
