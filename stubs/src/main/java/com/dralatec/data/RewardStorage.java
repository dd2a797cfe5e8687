// Stand-in for the core module's reward storage, which is not part of this source.
package com.dralatec.data;

import com.dralatec.DralatecUtils;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps, per reward id, how many times it was given and when it was last given. The state is
 * {"rewardId": {"timesGiven": n, "lastGiven": millis}}.
 */
public class RewardStorage {

    private static final String PREFIX = "rewards.";

    public static int getTimesGiven(String rewardId) {
        String value = KeyValueStorage.getValue(PREFIX + rewardId + ".timesGiven");
        return value == null ? 0 : Integer.parseInt(value);
    }

    public static long getLastGivenTimeMillis(String rewardId) {
        String value = KeyValueStorage.getValue(PREFIX + rewardId + ".lastGiven");
        return value == null ? 0 : Long.parseLong(value);
    }

    public static JSONObject getRewardsState() {
        JSONObject state = new JSONObject();
        try {
            for (String key : KeyValueStorage.getNonEncryptedQueryValues(PREFIX + "*").keySet()) {
                if (!key.endsWith(".timesGiven")) {
                    continue;
                }
                String rewardId = key.substring(PREFIX.length(), key.lastIndexOf('.'));
                JSONObject reward = new JSONObject();
                reward.put("timesGiven", getTimesGiven(rewardId));
                reward.put("lastGiven", getLastGivenTimeMillis(rewardId));
                state.put(rewardId, reward);
            }
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC RewardStorage", "Unable to build rewards state: " + e.getLocalizedMessage());
            return null;
        }
        return state;
    }

    public static boolean resetRewardsState(JSONObject state) {
        try {
            for (Map.Entry<String, String> entry : KeyValueStorage.getNonEncryptedQueryValues(PREFIX + "*").entrySet()) {
                KeyValueStorage.deleteKeyValue(entry.getKey());
            }
            Iterator<String> rewardIds = state.keys();
            while (rewardIds.hasNext()) {
                String rewardId = rewardIds.next();
                JSONObject reward = state.getJSONObject(rewardId);
                KeyValueStorage.setValue(PREFIX + rewardId + ".timesGiven", String.valueOf(reward.getInt("timesGiven")));
                KeyValueStorage.setValue(PREFIX + rewardId + ".lastGiven", String.valueOf(reward.optLong("lastGiven", 0)));
            }
            return true;
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC RewardStorage", "Unable to apply rewards state: " + e.getLocalizedMessage());
            return false;
        }
    }
}
