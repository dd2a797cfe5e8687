package com.dralatec.gifting;

import android.text.TextUtils;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.gifting.events.GiftHandOutFailedEvent;
import com.dralatec.gifting.events.GiftHandOutSuccessEvent;
import com.dralatec.gifting.events.GiftSendFailedEvent;
import com.dralatec.gifting.events.GiftSendFinishedEvent;
import com.dralatec.gifting.events.GiftSendStartedEvent;
import com.dralatec.gifting.events.GiftsRetrieveFailedEvent;
import com.dralatec.gifting.events.GiftsRetrieveFinishedEvent;
import com.dralatec.gifting.events.GiftsRetrieveStartedEvent;
import com.dralatec.gifting.events.GrowGiftingInitializedEvent;
import com.dralatec.highway.GrowHighway;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.highway.HighwayUidType;
import com.dralatec.sync.GrowSync;
import com.dralatec.sync.events.StateSyncFailedEvent;
import com.dralatec.sync.events.StateSyncFinishedEvent;
import com.dralatec.sync.events.StateSyncStartedEvent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GrowGifting {
    // Event Contants
    public static final String GIFT_SEND_FINISHED = "gift_send_finished";
    public static final String GIFT_SEND_FAILED = "gift_send_failed";
    public static final String GIFT_SEND_STARTED = "gift_send_started";
    public static final String GIFT_HAND_OUT_FAILED = "gift_hand_out_failed";
    public static final String GIFT_HAND_OUT_SUCCESS = "gift_hand_out_success";
    public static final String GIFTS_RETRIEVE_STARTED = "gift_retrieve_started";
    public static final String GIFTS_RETRIEVE_FAILED = "gift_retrieve_failed";
    public static final String GIFTS_RETRIEVE_FINISHED = "gift_retrieve_finished";

    private boolean initialized = false;
    boolean retrievingGifts = false;
    private boolean awaitingStateSync = false;
    /**
     * Set only once dependency checks pass in initialize, and used without null checks by every
     * operation, so operations must first pass isReadyForOperations.
     */
    GiftDispatcher dispatcher = null;

    // Singleton Instance
    private static GrowGifting instance = null;

    public static GrowGifting getInstance() {
        // Creation is locked on the class so two threads cannot build two instances.
        synchronized (GrowGifting.class) {
            if (instance == null) {
                instance = new GrowGifting();
            }
        }

        return instance;
    }

    public synchronized void initialize() {
        if (initialized) {
            DralatecUtils.LogDebug("DRALATEC GrowGifting", "Grow Gifting can't be initialized twice !");
            return;
        }

        DralatecUtils.LogDebug("DRALATEC GrowGifting", "Grow Gifting is initializing...");
        // When dependencies are missing the instance stays uninitialized and is not registered on
        // the bus, so a later call to initialize can retry.
        if (checkDependencies()) {
            BusProvider.getInstance().register(this);
            initialized = true;
            notifyInitialized();
        }
    }

    /**
     * try to send a gift to a given profile on a given provider
     * @param toProvider defines the provider on which the user has a social profile
     * @param toProfileId the profile ID to wish we send the gift too
     * @param itemRewardId the item id that will be given to the other user
     * @param amount the amount of the given item to be sent
     * @return returns true if the gift send was started, false otherwise
     */
    public synchronized boolean sendGift(int toProvider, String toProfileId, String itemRewardId, int amount) {
        return sendGift(toProvider, toProfileId, itemRewardId, amount, false);
    }

    /**
     * try to send a gift to a given profile on a given provider
     * @param toProvider defines the provider on which the user has a social profile
     * @param toProfileId the profile ID to wish we send the gift too
     * @param itemRewardId the item id that will be given to the other user
     * @param amount the amount of the given item to be sent
     * @param requiresBalance whether the amount is taken from the user's balance
     * @return returns true if the gift send was started, false otherwise
     */
    public synchronized boolean sendGift(int toProvider, final String toProfileId, String itemRewardId,
                                         int amount, boolean requiresBalance) {
        if (!isReadyForOperations()) {
            return false;
        }
        // The sender is always the current Highway UID, which isReadyForOperations has already
        // required to be non-empty and social.
        final Gift gift = new Gift(GrowHighway.getInstance().getDralatecUID(), toProvider, toProfileId,
                new GiftPayload(itemRewardId, amount, requiresBalance));

        // The dispatcher can veto a gift; a vetoed gift raises no started or failed event.
        if (!dispatcher.canSendGift(gift)) {
            DralatecUtils.LogDebug("DRALATEC GrowGifting", "Unable to send gift since it was not approved!");
            return false;
        }

        notifyGiftSendStarted(gift);

        // run() executes the Runnable on the calling thread, not a new one, so the post runs while
        // this method still holds the lock.
        new Thread(new Runnable() {
            public void run() {
                HighwayUtils.postCustomServicesRequest("gifts/new", new HighwayUtils.ICustomRequestHandler() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        DralatecUtils.LogDebug("DRALATEC GrowGifting", "Got a success response for sendGift!");
                        // The server's ID is set before the sent gift is handed to the
                        // dispatcher, so the gift it gets carries that ID.
                        gift.ID = result.optString(Gift.GIFT_ID);
                        dispatcher.consumeGiftPayload(gift);

                        notifyGiftSent(gift);
                    }

                    @Override
                    public void onFail(String errorDescription, HttpResponse response) {
                        notifyGiftSendFailed(gift, errorDescription);
                        // A 403 reply disables gifting entirely until it is initialized again.
                        shutDownIfForbidden(response);
                    }

                    @Override
                    public void addCustomJSONData(JSONObject postData) throws JSONException {
                        postData.put(Gift.TO_PROVIDER, gift.ToProvider);
                        postData.put(Gift.TO_PROFILE_ID, gift.ToProfileId);
                        postData.put(Gift.PAYLOAD, gift.Payload.toJSONObject());
                    }
                });
            }
        }).run();

        return true;
    }

    public synchronized void onDependenciesReady() {
        // Retrieval here still passes all readiness checks, including waiting for state sync.
        tryRetrieveGifts();
    }

    private void tryRetrieveGifts() {
        if (isReadyForOperations()) {
            retrieveGifts();
        }
    }

    @Subscribe
    public void onHighwayUidChanged(HighwayUidChangedEvent event) {
        // only if state sync is not available we'll try to get gifts on
        // any UID change.
        // When state sync is available, gifts are retrieved once it
        // finishes or fails.
        if (!GrowSync.getInstance().isStateSyncAvailable()) {
            tryRetrieveGifts();
        }
    }

    @Subscribe
    public void onStateSyncStarted(StateSyncStartedEvent event) {
        // if we have state sync, and it has started, it means we might wait for it to complete to get gifts
        awaitingStateSync = true;
    }

    @Subscribe
    public void onStateSyncFailed(StateSyncFailedEvent event) {
        // the state sync has failed, we need to retrieve gifts
        awaitingStateSync = false;
        tryRetrieveGifts();
    }

    @Subscribe
    public void onStateSyncFinished(StateSyncFinishedEvent event) {
        // the state sync has finished, we need to retrieve gifts
        awaitingStateSync = false;
        tryRetrieveGifts();
    }

    private synchronized boolean isReadyForOperations() {
        if (!initialized) {
            DralatecUtils.LogError("DRALATEC GrowGifting", "Unable to start operation, since gifting is disabled");
            return false;
        }

        if (awaitingStateSync) {
            DralatecUtils.LogDebug("DRALATEC GrowGifting", "Unable to start operation since waiting for state sync");
            return false;
        }

        if (!dispatcher.isReady()) {
            DralatecUtils.LogDebug("DRALATEC GrowGifting", "Unable to start operation since not all components are ready");
            return false;
        }

        // Gifting needs a social UID; anonymous or empty UIDs stop every operation.
        if (TextUtils.isEmpty(GrowHighway.getInstance().getDralatecUID()) || GrowHighway.getInstance().getUIDType() != HighwayUidType.SOCIAL) {
            DralatecUtils.LogDebug("DRALATEC GrowGifting", "Unable since the current UID does not exist or not valid");
            return false;
        }

        return true;
    }

    private boolean shutDownIfForbidden(HttpResponse response) {
        // A missing response keeps -1, so only a real 403 status shuts gifting down.
        int statusCode = -1;
        if (response != null) {
            statusCode = response.getStatusLine().getStatusCode();
        }
        if (statusCode == HttpStatus.SC_FORBIDDEN) {
            DralatecUtils.LogError("DRALATEC GrowGifting", "This application is not allowed use Gifting, shutting down Gifting!");
            shutDown();
            return true;
        }
        return false;
    }


    /**
     * Reverses initialize: operations are refused afterwards and bus events are no longer
     * received.
     */
    private void shutDown() {
        DralatecUtils.LogDebug("DRALATEC GrowGifting", "Shutting down Gifting!");
        initialized = false;
        if (dispatcher != null) {
            dispatcher.unregister();
        }
        BusProvider.getInstance().unregister(this);
    }

    private synchronized void retrieveGifts() {

        // Only one retrieval may run at a time; the flag is cleared on failure, on empty results,
        // or after the last delete callback.
        if (retrievingGifts) {
            DralatecUtils.LogDebug("DRALATEC GrowGifting", "Couldn't start gift retrieval, since it's already running");
            return;
        }
        retrievingGifts = true;
        notifyRetrieveStarted();

        new Thread(new Runnable() {
            public void run() {
                HighwayUtils.postCustomServicesRequest("gifts/fetch", new HighwayUtils.ICustomRequestHandler() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            DralatecUtils.LogDebug("DRALATEC GrowGifting", "Gifts retrieval was successful " + result.toString());
                            JSONArray giftsArray = result.getJSONArray("pendingGifts");
                            List<Gift> gifts = new ArrayList<Gift>();
                            for (int idx = 0; idx < giftsArray.length(); idx++) {
                                Gift g = new Gift(giftsArray.getJSONObject(idx));
                                // Gifts without a server ID are dropped, since they could not be
                                // deleted from the server.
                                if (!TextUtils.isEmpty(g.ID)) {
                                    gifts.add(g);
                                }
                            }
                            // Listeners get all retrieved gifts before any is deleted or handed
                            // out.
                            notifyRetrieveFinished(gifts);
                            if (!gifts.isEmpty()) {
                                // With gifts pending the flag stays set until every delete
                                // callback has come back.
                                deleteReceivedGifts(gifts);
                            } else {
                                retrievingGifts = false;
                            }
                        } catch (JSONException e) {
                            notifyRetrieveFailed("Unable to get gifts from server " + e.getLocalizedMessage());
                            retrievingGifts = false;
                        }
                    }

                    @Override
                    public void onFail(String errorDescription, HttpResponse response) {
                        notifyRetrieveFailed(errorDescription);
                        retrievingGifts = false;
                        shutDownIfForbidden(response);
                    }

                    @Override
                    public void addCustomJSONData(JSONObject postData) {
                        dispatcher.addProviders(postData);
                    }
                });
            }
        }).run();
    }

    private void deleteReceivedGifts(final List<Gift> gifts) {
        if (gifts == null || gifts.isEmpty()) {
            return;
        }

        new Thread(new Runnable() {
            public void run() {

                // Counts outstanding delete replies; e.g. with 3 gifts the third reply, success or
                // failure, brings it to 0 and triggers the hand out.
                final int[] counter = {gifts.size()};
                final List<Gift> deletedGifts = new ArrayList<Gift>();

                for (int idx = 0; idx < gifts.size(); idx++) {
                    final Gift g = gifts.get(idx);

                    HighwayUtils.postCustomServicesRequest("gifts/delete", new HighwayUtils.ICustomRequestHandler() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            // this gift was successfully delete on our server. deleting it!
                            DralatecUtils.LogDebug("DRALATEC GrowGifting", "Gift " + g.ID + " was successfully deleted");
                            // Only gifts confirmed deleted on the server are handed out, so a gift
                            // is not given twice across retrieval cycles.
                            // the replies come in on the request pool's threads
                            synchronized (counter) {
                                deletedGifts.add(g);

                                // if this is the last callback, hand out the deleted gifts
                                if (--counter[0] <= 0) {
                                    handOutGifts(deletedGifts);
                                    retrievingGifts = false;
                                }
                            }
                        }

                        @Override
                        public void onFail(String errorDescription, HttpResponse response) {
                            // this gift wasn't deleted successfully.
                            // we'll try to hand out this gift only on the next gift
                            // retrieval cycle
                            notifyGiftHandOutFailed(g, "Unable to delete received gifts from server: " + errorDescription);
                            // if this is the last callback, hand out the deleted gifts
                            synchronized (counter) {
                                if (--counter[0] <= 0) {
                                    handOutGifts(deletedGifts);
                                    retrievingGifts = false;
                                }
                            }
                        }

                        @Override
                        public void addCustomJSONData(JSONObject postData) throws JSONException {
                            postData.put(Gift.GIFT_ID, g.ID);
                        }
                    });

                }
            }
        }).run();
    }

    /**
     * Each gift goes to the dispatcher before its success event is raised.
     */
    private void handOutGifts(List<Gift> gifts) {
        for (Gift g : gifts) {
            dispatcher.receiveGift(g);
            notifyGiftHandedOut(g);
        }
    }


    private void notifyGiftSendStarted(Gift gift) {
        DralatecUtils.LogDebug("DRALATEC GrowGifting", "Gift to " + gift.ToProfileId + " started send");
        BusProvider.getInstance().post(new GiftSendStartedEvent(gift));
        JSONObject extra = new JSONObject();
        try {
            extra.put(Gift.TO_PROVIDER, gift.ToProvider);
            extra.put(Gift.TO_PROFILE_ID, gift.ToProfileId);
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC GrowGifting", "Unable to create extra data for gift send started event: " + e.getLocalizedMessage());
        }
        GrowHighway.getInstance().sendEvent(GIFT_SEND_STARTED, extra);
    }

    private void notifyGiftSent(Gift gift) {
        DralatecUtils.LogDebug("DRALATEC GrowGifting", "Gift to " + gift.ToProfileId + " sent");
        BusProvider.getInstance().post(new GiftSendFinishedEvent(gift));
        JSONObject extra = new JSONObject();
        try {
            extra.put(Gift.GIFT_ID, gift.ID);
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC GrowGifting", "Unable to create extra data for gift send finished event: " + e.getLocalizedMessage());
        }
        GrowHighway.getInstance().sendEvent(GIFT_SEND_FINISHED, extra);
    }

    final void notifyGiftSendFailed(Gift gift, String error) {
        DralatecUtils.LogDebug("DRALATEC GrowGifting", "Gift to " + gift.ToProfileId + " failed to send: " + error);
        BusProvider.getInstance().post(new GiftSendFailedEvent(gift, error));
        JSONObject extra = new JSONObject();
        try {
            extra.put(Gift.TO_PROVIDER, gift.ToProvider);
            extra.put(Gift.TO_PROFILE_ID, gift.ToProfileId);
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC GrowGifting", "Unable to create extra data for gift send failed event: " + e.getLocalizedMessage());
        }
        GrowHighway.getInstance().sendEvent(GIFT_SEND_FAILED, extra);
    }

    private void notifyGiftHandedOut(Gift gift) {
        DralatecUtils.LogDebug("DRALATEC GrowGifting", "Gift " + gift.ID + " was handed out");
        BusProvider.getInstance().post(new GiftHandOutSuccessEvent(gift));
        JSONObject extra = new JSONObject();
        try {
            extra.put(Gift.GIFT_ID, gift.ID);
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC GrowGifting", "Unable to create extra data for gift handed out event: " + e.getLocalizedMessage());
        }
        GrowHighway.getInstance().sendEvent(GIFT_HAND_OUT_SUCCESS, extra);
    }

    final void notifyGiftHandOutFailed(Gift gift, String error) {
        DralatecUtils.LogError("DRALATEC GrowGifting", "Gift " + gift.ID + " FAILED to hand out: " + error);
        BusProvider.getInstance().post(new GiftHandOutFailedEvent(gift, error));
        JSONObject extra = new JSONObject();
        try {
            extra.put(Gift.GIFT_ID, gift.ID);
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC GrowGifting", "Unable to create extra data for gift hand out failed event: " + e.getLocalizedMessage());
        }
        GrowHighway.getInstance().sendEvent(GIFT_HAND_OUT_FAILED, extra);
    }

    private void notifyRetrieveStarted() {
        DralatecUtils.LogDebug("DRALATEC GrowGifting", "Gifts retrieval started!");
        BusProvider.getInstance().post(new GiftsRetrieveStartedEvent());
        GrowHighway.getInstance().sendEvent(GIFTS_RETRIEVE_STARTED, new JSONObject());
    }

    private void notifyRetrieveFinished(List<Gift> gifts) {
        DralatecUtils.LogDebug("DRALATEC GrowGifting", "Gifts retrieved successfully!");
        BusProvider.getInstance().post(new GiftsRetrieveFinishedEvent(gifts));
        GrowHighway.getInstance().sendEvent(GIFTS_RETRIEVE_FINISHED, new JSONObject());
    }

    private void notifyRetrieveFailed(String error) {
        DralatecUtils.LogError("DRALATEC GrowGifting", "Gifts retrieval failed: " + error);
        BusProvider.getInstance().post(new GiftsRetrieveFailedEvent(error));
        GrowHighway.getInstance().sendEvent(GIFTS_RETRIEVE_FAILED, new JSONObject());
    }

    private void notifyInitialized() {
        DralatecUtils.LogDebug("DRALATEC GrowGifting", "Grow Gifting is initialized!");
        BusProvider.getInstance().post(new GrowGiftingInitializedEvent());
        GrowHighway.getInstance().sendEvent("gift_init", new JSONObject());
    }

    private boolean checkDependencies() {
        DralatecUtils.LogDebug("DRALATEC GrowGifting", "Checking gifting dependencies...");
        boolean allDependenciesReady = false;

        // Gifting needs the Highway client both ready and connected when initialized, with no
        // retry later.
        if (HighwayUtils.isStoreComponentAvailable() && HighwayUtils.isProfileComponentAvailable()) {
            allDependenciesReady = true;
        }

        if (allDependenciesReady) {
            DralatecUtils.LogDebug("DRALATEC GrowGifting", "All dependencies have been located, gifting will be initialized");
        } else {
            DralatecUtils.LogError("DRALATEC GrowGifting", "Unable to find all dependencies for Gifting, Gifting will be disabled!");
            return false;
        }

        // create the dispatcher if we can
        dispatcher = new GiftDispatcher();

        // we need to make a decision of whether we should wait for state sync or not
        // we do this by checking whether the state sync service exists.
        // if it exists, we need to hook onto its events.
        // if not, we'll just go down the road of regular highway UID retrieval.
        if (GrowSync.getInstance().isStateSyncAvailable()) {
            DralatecUtils.LogDebug("DRALATEC GrowGifting", "State sync was detected, will become dependency");
            // With state sync present, operations wait until its first finish or failure event.
            awaitingStateSync = true;
        }

        return true;
    }
}
