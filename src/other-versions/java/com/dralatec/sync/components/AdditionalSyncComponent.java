/*
 * Bridges LevelUp progression into the sync machinery of SyncComponent2. The state getter and
 * reset hand the whole LevelUp state to and from JSON. Each Otto @Subscribe handler turns one
 * LevelUp event into a named sync event with a small JSON payload, and these handlers only run
 * while this object is registered on the Otto bus that posts the events. Within this class,
 * meta-data sync is enabled only when the initialization event arrives. Every later progression
 * change is forwarded through sendSyncEvent as it is handled.
 */
package com.dralatec.sync.components;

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

public class AdditionalSyncComponent extends SyncComponent2 {

    private static final String TAG = "DRALATEC LevelUpSyncComponent";

    @Override
    public String getComponentName() {
        return "levelup";
    }

    @Override
    protected String getDataType() {
        return "progression";
    }

    @Override
    protected boolean applyRemoteState(JSONObject metaData, long serverTimestamp) {

        return true;
    }

    @Override
    protected boolean resetState(JSONObject dataMap) {
        // Replaces local progression with the given JSON map; the boolean from
        // LevelUp.resetLevelUpState is returned unchanged as this component's success flag.
        return LevelUp.resetLevelUpState(dataMap);
    }

    @Override
    protected JSONObject getState() {
        // Builds the local progression as JSON from LevelUp; resetState takes data in the opposite
        // direction.
        return LevelUp.getLevelUpState();
    }

    @Subscribe
    public void onLevelUpInitialized(LevelUpInitializedEvent event) {
        // Marks the module ready first and only then lets meta-data sync proceed; in this class
        // this handler is the only caller of setMetaDataSyncAllowed.
        DralatecUtils.LogDebug(TAG, "LevelUp Ready");
        onModuleReady();
        setMetaDataSyncAllowed(true);
    }

    @Subscribe
    public void onGateOpenedEvent(GateOpenedEvent event) {
        // Pattern shared by every handler below: the payload is built inside a try, and a
        // JSONException is only logged. The sync event is still sent with whatever keys were put
        // before the failure, which may be an empty object.
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", event.GateId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_gate_opened");
        }

        sendSyncEvent("sync_gate_opened", extraInfo);
    }

    @Subscribe
    public void onGateClosedEvent(GateClosedEvent event) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", event.GateId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_gate_opened");
        }

        sendSyncEvent("sync_gate_closed", extraInfo);
    }

    @Subscribe
    public void onLevelEndedEvent(LevelEndedEvent event) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", event.LevelId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_level_ended");
        }

        sendSyncEvent("sync_level_ended", extraInfo);
    }

    @Subscribe
    public void onLevelStartedEvent(LevelStartedEvent event) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", event.LevelId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_level_started");
        }

        sendSyncEvent("sync_level_started", extraInfo);
    }

    @Subscribe
    public void onMissionCompletedEvent(MissionCompletedEvent event) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", event.MissionId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_mission_completed");
        }

        sendSyncEvent("sync_mission_completed", extraInfo);
    }

    @Subscribe
    public void onMissionCompletionRevokedEvent(MissionCompletionRevokedEvent event) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", event.MissionId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_mission_completion_revoked");
        }

        sendSyncEvent("sync_mission_completion_revoked", extraInfo);
    }

    @Subscribe
    public void onLatestScoreChangedEvent(LatestScoreChangedEvent event) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", event.ScoreId);
            // The latest score is read back from ScoreStorage when the event is handled rather
            // than carried by the event, so the payload holds the stored value at that moment.
            extraInfo.put("latestScore", ScoreStorage.getLatestScore(event.ScoreId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_score_latest_changed");
        }

        sendSyncEvent("sync_score_latest_changed", extraInfo);
    }

    @Subscribe
    public void onScoreRecordChangedEvent(ScoreRecordChangedEvent event) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", event.ScoreId);
            // As with the latest score, the record is looked up in ScoreStorage at handling time,
            // not taken from the event.
            extraInfo.put("recordScore", ScoreStorage.getRecordScore(event.ScoreId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_score_record_changed");
        }

        sendSyncEvent("sync_score_record_changed", extraInfo);
    }

    @Subscribe
    public void onWorldCompletedEvent(WorldCompletedEvent event) {
        JSONObject extraInfo = new JSONObject();
        try {
            extraInfo.put("id", event.WorldId);
            extraInfo.put("isCompleted", WorldStorage.isCompleted(event.WorldId));
            // isLevel, slowest and fastest are added only for worlds that are levels. For any
            // other world the isLevel key is absent rather than false, so a missing key means not
            // a level.
            boolean isLevel = WorldStorage.isLevel(event.WorldId);
            if (isLevel) {
                extraInfo.put("isLevel", isLevel);
                // Slowest and fastest completion times for the level are both read from
                // LevelStorage.
                extraInfo.put("slowest", LevelStorage.getSlowestDurationMillis(event.WorldId));
                extraInfo.put("fastest", LevelStorage.getFastestDurationMillis(event.WorldId));
            }
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_world_completed");
        }

        sendSyncEvent("sync_world_completed", extraInfo);
    }

    @Subscribe
    public void onWorldAssignedRewardEvent(WorldAssignedRewardEvent event) {
        JSONObject extraInfo = new JSONObject();
        try {
            // Unlike the other handlers, this one sends the world under the key worldId instead of
            // id; the reward id is looked up in WorldStorage when the event is handled.
            extraInfo.put("worldId", event.WorldId);
            extraInfo.put("rewardId", WorldStorage.getAssignedReward(event.WorldId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_world_assigned_reward");
        }

        sendSyncEvent("sync_world_assigned_reward", extraInfo);
    }

    @Subscribe
    public void onLastCompletedInnerWorldChanged(LastCompletedInnerWorldChanged event) {
        JSONObject extraInfo = new JSONObject();
        try {
            // Both ids come straight from the event, with no storage lookup, so the payload
            // reflects the event even if storage has changed since.
            extraInfo.put("id", event.WorldId);
            extraInfo.put("lastCompletedInnerWorld", event.InnerWorldId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_last_completed_inner_world_changed");
        }

        sendSyncEvent("sync_last_completed_inner_world_changed", extraInfo);
    }
}
