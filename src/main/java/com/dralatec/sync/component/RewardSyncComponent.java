/*
 * Syncs rewards under component name "core" and state key "rewards", reading and writing through
 * RewardStorage. Registering on the bus also marks it ready for both state and meta-data, and
 * meta-data is accepted without doing anything. Reward-given and reward-taken events become sync
 * events carrying the reward id and its times-given count; given events also carry the last given
 * time.
 */
package com.dralatec.sync.component;

import com.dralatec.DralatecUtils;
import com.dralatec.data.RewardStorage;
import com.dralatec.events.RewardGivenEvent;
import com.dralatec.events.RewardTakenEvent;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardSyncComponent extends BaseSyncComponent {

    private static final String DRALATEC_LOG = "DRALATEC CoreSyncComponent";

    @Override
    public String getComponentName() {
        return "core";
    }

    @Override
    protected String getStateKey() {
        return "rewards";
    }

    @Override
    public void register() {
        // Bus registration comes first; markReady and setMetaDataReady(true) then call into
        // GrowSync from inside register.
        super.register();
        DralatecUtils.LogDebug(DRALATEC_LOG, "Core Ready");
        markReady();
        setMetaDataReady(true);
    }

    @Override
    protected boolean applyMetaData(JSONObject metaDataJson, long lastUpdate) {
        return true;
    }

    @Override
    protected JSONObject getLocalState() {
        return RewardStorage.getRewardsState();
    }

    @Override
    protected boolean setLocalState(JSONObject state) {
        return RewardStorage.resetRewardsState(state);
    }

    @Subscribe
    public void onRewardGivenEvent(RewardGivenEvent rewardGivenEvent) {
        JSONObject extra = new JSONObject();
        try {
            putRewardInfo(extra, rewardGivenEvent.RewardId);
            // Last given time is read from storage at handling time.
            extra.put("lastGivenTime", RewardStorage.getLastGivenTimeMillis(rewardGivenEvent.RewardId));
        } catch (JSONException e) {
            DralatecUtils.LogError(DRALATEC_LOG, "Couldn't prepare extra info for event: sync_reward_given");
        }
        sendStateEvent("sync_reward_given", extra);
    }

    @Subscribe
    public void onRewardTakenEvent(RewardTakenEvent rewardTakenEvent) {
        JSONObject extra = new JSONObject();
        try {
            putRewardInfo(extra, rewardTakenEvent.RewardId);
        } catch (JSONException e) {
            DralatecUtils.LogError(DRALATEC_LOG, "Couldn't prepare extra info for event: sync_reward_taken");
        }
        sendStateEvent("sync_reward_taken", extra);
    }

    /**
     * A JSONException here reaches the calling handler, which logs it and still sends the event
     * with the keys already added.
     */
    private void putRewardInfo(JSONObject extra, String rewardId) throws JSONException {
        extra.put("rewardId", rewardId);
        extra.put("timesGiven", RewardStorage.getTimesGiven(rewardId));
    }

}
