// Stand-in for the core module's key-value storage, which is not part of this source.
package com.dralatec.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralatec.DralatecApp;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Key-value storage on the app's SharedPreferences. A query is a key prefix ending in "*".
 * Encrypted and non-encrypted values share one store here.
 */
public class KeyValueStorage {

    private static SharedPreferences prefs() {
        return DralatecApp.getAppContext().getSharedPreferences("dralatec.kv", Context.MODE_PRIVATE);
    }

    public static String getValue(String key) {
        return prefs().getString(key, null);
    }

    public static void setValue(String key, String val) {
        prefs().edit().putString(key, val).commit();
    }

    public static void deleteKeyValue(String key) {
        prefs().edit().remove(key).commit();
    }

    public static void setNonEncryptedKeyValue(String key, String val) {
        setValue(key, val);
    }

    public static void deleteNonEncryptedKeyValue(String key) {
        deleteKeyValue(key);
    }

    /**
     * @return the values whose keys match the query, by key
     */
    public static HashMap<String, String> getNonEncryptedQueryValues(String query) {
        String prefix = query.endsWith("*") ? query.substring(0, query.length() - 1) : query;
        HashMap<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet()) {
            boolean matches = query.endsWith("*") ? entry.getKey().startsWith(prefix) : entry.getKey().equals(prefix);
            if (matches && entry.getValue() instanceof String) {
                result.put(entry.getKey(), (String) entry.getValue());
            }
        }
        return result;
    }

    /**
     * @return the value of the first key (in key order) that matches the query, or null
     */
    public static String getOneForNonEncryptedQuery(String query) {
        TreeMap<String, String> sorted = new TreeMap<String, String>(getNonEncryptedQueryValues(query));
        return sorted.isEmpty() ? null : sorted.firstEntry().getValue();
    }

    public static int getCountForNonEncryptedQuery(String query) {
        return getNonEncryptedQueryValues(query).size();
    }
}
