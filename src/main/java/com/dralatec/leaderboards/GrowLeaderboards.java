/*
 * Starts server queries for the states of a player's friends on a social provider and reports each
 * query through events on the shared bus. A lazily created single instance checks on construction
 * that the profile component is available; if it is not, the instance switches itself off and
 * every later fetch returns false. fetchFriendsStates validates the provider, posts a started
 * event, then sends the request on a new thread, whose callbacks post a finished event with parsed
 * FriendState objects or a failed event. A 403 reply also switches the instance off, and nothing
 * turns it back on.
 */
package com.dralatec.leaderboards;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.leaderboards.events.FetchFriendsStatesFailedEvent;
import com.dralatec.leaderboards.events.FetchFriendsStatesFinishedEvent;
import com.dralatec.leaderboards.events.FetchFriendsStatesStartedEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A public API to work with the Grow Leaderboards feature
 */
public class GrowLeaderboards {

    private static final String LEADERBOARDS_TAG = "DRALATEC GrowLeaderboards";

    /**
     * Set to true by shutDown and never cleared, so once set fetchFriendsStates returns false.
     */
    private boolean queryDisabled = false;
    /**
     * Left null when the profile component is missing; fetchFriendsStates reads it only after
     * checkEnabled passes, and that cannot happen then because the constructor has already called
     * shutDown.
     */
    private ProviderChecker validator = null;

    /**
     * Boot up GrowLeaderboards and it's dependencies
     */
    public GrowLeaderboards(){
        DralatecUtils.LogDebug(LEADERBOARDS_TAG, "Grow Leaderboards is initializing...");
        if(!checkDependencies()){
            shutDown();
        }
    }

    private static GrowLeaderboards instance = null;

    /**
     * Gets a single instance of {@link GrowLeaderboards} to work with.
     *
     * @return {@link GrowLeaderboards}
     */
    public static GrowLeaderboards getInstance() {
        // The class lock makes the instance get created once even when several threads call this
        // at first use.
        synchronized (GrowLeaderboards.class) {
            if(instance == null) {
                instance = new GrowLeaderboards();
            }
        }

        return instance;
    }

    /**
     * Fetch user's state of a friend in the given provider's leaderboards
     *
     * <u>SYNCHRONIZATION</u>
     * This method will post a {@link FetchFriendsStatesStartedEvent},
     * and then will do the actual work on a background thread and post a
     * {@link FetchFriendsStatesFinishedEvent} or {@link FetchFriendsStatesFailedEvent}.
     *
     * @param providerId provider to scan friends from
     * @param friendsIds list of friends' ids to grab their respective state
     * @return true if the query was started, false otherwise
     */
    public synchronized boolean fetchFriendsStates(final int providerId, final List<String> friendsIds) {
        if(!checkEnabled()){
            return false;
        }
        // An id that matches no IProvider.Provider value is rejected here, before any event is
        // posted, so the caller sees only the false result.
        if(!validator.isValidProvider(providerId)){
            DralatecUtils.LogError(LEADERBOARDS_TAG, "Unable to start fetch friends' " +
                    "state query, since provider: "  + providerId + " is not valid");
            return false;
        }

        // Posted on the calling thread before the worker thread starts, so the started event comes
        // before the finished or failed event for this call.
        postFetchStarted(providerId);
        Thread task = new Thread(new Runnable() {
            @Override
            public void run() {
                HighwayUtils.postCustomServicesRequest("query/friendsState", new HighwayUtils.ICustomRequestHandler() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        // The provider id in the finished event comes from the server's reply, not
                        // from the argument; a reply without it gives 0.
                        postFetchFinished(data.optInt("providerId"), data.optJSONArray("friendsStates") );
                    }

                    @Override
                    public void onFail(String errorMessage, HttpResponse response) {
                        // A 403 reply disables the instance before the failure is posted; any
                        // other status, or no response at all, only posts the failure.
                        handleForbidden(response);
                        postFetchFailed(providerId, errorMessage);
                    }

                    @Override
                    public void addCustomJSONData(JSONObject postParams) throws JSONException {
                        // The request body carries the provider id and the friend ids as a JSON
                        // array; an empty list sends an empty array.
                        postParams.put("providerId", providerId);
                        postParams.put("friendsIds", new JSONArray(friendsIds));
                    }
                });
            }
        });
        task.start();

        return true;
    }

    private synchronized boolean checkEnabled(){
        if(!queryDisabled){
            return true;
        }
        DralatecUtils.LogError(LEADERBOARDS_TAG, "Unable to start operation, since query is disabled");
        return false;
    }

    /**
     * Synchronized, as checkEnabled reads the flag under the same lock; a fetch already past the
     * check still runs.
     */
    private synchronized void shutDown(){
        DralatecUtils.LogDebug(LEADERBOARDS_TAG, "Shutting Query down!");
        queryDisabled = true;
    }

    private boolean checkDependencies(){
        DralatecUtils.LogDebug(LEADERBOARDS_TAG, "Checking Query dependencies...");
        if(HighwayUtils.isProfileComponentAvailable()){
            DralatecUtils.LogDebug(LEADERBOARDS_TAG, "All dependencies have been located, " +
                    "Query will be initialized");
            validator = new ProviderChecker();
            return true;
        }

        DralatecUtils.LogError(LEADERBOARDS_TAG, "Unable to find all dependencies for Query, " +
                "Query will be disabled!");
        return false;
    }

    private boolean handleForbidden(HttpResponse response) {
        // A missing response maps to -1, which never equals 403, so it counts as not forbidden.
        int statusCode = ((null == response) ? -1 : response.getStatusLine().getStatusCode());
        if (statusCode == HttpStatus.SC_FORBIDDEN) {
            DralatecUtils.LogError(LEADERBOARDS_TAG, "This application is not allowed use Query, " +
                    "shutting down Query!");
            shutDown();
            return true;
        }
        return false;
    }

    private void postFetchStarted(int providerId){
        DralatecUtils.LogDebug(LEADERBOARDS_TAG, "Query friends states started for " + providerId);
        BusProvider.getInstance().post(new FetchFriendsStatesStartedEvent(providerId));
    }

    private void postFetchFinished(int providerId, JSONArray friendsIdsStates){
        DralatecUtils.LogDebug(LEADERBOARDS_TAG, "Query friends states finished for " + providerId);
        List<FriendState> friendsStates = new ArrayList<FriendState>();
        // A missing "friendsStates" array yields a finished event with an empty list; an element
        // that is not a JSON object is logged and skipped, so the list can be shorter than the
        // array.
        if(friendsIdsStates != null) {
            for(int i = 0; i < friendsIdsStates.length(); i++) {
                try {
                    JSONObject friendStateObject = friendsIdsStates.getJSONObject(i);
                    friendsStates.add(new FriendState(friendStateObject));
                } catch (JSONException e) {
                    DralatecUtils.LogError(LEADERBOARDS_TAG, "Unable to parse user from the server: " +
                            e.getLocalizedMessage());
                }
            }
        }
        BusProvider.getInstance().post(new FetchFriendsStatesFinishedEvent(providerId, friendsStates ));

    }

    private void postFetchFailed(int providerId, String errorMessage){
        DralatecUtils.LogDebug(LEADERBOARDS_TAG, "Query friends states failed for " + providerId + ": " + errorMessage);
        BusProvider.getInstance().post(new FetchFriendsStatesFailedEvent(providerId, errorMessage));
    }
}
