package com.dralatec.highway;

import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.highway.bridge.HighwaySentMetaEvent;
import com.dralatec.highway.components.StoreHighwayComponent;
import com.dralatec.highway.core.HighwayBusProvider;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.highway.net.NetUtils;
import com.dralatec.highway.net.NetworkStateReceiver;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.profile.domain.UserProfile;
import com.dralatec.profile.events.LoginFinishedEvent;
import com.dralatec.profile.events.LogoutFinishedEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Highway client: keeps the user's uid, starts the Highway components, exchanges meta with the
 * Highway server and sends events to it. Events are kept in a cache until the server has them.
 */
public class GrowHighway {

    private static final String TAG = "DRALATEC GrowHighway";

    private boolean mInitialized = false;
    private String mUid = null;
    private HighwayUidType mUidType = null;
    private boolean mSocialConnect = false;
    /**
     * Copy-on-write because the sender thread and request callbacks iterate this list while
     * initialize may still add to it.
     */
    private final List<HighwayComponent> mComponents = new CopyOnWriteArrayList<HighwayComponent>();
    /**
     * Every event key starts with this prefix, so the cache's "*" queries see only events.
     */
    private final CacheStorage mEventsCache = new CacheStorage("events", "dralatec.highway.events.");
    /**
     * Sends the cached events one run at a time, off the caller's thread.
     */
    private final ExecutorService mSender = Executors.newSingleThreadExecutor();

    private static GrowHighway sInstance = null;

    public static synchronized GrowHighway getInstance() {
        if (sInstance == null) {
            sInstance = new GrowHighway();
        }
        return sInstance;
    }

