// Stand-in for the LevelUp module's level storage, which is not part of this source.
package com.dralatec.levelup.data;

import com.dralatec.data.KeyValueStorage;

/**
 * Reads a level's play durations (millis) from KeyValueStorage, kept under
 * DB_PREFIX + levelId + "." + field with the fields "lastDuration", "slowest" and "fastest".
 * An absent duration reads as 0.
 */
public class LevelStorage {

    public static final String DB_PREFIX = "levelup.levels.";

    public static long getLastDurationMillis(String levelId) {
        return getDuration(levelId, "lastDuration");
    }

    public static long getSlowestDurationMillis(String levelId) {
        return getDuration(levelId, "slowest");
    }

    public static long getFastestDurationMillis(String levelId) {
        return getDuration(levelId, "fastest");
    }

    private static long getDuration(String levelId, String field) {
        String value = KeyValueStorage.getValue(DB_PREFIX + levelId + "." + field);
        return value == null ? 0 : Long.parseLong(value);
    }
}
