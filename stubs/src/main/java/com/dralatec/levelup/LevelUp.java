// Stand-in for the LevelUp module (worlds, levels and scores), which is not part of this source.
package com.dralatec.levelup;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.levelup.data.LevelStorage;
import com.dralatec.levelup.data.ScoreStorage;
import com.dralatec.levelup.data.WorldStorage;
import com.dralatec.levelup.events.LevelUpInitializedEvent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

/**
 * LevelUp's state as one JSON object, read from and written to the storages' values in
 * KeyValueStorage. The state is:
 * <pre>
 * {"worlds": {"w1": {"completed": true, "assignedReward": "r1", "isLevel": true,
 *                    "lastDuration": 1200, "slowest": 3000, "fastest": 900}},
 *  "scores": {"s1": {"latest": 3.0, "record": 5.0}}}
 * </pre>
 * "assignedReward" is left out when a world has none; the three durations (millis) are there only
 * when "isLevel" is true. Absent booleans read as false and absent numbers as 0.
 */
public class LevelUp {

    private static final String DRALATEC_LOG = "DRALATEC LevelUp";

    /**
     * @return the state built from the storages, or null if it couldn't be built
     */
    public static JSONObject getLevelUpState() {
        try {
            JSONObject worlds = new JSONObject();
            for (String worldId : storedIds(WorldStorage.DB_PREFIX)) {
                JSONObject world = new JSONObject();
                world.put("completed", WorldStorage.isCompleted(worldId));
                // A null reward leaves the key out.
                world.put("assignedReward", WorldStorage.getAssignedReward(worldId));
                boolean isLevel = WorldStorage.isLevel(worldId);
                world.put("isLevel", isLevel);
                if (isLevel) {
                    world.put("lastDuration", LevelStorage.getLastDurationMillis(worldId));
                    world.put("slowest", LevelStorage.getSlowestDurationMillis(worldId));
                    world.put("fastest", LevelStorage.getFastestDurationMillis(worldId));
                }
                worlds.put(worldId, world);
            }

            JSONObject scores = new JSONObject();
            for (String scoreId : storedIds(ScoreStorage.DB_PREFIX)) {
                JSONObject score = new JSONObject();
                score.put("latest", ScoreStorage.getLatestScore(scoreId));
                score.put("record", ScoreStorage.getRecordScore(scoreId));
                scores.put(scoreId, score);
            }

            JSONObject state = new JSONObject();
            state.put("worlds", worlds);
            state.put("scores", scores);
            return state;
        } catch (JSONException e) {
            DralatecUtils.LogError(DRALATEC_LOG, "Unable to build LevelUp state: " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Replaces all stored LevelUp values with the given state. The state is read in full before
     * anything is cleared, so a state that can't be read leaves storage as it was.
     *
     * @return true if the state was written, false if it couldn't be read
     */
    public static boolean resetLevelUpState(JSONObject state) {
        if (state == null) {
            DralatecUtils.LogError(DRALATEC_LOG, "Unable to apply LevelUp state: no state");
            return false;
        }

        HashMap<String, String> values = new HashMap<String, String>();
        try {
            JSONObject worlds = state.has("worlds") ? state.getJSONObject("worlds") : new JSONObject();
            Iterator<String> worldIds = worlds.keys();
            while (worldIds.hasNext()) {
                String worldId = worldIds.next();
                JSONObject world = worlds.getJSONObject(worldId);
                String worldKey = WorldStorage.DB_PREFIX + worldId + ".";
                values.put(worldKey + "completed", String.valueOf(world.optBoolean("completed")));
                if (!world.isNull("assignedReward")) {
                    values.put(worldKey + "assignedReward", world.getString("assignedReward"));
                }
                boolean isLevel = world.optBoolean("isLevel");
                values.put(worldKey + "isLevel", String.valueOf(isLevel));
                if (isLevel) {
                    String levelKey = LevelStorage.DB_PREFIX + worldId + ".";
                    values.put(levelKey + "lastDuration", String.valueOf(world.optLong("lastDuration")));
                    values.put(levelKey + "slowest", String.valueOf(world.optLong("slowest")));
                    values.put(levelKey + "fastest", String.valueOf(world.optLong("fastest")));
                }
            }

            JSONObject scores = state.has("scores") ? state.getJSONObject("scores") : new JSONObject();
            Iterator<String> scoreIds = scores.keys();
            while (scoreIds.hasNext()) {
                String scoreId = scoreIds.next();
                JSONObject score = scores.getJSONObject(scoreId);
                String scoreKey = ScoreStorage.DB_PREFIX + scoreId + ".";
                values.put(scoreKey + "latest", String.valueOf(score.optDouble("latest", 0)));
                values.put(scoreKey + "record", String.valueOf(score.optDouble("record", 0)));
            }
        } catch (JSONException e) {
            DralatecUtils.LogError(DRALATEC_LOG, "Unable to read LevelUp state: " + e.getLocalizedMessage());
            return false;
        }

        for (String prefix : new String[]{WorldStorage.DB_PREFIX, LevelStorage.DB_PREFIX, ScoreStorage.DB_PREFIX}) {
            for (String key : KeyValueStorage.getNonEncryptedQueryValues(prefix + "*").keySet()) {
                KeyValueStorage.deleteKeyValue(key);
            }
        }
        for (Map.Entry<String, String> entry : values.entrySet()) {
            KeyValueStorage.setValue(entry.getKey(), entry.getValue());
        }
        return true;
    }

    /**
     * Posts LevelUpInitializedEvent. There is nothing else to set up: the storages read
     * KeyValueStorage directly.
     */
    public static void initialize() {
        BusProvider.getInstance().post(new LevelUpInitializedEvent());
    }

    /**
     * Ids that have a value under the prefix. A key is prefix + id + "." + field, and field has no
     * dot, so an id may contain dots.
     */
    private static TreeSet<String> storedIds(String prefix) {
        TreeSet<String> ids = new TreeSet<String>();
        for (String key : KeyValueStorage.getNonEncryptedQueryValues(prefix + "*").keySet()) {
            ids.add(key.substring(prefix.length(), key.lastIndexOf('.')));
        }
        return ids;
    }
}
