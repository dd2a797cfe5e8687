package com.dralatec.highway;

import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A utility class to cache custom objects in the local key-value storage.
 * Each cache should be created with <code>name</code> that represents the name of the cache.
 * This class supports caching a maximum amount of objects and also provide a predicate-based caching
 * cleanup method.
 */
public class CacheStorage {

    /**
     * Only putToCache checks this flag; reads, removals and purges still run while the cache is
     * disabled.
     */
    private boolean mIsDisabled = false;

    private String mCacheName = "";
    private String mCacheKeyPrefix = "";
    private int mMaxCacheCount = 0;
    /**
     * Cached flag, not a live count. It is recounted in the constructor and in purge, set false on
     * put, and set true when getNextCachedObject finds nothing.
     */
    private boolean mIsEmpty = true;

    private static final int MAX_CACHE_COUNT = 10000;

    /**
     * Constructor
     *
     * @param name name of the cache, used in log messages.
     * @param cacheKeyPrefix Key prefix to prepend to each cached object's key in storage
     */
    public CacheStorage(String name, String cacheKeyPrefix) {
        this(name, cacheKeyPrefix, MAX_CACHE_COUNT);
    }

    /**
     * Constructor
     *
     * @param name name of the cache, used in log messages.
     * @param cacheKeyPrefix Key prefix to prepend to each cached object's key in storage
     * @param maxCacheCount max number of items that can be cached.
     */
    public CacheStorage(String name, String cacheKeyPrefix, int maxCacheCount) {
        mCacheKeyPrefix = cacheKeyPrefix;
        mMaxCacheCount = maxCacheCount;
        mCacheName = name;
        // Starts from the entries already stored under this prefix, so a cache persisted by an
        // earlier run reads as non-empty.
        updateIsEmpty();
    }

    /**
     * Creates a wrapper object (containing a UUID) around the given postData object.
     * The wrapper object is used for caching purposes.
     *
     * @param postData and object to wrap
     * @return wrapper JSONObject
     * @throws JSONException
     */
    public JSONObject createCachedObject(JSONObject postData) throws JSONException {
        JSONObject wrappedJSON = new JSONObject();
        // Each call gets a fresh random UUID. Wrapping the same postData twice gives two separate
        // storage entries.
        wrappedJSON.put("uuid", UUID.randomUUID().toString());
        wrappedJSON.put("postData", postData);
        return wrappedJSON;
    }

    /**
     * Queries the DB for the next cached object.
     *
     * @return next cached object or null if none available.
     */
    public JSONObject getNextCachedObject() {
        // The prefix followed by "*" is the query used everywhere in this class to cover every
        // entry of this cache.
        String cachedObject = KeyValueStorage.getOneForNonEncryptedQuery(prefixedKey("*"));

        if (TextUtils.isEmpty(cachedObject)) {
            mIsEmpty = true;
            return null;
        }

        JSONObject cachedObjectJSON;
        try {
            cachedObjectJSON = new JSONObject(cachedObject);
        } catch (JSONException e) {
            DralatecUtils.LogError(tag(), "Couldn't create cached event. string value: " + cachedObject);
            return null;
        }

        return cachedObjectJSON;
    }

    /**
     * Puts the given object into the cache. The object must be wrapped with a UUID value.
     * @param cachedObject wrapped object to cache
     */
    public void putToCache(JSONObject cachedObject) {
        if (isDisabled()) {
            return;
        }

        // When the limit is reached, the new object is dropped, not swapped for an older one. No
        // older entry is evicted.
        if (KeyValueStorage.getCountForNonEncryptedQuery(prefixedKey("*")) < mMaxCacheCount) {
            String eventJSONStr = cachedObject.toString();
            DralatecUtils.LogDebug(tag(), "Caching event: " + eventJSONStr);
            String key = getStorageKeyForEvent(cachedObject);
            if (TextUtils.isEmpty(key)) {
                DralatecUtils.LogError(tag(), "This is bad! Can't get storage key for event");
                return;
            }
            KeyValueStorage.setNonEncryptedKeyValue(key, eventJSONStr);

            mIsEmpty = false;
        }
    }

    /**
     * Removes given object from cache. The object must be wrapped with a UUID value.
     * @param cachedObject wrapped object to remove
     */
    public void removeFromCache(JSONObject cachedObject) {
        // Leaves mIsEmpty as it is. After the last entry is removed, isEmpty stays false until a
        // lookup or purge finds nothing.
        KeyValueStorage.deleteNonEncryptedKeyValue(getStorageKeyForEvent(cachedObject));
    }

    /**
     * @return True if this cache is empty, otherwise - False
     */
    public boolean isEmpty() {
        return mIsEmpty;
    }

    /**
     * Purges the cache of all values
     */
    public void purge() {
        this.purge(null);
    }

    /**
     * Purges the cache from items that matches predicate function
     *
     * @param deletePredicate a predicate function that takes the cached postData JSONObject and returns a Boolean value.
     */
    public void purge(Predicate<JSONObject> deletePredicate) {
        HashMap<String, String> events = KeyValueStorage.getNonEncryptedQueryValues(prefixedKey("*"));
        for (String key : events.keySet()) {
            String eventStr = null;
            boolean doDelete = true;
            // With a null predicate, every entry is deleted without being parsed.
            if (deletePredicate != null) {
                eventStr = events.get(key);
                try {
                    JSONObject eventJSON = new JSONObject(events.get(key));
                    JSONObject postData = eventJSON.optJSONObject("postData");
                    // The predicate may receive null when an entry has no "postData" object.
                    doDelete = deletePredicate.apply(postData);
                } catch (JSONException e) {
                    DralatecUtils.LogDebug(tag(),
                            "Unable to parse event from cache: " + eventStr + " reason: " + e.getLocalizedMessage());
                }
            }

            // An entry that fails to parse keeps doDelete true, so it is deleted.
            if (doDelete) {
                KeyValueStorage.deleteNonEncryptedKeyValue(key);
            }
        }

        updateIsEmpty();
    }

    /**
     * Enable the cache.
     */
    public void enable() {
        mIsDisabled = false;
    }

    /**
     * Disable the cache.
     */
    public void disable() {
        mIsDisabled = true;
    }

    /**
     * @return True if cache is disabled, otherwise - False.
     */
    public synchronized boolean isDisabled() {
        return mIsDisabled;
    }

    /**
     * Updates the cache empty/nonEmpty state.
     */
    private void updateIsEmpty() {
        mIsEmpty = KeyValueStorage.getCountForNonEncryptedQuery(prefixedKey("*")) <= 0;
    }

    /**
     * @return the storage key based on a wrapped JSONObject
     * @param cachedObject wrapped JSONObject
     */
    private String getStorageKeyForEvent(JSONObject cachedObject) {
        try {
            // The storage key is the prefix plus the wrapper's "uuid". An object without one gives
            // null.
            return prefixedKey(cachedObject.getString("uuid"));
        } catch (JSONException e) {
            DralatecUtils.LogError(tag(), "Couldn't get storage key for event!");
            return null;
        }
    }

    /**
     * @return the key as appended to the K-V storage key prefix
     * @param postfix String values to append to the key prefix
     */
    private String prefixedKey(String postfix) {
        return mCacheKeyPrefix + postfix;
    }

    /**
     * @return the tag for logging
     */
    private String tag() {
        return "DRALATEC CacheStorage (" + mCacheName + ")";
    }
}
