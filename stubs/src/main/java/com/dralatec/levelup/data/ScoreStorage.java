// Stand-in for the LevelUp module's score storage, which is not part of this source.
package com.dralatec.levelup.data;

import com.dralatec.data.KeyValueStorage;

/**
 * Reads a score's values from KeyValueStorage, kept under DB_PREFIX + scoreId + "." + field with
 * the fields "latest" and "record". An absent value reads as 0.
 */
public class ScoreStorage {

    public static final String DB_PREFIX = "levelup.scores.";

    public static double getLatestScore(String scoreId) {
        return getScore(scoreId, "latest");
    }

    public static double getRecordScore(String scoreId) {
        return getScore(scoreId, "record");
    }

    private static double getScore(String scoreId, String field) {
        String value = KeyValueStorage.getValue(DB_PREFIX + scoreId + "." + field);
        return value == null ? 0 : Double.parseDouble(value);
    }
}