    /**
     * Starts Highway for the game.
     *
     * @param gameKey the game's key
     * @param envKey the game environment's key
     * @param highwayUrl the base URL of the Highway server
     * @param servicesUrl the base URL of the services server
     */
    public synchronized void initialize(String gameKey, String envKey, String highwayUrl, String servicesUrl) {
        // A second call is ignored, even one with different keys or URLs.
        if (mInitialized) {
            DralatecUtils.LogDebug(TAG, "Grow Highway can't be initialized twice !");
            return;
        }

        HighwayConfig.getInstance().setConfigData(gameKey, envKey, highwayUrl, servicesUrl);
        // Incomplete settings stay stored, but mInitialized stays false, so a later call with full
        // settings can still start Highway.
        if (!HighwayConfig.getInstance().isInitialized()) {
            DralatecUtils.LogError(TAG, "Unable to initialize Grow Highway without keys and URLs");
            return;
        }

        // Registered once, because a second initialize returns early. The sender loop reads
        // NetworkStateReceiver.isNetworkAvailable.
        DralatecApp.getAppContext().registerReceiver(new NetworkStateReceiver(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // The uid is set before subscribing, so login and logout handlers start from the stored
        // profile's uid.
        takeUid();
        BusProvider.getInstance().register(this);

        if (HighwayUtils.isStoreComponentAvailable()) {
            mComponents.add(new StoreHighwayComponent());
        }
        for (HighwayComponent component : mComponents) {
            component.onStart();
        }

        mInitialized = true;

        // Events cached before this point, such as those sent before initialize, are sent from
        // here.
        exchangeMeta();
        sendCachedEvents();
    }

    public synchronized String getDralatecUID() {
        return mUid;
    }

    public synchronized HighwayUidType getUIDType() {
        return mUidType;
    }

    /**
     * @return true while the social uid came from a login in this run
     */
    public synchronized boolean isSocialConnect() {
        return mSocialConnect;
    }

    /**
     * Sends an event to the Highway server. It is kept until the server has it, also when it is
     * sent before initialize.
     *
     * @param name the event's name
     * @param extra the event's data
     */
    public void sendEvent(String name, JSONObject extra) {
        try {
            // Before configuration the event has only name and extra; changeOldDataOnEvent adds
            // the uid and keys when it is posted.
            JSONObject postData = HighwayConfig.getInstance().isInitialized() ?
                    HighwayUtils.generateDefaultHighwayJSON() : new JSONObject();
            postData.put("name", name);
            postData.put("extra", extra != null ? extra : new JSONObject());
            for (HighwayComponent component : mComponents) {
                component.addExtraInfoToHWJSON(postData);
            }
            // Sending goes only through the cache, so the event survives a failed post.
            mEventsCache.putToCache(mEventsCache.createCachedObject(postData));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare event: " + name + " error: " + e.getLocalizedMessage());
            return;
        }

        sendCachedEvents();
    }

    /**
     * Sends the cached events in the background, while the network is up and no component holds
     * them back.
     */
    public void sendCachedEvents() {
        if (!HighwayConfig.getInstance().isInitialized()) {
            return;
        }

        // Runs queue on the single sender thread, so two runs never post at once.
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                for (HighwayComponent component : mComponents) {
                    component.trySendNeededMeta();
                }

                while (NetworkStateReceiver.isNetworkAvailable() && !eventsPrevented()) {
                    JSONObject cachedEvent = mEventsCache.getNextCachedObject();
                    // A failed post ends this run and keeps the event; the next sendCachedEvents
                    // call retries it.
                    if (cachedEvent == null || !postCachedEvent(cachedEvent)) {
                        return;
                    }
                    // Removed only after a 200 response.
                    mEventsCache.removeFromCache(cachedEvent);
                }
            }
        });
    }

    private boolean postCachedEvent(JSONObject cachedEvent) {
        // Only the in-memory copy changes; the stored entry is deleted by uuid after a 200 anyway.
        HighwayUtils.changeOldDataOnEvent(cachedEvent);
        try {
            HttpResponse response = NetUtils.post(cachedEvent.getJSONObject("postData"),
                    HighwayConfig.getInstance().getFullHighwayUrl("events"));
            int status = response.getStatusLine().getStatusCode();
            // The body is consumed, even though it is unused, so the connection is released.
            EntityUtils.consume(response.getEntity());
            if (status != HttpStatus.SC_OK) {
                DralatecUtils.LogError(TAG, "Got status " + status + " for event, keeping it for later");
                return false;
            }
            return true;
        } catch (Exception e) {
            DralatecUtils.LogError(TAG, "Unable to send event, keeping it for later: " + e.getLocalizedMessage());
            return false;
        }
    }

    private boolean eventsPrevented() {
        for (HighwayComponent component : mComponents) {
            if (component.shouldPreventEvents()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the Highway server which meta it needs and hands it to the components. The Highway
     * bus hears when the exchange is over, answered or not.
     */
    private void exchangeMeta() {
        HighwayUtils.postCustomHighwayRequest("meta", new HighwayUtils.ICustomRequestHandler() {
            @Override
            public void onSuccess(JSONObject responseJSON) {
                List<String> needed = new ArrayList<String>();
                JSONArray neededJSON = responseJSON.optJSONArray("needed");
                // A missing "needed" array gives the components an empty list.
                for (int i = 0; neededJSON != null && i < neededJSON.length(); i++) {
                    needed.add(neededJSON.optString(i));
                }

                for (HighwayComponent component : mComponents) {
                    component.checkNeeded(needed);
                    component.trySendNeededMeta();
                }
                // Posted on both success and failure, so listeners are not left waiting.
                HighwayBusProvider.getInstance().post(new HighwaySentMetaEvent());
            }

            @Override
            public void onFail(String errorMessage, HttpResponse response) {
                DralatecUtils.LogError(TAG, "Unable to get the needed meta: " + errorMessage);
                HighwayBusProvider.getInstance().post(new HighwaySentMetaEvent());
            }

            @Override
            public void addCustomJSONData(JSONObject postData) {
                // the default data is all that the meta request needs
            }
        });
    }

    @Subscribe
    public void onLoginFinished(LoginFinishedEvent event) {
        // A login always marks the uid as socially connected.
        changeUid(socialUid(event.getUserProfile()), HighwayUidType.SOCIAL, true);
    }

    @Subscribe
    public void onLogoutFinished(LogoutFinishedEvent event) {
        // Another stored profile keeps a social uid and the current connect flag; with none left,
        // the device id is used.
        UserProfile profile = loggedInProfile();
        if (profile != null) {
            changeUid(socialUid(profile), HighwayUidType.SOCIAL, isSocialConnect());
        } else {
            changeUid(HighwayUtils.getDeviceId(), HighwayUidType.DEVICE_ONLY, false);
        }
    }

    /**
     * Takes the social uid of the user logged in, or else the device's uid.
     */
    private synchronized void takeUid() {
        UserProfile profile = loggedInProfile();
        if (profile != null) {
            mUid = socialUid(profile);
            mUidType = HighwayUidType.SOCIAL;
        } else {
            mUid = HighwayUtils.getDeviceId();
            mUidType = HighwayUidType.DEVICE_ONLY;
        }
    }

    /**
     * uid must not be null, since equals is called on it.
     */
    private void changeUid(String uid, HighwayUidType uidType, boolean socialConnect) {
        boolean changed;
        synchronized (this) {
            changed = !uid.equals(mUid);
            mUid = uid;
            mUidType = uidType;
            mSocialConnect = socialConnect;
        }

        if (changed) {
            DralatecUtils.LogDebug(TAG, "Highway uid changed to " + uid + " (" + uidType + ")");
            // Posted after the lock is released, so subscribers run without holding it.
            BusProvider.getInstance().post(new HighwayUidChangedEvent());
        }
    }

    private UserProfile loggedInProfile() {
        if (!HighwayUtils.isProfileComponentAvailable()) {
            return null;
        }

        for (IProvider.Provider provider : IProvider.Provider.values()) {
            UserProfile profile = DralatecProfile.getInstance().getStoredUserProfile(provider);
            if (profile != null) {
                return profile;
            }
        }
        return null;
    }

    private static String socialUid(UserProfile profile) {
        // For example, provider value "p" and profile id "42" give "p_42".
        return profile.getProvider().getValue() + "_" + profile.getProfileId();
    }
}
