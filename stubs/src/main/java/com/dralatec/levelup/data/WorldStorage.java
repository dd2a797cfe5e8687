// Stand-in for the LevelUp module's world storage, which is not part of this source.
package com.dralatec.levelup.data;

import com.dralatec.data.KeyValueStorage;

/**
 * Reads a world's values from KeyValueStorage, kept under DB_PREFIX + worldId + "." + field with
 * the fields "completed" ("true" or absent), "isLevel" ("true" or absent) and "assignedReward".
 */
public class WorldStorage {

    public static final String DB_PREFIX = "levelup.worlds.";

    public static boolean isCompleted(String worldId) {
        return "true".equals(KeyValueStorage.getValue(DB_PREFIX + worldId + ".completed"));
    }

    public static boolean isLevel(String worldId) {
        return "true".equals(KeyValueStorage.getValue(DB_PREFIX + worldId + ".isLevel"));
    }

    /**
     * @return the id of the reward assigned to the world, or null if none is
     */
    public static String getAssignedReward(String worldId) {
        return KeyValueStorage.getValue(DB_PREFIX + worldId + ".assignedReward");
    }
}
