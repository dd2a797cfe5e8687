// Stand-in for the LevelUp module's event, which is not part of this source.
package com.dralatec.levelup.events;

public class MissionCompletionRevokedEvent {
    public final String MissionId;

    public MissionCompletionRevokedEvent(String missionId) {
        MissionId = missionId;
    }
}
