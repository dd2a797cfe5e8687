// Stand-in for the LevelUp module's event, which is not part of this source.
package com.dralatec.levelup.events;

public class ScoreRecordChangedEvent {
    public final String ScoreId;

    public ScoreRecordChangedEvent(String scoreId) {
        ScoreId = scoreId;
    }
}
