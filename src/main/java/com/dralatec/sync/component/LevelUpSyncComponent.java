/*
 * Connects the level-up module to sync. State under "progression" is read with
 * LevelUp.getLevelUpState and written with LevelUp.resetLevelUpState, and meta-data is accepted
 * without doing anything. A single LevelUpInitializedEvent makes the component ready for both
 * state and meta-data. Each subscribed event becomes a sync event whose extra JSON holds the id of
 * the gate, level, mission, score or world. Some events add values read back from ScoreStorage,
 * WorldStorage or LevelStorage at handling time. The base class forwards these events only after
 * markReady.
 */
package com.dralatec.sync.component;

import com.dralatec.DralatecUtils;
import com.dralatec.levelup.LevelUp;
import com.dralatec.levelup.data.LevelStorage;
import com.dralatec.levelup.data.ScoreStorage;
import com.dralatec.levelup.data.WorldStorage;
import com.dralatec.levelup.events.GateClosedEvent;
import com.dralatec.levelup.events.GateOpenedEvent;
import com.dralatec.levelup.events.LastCompletedInnerWorldChanged;
import com.dralatec.levelup.events.LatestScoreChangedEvent;
import com.dralatec.levelup.events.LevelEndedEvent;
import com.dralatec.levelup.events.LevelStartedEvent;
import com.dralatec.levelup.events.LevelUpInitializedEvent;
import com.dralatec.levelup.events.MissionCompletedEvent;
import com.dralatec.levelup.events.MissionCompletionRevokedEvent;
import com.dralatec.levelup.events.ScoreRecordChangedEvent;
import com.dralatec.levelup.events.WorldAssignedRewardEvent;
import com.dralatec.levelup.events.WorldCompletedEvent;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

public class LevelUpSyncComponent extends BaseSyncComponent {

    public static final String DRALATEC_LOG = "DRALATEC LevelUpSyncComponent";

    @Override
    public String getComponentName() {
        // Gives the last-update JSON key "levelupLastUpdate", the meta-data entry "levelup" and
        // the storage key "dralatec.sync.levelup.meta.lastUpdate".
        return "levelup";
    }

    @Override
    protected String getStateKey() {
        // State requests match the entry "sync.progression".
        return "progression";
    }

    @Override
    protected boolean applyMetaData(JSONObject metaDataJson, long lastUpdate) {
        // Always true, so any well-formed "levelup" meta-data entry yields FINISHED_UPDATED. This
        // class stores neither the model nor lastUpdate.
        return true;
    }

    @Override
    protected JSONObject getLocalState() {
        return LevelUp.getLevelUpState();
    }

    @Override
    protected boolean setLocalState(JSONObject state) {
        // The boolean from resetLevelUpState decides whether applyStateWithRollback restores the
        // snapshot.
        return LevelUp.resetLevelUpState(state);
    }

    @Subscribe
    public void onLevelUpInitialized(LevelUpInitializedEvent levelUpInitializedEvent) {
        DralatecUtils.LogDebug(DRALATEC_LOG, "LevelUp Ready");
        // Marked ready for state before meta-data, so state is readable by the time
        // finalizeMetaDataSync is triggered.
        markReady();
        setMetaDataReady(true);
    }

    @Subscribe
    public void onGateOpenedEvent(GateOpenedEvent gateOpenedEvent) {
        JSONObject extra = new JSONObject();
        // If building the extra throws, the event is still sent with whatever keys were added,
        // possibly none; every handler below follows this pattern.
        try {
            extra.put("id", gateOpenedEvent.GateId);
        } catch (JSONException e) {
            DralatecUtils.LogError(DRALATEC_LOG, "Couldn't prepare extra info for event: sync_gate_opened");
        }
        sendStateEvent("sync_gate_opened", extra);
    }

