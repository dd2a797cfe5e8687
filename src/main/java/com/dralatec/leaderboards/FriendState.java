/*
 * Holds one friend's leaderboard state read from a JSON object: a profile id, a map from
 * leaderboard id to last completed world id, and a map from leaderboard id to a numeric record.
 * The constructor reads those three keys and toJSONObject writes the same three keys back.
 */
package com.dralatec.leaderboards;

import com.dralatec.DralatecUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendState {
    public String ProfileId;
    public Map<String, String> LastCompletedWorlds = new HashMap<String, String>();
    public Map<String, Double> Records = new HashMap<String, Double>();

    public FriendState(JSONObject statesObject) {
        ProfileId = statesObject.optString("profileId");
        JSONObject lastCompletedWorlds = statesObject.optJSONObject("lastCompletedWorlds");
        // A missing or non-object "lastCompletedWorlds" value leaves the map empty instead of
        // failing the whole parse.
        if (lastCompletedWorlds != null) {
            Iterator<String> iter = lastCompletedWorlds.keys();
            while (iter.hasNext()) {
                String leaderboardId = iter.next();
                String levelId =  lastCompletedWorlds.optString(leaderboardId);
                LastCompletedWorlds.put(leaderboardId, levelId);
            }
        }

        JSONObject records = statesObject.optJSONObject("records");
        if (records != null) {
            Iterator<String> iter = records.keys();
            while (iter.hasNext()) {
                String leaderboardId = iter.next();
                // A value that cannot be read as a number is stored as 0 rather than throwing.
                Double record =  records.optDouble(leaderboardId, 0);
                Records.put(leaderboardId, record);
            }
        }
    }

    public JSONObject toJSONObject() {
        JSONObject friendState = new JSONObject();
        try {
            friendState.put("profileId", ProfileId);
            friendState.put("lastCompletedWorlds", new JSONObject(LastCompletedWorlds));
            friendState.put("records", new JSONObject(Records));
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC FriendState", "Unable to generate JSON from user's state: " + e.getLocalizedMessage());
            friendState = null;
        }
        return friendState;
    }
}
