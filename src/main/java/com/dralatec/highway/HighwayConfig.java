package com.dralatec.highway;

import android.text.TextUtils;

/**
 * The game's Highway settings: its keys and the base URLs of the Highway and services servers,
 * given by the game when it initializes {@link GrowHighway}.
 */
public class HighwayConfig {

    private String mGameKey = null;
    private String mEnvKey = null;
    private String mHighwayUrl = null;
    private String mServicesUrl = null;

    private static HighwayConfig sInstance = null;

    public static synchronized HighwayConfig getInstance() {
        if (sInstance == null) {
            sInstance = new HighwayConfig();
        }
        return sInstance;
    }

    /**
     * Package-private and unchecked; isInitialized decides whether the values are usable.
     */
    synchronized void setConfigData(String gameKey, String envKey, String highwayUrl, String servicesUrl) {
        mGameKey = gameKey;
        mEnvKey = envKey;
        mHighwayUrl = highwayUrl;
        mServicesUrl = servicesUrl;
    }

    public synchronized boolean isInitialized() {
        // All four values must be non-empty; one empty value blocks every Highway request.
        return !TextUtils.isEmpty(mGameKey) && !TextUtils.isEmpty(mEnvKey)
                && !TextUtils.isEmpty(mHighwayUrl) && !TextUtils.isEmpty(mServicesUrl);
    }

    public synchronized String getGameKey() {
        return mGameKey;
    }

    public synchronized String getEnvKey() {
        return mEnvKey;
    }

    /**
     * @return the Highway server's URL of the given relative path, or null before configuration
     */
    public synchronized String getFullHighwayUrl(String relUrl) {
        // For example, base "h" and "events" give "h/events"; a base ending in "/" gets a double
        // slash.
        return isInitialized() ? mHighwayUrl + "/" + relUrl : null;
    }

    /**
     * @return the services server's URL of the given relative path, or null before configuration
     */
    public synchronized String getFullServicesUrl(String relUrl) {
        return isInitialized() ? mServicesUrl + "/" + relUrl : null;
    }
}