    @Subscribe
    public void onGateClosedEvent(GateClosedEvent gateClosedEvent) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("id", gateClosedEvent.GateId);
        } catch (JSONException e) {
            DralatecUtils.LogError(DRALATEC_LOG, "Couldn't prepare extra info for event: sync_gate_opened");
        }
        // Same extra shape as the gate-opened event, differing only in the event name.
        sendStateEvent("sync_gate_closed", extra);
    }

    @Subscribe
    public void onLevelEndedEvent(LevelEndedEvent levelEndedEvent) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("id", levelEndedEvent.LevelId);
        } catch (JSONException e) {
            DralatecUtils.LogError(DRALATEC_LOG, "Couldn't prepare extra info for event: sync_level_ended");
        }
        // Only the level id is sent; duration values travel with the world-completed event.
        sendStateEvent("sync_level_ended", extra);
    }

    @Subscribe
    public void onLevelStartedEvent(LevelStartedEvent levelStartedEvent) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("id", levelStartedEvent.LevelId);
        } catch (JSONException e) {
            DralatecUtils.LogError(DRALATEC_LOG, "Couldn't prepare extra info for event: sync_level_started");
        }
        sendStateEvent("sync_level_started", extra);
    }

    @Subscribe
    public void onMissionCompletedEvent(MissionCompletedEvent missionCompletedEvent) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("id", missionCompletedEvent.MissionId);
        } catch (JSONException e) {
            DralatecUtils.LogError(DRALATEC_LOG, "Couldn't prepare extra info for event: sync_mission_completed");
        }
        // Completed and revoked missions both send only the mission id.
        sendStateEvent("sync_mission_completed", extra);
    }

    @Subscribe
    public void onMissionCompletionRevokedEvent(MissionCompletionRevokedEvent missionCompletionRevokedEvent) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("id", missionCompletionRevokedEvent.MissionId);
        } catch (JSONException e) {
            DralatecUtils.LogError(DRALATEC_LOG, "Couldn't prepare extra info for event: sync_mission_completion_revoked");
        }
        sendStateEvent("sync_mission_completion_revoked", extra);
    }

    @Subscribe
    public void onLatestScoreChangedEvent(LatestScoreChangedEvent latestScoreChangedEvent) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("id", latestScoreChangedEvent.ScoreId);
            // The score is looked up in storage when the event is handled rather than carried by
            // the event.
            extra.put("latestScore", ScoreStorage.getLatestScore(latestScoreChangedEvent.ScoreId));
        } catch (JSONException e) {
            DralatecUtils.LogError(DRALATEC_LOG, "Couldn't prepare extra info for event: sync_score_latest_changed");
        }
        sendStateEvent("sync_score_latest_changed", extra);
    }

    @Subscribe
    public void onScoreRecordChangedEvent(ScoreRecordChangedEvent scoreRecordChangedEvent) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("id", scoreRecordChangedEvent.ScoreId);
            // Record score is read from storage in the same way as the latest score.
            extra.put("recordScore", ScoreStorage.getRecordScore(scoreRecordChangedEvent.ScoreId));
        } catch (JSONException e) {
            DralatecUtils.LogError(DRALATEC_LOG, "Couldn't prepare extra info for event: sync_score_record_changed");
        }
        sendStateEvent("sync_score_record_changed", extra);
    }

    @Subscribe
    public void onWorldCompletedEvent(WorldCompletedEvent worldCompletedEvent) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("id", worldCompletedEvent.WorldId);
            boolean isCompleted = WorldStorage.isCompleted(worldCompletedEvent.WorldId);
            // Completion is read back from storage, so it reflects the stored value when the event
            // is handled.
            extra.put("isCompleted", isCompleted);
            boolean isLevel = WorldStorage.isLevel(worldCompletedEvent.WorldId);
            // "isLevel" is written only when true. A plain world gives {"id", "isCompleted"},
            // while a level adds "isLevel": true and the last, slowest and fastest durations in
            // milliseconds.
            if (isLevel) {
                extra.put("isLevel", isLevel);
                extra.put("last", LevelStorage.getLastDurationMillis(worldCompletedEvent.WorldId));
                extra.put("slowest", LevelStorage.getSlowestDurationMillis(worldCompletedEvent.WorldId));
                extra.put("fastest", LevelStorage.getFastestDurationMillis(worldCompletedEvent.WorldId));
            }
        } catch (JSONException e) {
            DralatecUtils.LogError(DRALATEC_LOG, "Couldn't prepare extra info for event: sync_world_completed");
        }
        sendStateEvent("sync_world_completed", extra);
    }

    @Subscribe
    public void onWorldAssignedRewardEvent(WorldAssignedRewardEvent worldAssignedRewardEvent) {
        JSONObject extra = new JSONObject();
        try {
            // Uses "worldId" rather than "id", and the reward id is read from WorldStorage.
            extra.put("worldId", worldAssignedRewardEvent.WorldId);
            extra.put("rewardId", WorldStorage.getAssignedReward(worldAssignedRewardEvent.WorldId));
        } catch (JSONException e) {
            DralatecUtils.LogError(DRALATEC_LOG, "Couldn't prepare extra info for event: sync_world_assigned_reward");
        }
        sendStateEvent("sync_world_assigned_reward", extra);
    }

    @Subscribe
    public void onLastCompletedInnerWorldChanged(LastCompletedInnerWorldChanged lastCompletedInnerWorldChanged) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("id", lastCompletedInnerWorldChanged.WorldId);
            // Both ids come from the event itself, with no storage lookup.
            extra.put("lastCompletedInnerWorld", lastCompletedInnerWorldChanged.InnerWorldId);
        } catch (JSONException e) {
            DralatecUtils.LogError(DRALATEC_LOG, "Couldn't prepare extra info for event: sync_last_completed_inner_world_changed");
        }
        sendStateEvent("sync_last_completed_inner_world_changed", extra);
    }

}
