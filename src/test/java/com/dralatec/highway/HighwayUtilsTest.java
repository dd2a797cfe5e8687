/*
 * Tests two highway helpers: the conversion between a JSON object of objects and a map of maps,
 * and CacheStorage, a cache in key-value storage that keeps, returns, removes and purges posted
 * objects and can be disabled.
 */
package com.dralatec.highway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.internal.util.Predicate;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HighwayUtilsTest {

    @Test
    public void hashAndJsonRoundTripTwoLevels() throws Exception {
        // "flat" holds a number, not an object, so hashFromJSON drops it and the map has 2
        // entries.
        JSONObject source = new JSONObject("{\"coins\":{\"balance\":5},\"sword\":{\"balance\":1,\"equipped\":true},\"flat\":3}");

        HashMap<String, HashMap<String, Object>> hash = HighwayUtils.hashFromJSON(source);
        assertEquals(2, hash.size());
        assertEquals(5, hash.get("coins").get("balance"));
        assertEquals(true, hash.get("sword").get("equipped"));

        // Without "flat" the source equals the round trip; only lengths are compared, as a HashMap
        // gives no fixed key order.
        source.remove("flat");
        assertEquals(source.toString().length(), HighwayUtils.jsonFromHash(hash).toString().length());
        assertEquals(1, HighwayUtils.jsonFromHash(hash).getJSONObject("sword").getInt("balance"));
    }

    @Test
    public void cacheStorageKeepsRemovesAndPurges() throws Exception {
        CacheStorage cache = new CacheStorage("test", "test.cache.");
        assertTrue(cache.isEmpty());
        assertNull(cache.getNextCachedObject());

        JSONObject kept = cache.createCachedObject(new JSONObject().put("name", "kept"));
        JSONObject purged = cache.createCachedObject(new JSONObject().put("name", "purged"));
        cache.putToCache(kept);
        cache.putToCache(purged);
        assertFalse(cache.isEmpty());
        // A second instance with the same key prefix sees the entries, so they live in shared
        // storage, not in the instance.
        assertFalse(new CacheStorage("again", "test.cache.").isEmpty());

        // Purging by predicate drops only the matching object, leaving "kept" as the next one.
        cache.purge(new Predicate<JSONObject>() {
            @Override
            public boolean apply(JSONObject postData) {
                return "purged".equals(postData.optString("name"));
            }
        });
        assertEquals(kept.toString(), cache.getNextCachedObject().toString());

        cache.removeFromCache(kept);
        assertNull(cache.getNextCachedObject());
        assertTrue(cache.isEmpty());

        // Once disabled, a put stores nothing.
        cache.disable();
        cache.putToCache(kept);
        assertNull(cache.getNextCachedObject());

        // With 0 as the third argument, purge without a predicate removes both entries put in it.
        CacheStorage small = new CacheStorage("small", "test.small.", 0);
        small.putToCache(small.createCachedObject(new JSONObject()));
        small.putToCache(small.createCachedObject(new JSONObject()));
        small.purge();
        assertTrue(small.isEmpty());
    }
}
