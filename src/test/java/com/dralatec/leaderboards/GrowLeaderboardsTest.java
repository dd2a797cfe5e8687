/*
 * Tests fetching friends' leaderboard states. The server's states for known friends come back in a
 * finished event, an unknown provider is refused at once, and HTTP errors post a failed event
 * whose message holds the status. A 500 leaves fetching on, but after a 403 every further fetch is
 * refused without a request. The highway is started before each test.
 */
package com.dralatec.leaderboards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dralatec.Host;
import com.dralatec.leaderboards.events.FetchFriendsStatesFailedEvent;
import com.dralatec.leaderboards.events.FetchFriendsStatesFinishedEvent;
import com.dralatec.leaderboards.events.FetchFriendsStatesStartedEvent;
import com.dralatec.profile.domain.IProvider;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GrowLeaderboardsTest {

    private static final int GOOGLE = IProvider.Provider.GOOGLE.getValue();

    @Rule
    public final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        host.startHighway();
    }

    @Test
    public void fetchGivesTheStatesOfTheKnownFriends() throws Exception {
        // Two friends are seeded; f3 is requested too but has no state, so the result has 2
        // entries.
        host.server.putFriendState(GOOGLE, new JSONObject("{\"profileId\": \"f1\","
                + " \"records\": {\"lb1\": 12.5, \"lb2\": 3}, \"lastCompletedWorlds\": {\"lb1\": \"w4\"}}"));
        host.server.putFriendState(GOOGLE, new JSONObject("{\"profileId\": \"f2\","
                + " \"records\": {\"lb1\": 7}, \"lastCompletedWorlds\": {\"lb1\": \"w1\", \"lb2\": \"w9\"}}"));

        assertTrue(GrowLeaderboards.getInstance().fetchFriendsStates(GOOGLE, Arrays.asList("f1", "f2", "f3")));
        Host.await(() -> !host.posted(FetchFriendsStatesFinishedEvent.class).isEmpty());

        assertEquals(GOOGLE, host.posted(FetchFriendsStatesStartedEvent.class).get(0).ProviderId);
        FetchFriendsStatesFinishedEvent finished = host.posted(FetchFriendsStatesFinishedEvent.class).get(0);
        assertEquals(GOOGLE, finished.ProviderId);
        List<FriendState> states = finished.FriendsStates;
        assertEquals(2, states.size());
        assertEquals("f1", states.get(0).ProfileId);
        // Records come back as doubles: 12.5 as is, the integer 3 as 3.0, compared with a delta of
        // 0.
        assertEquals(12.5, states.get(0).Records.get("lb1"), 0);
        assertEquals(3.0, states.get(0).Records.get("lb2"), 0);
        // Each friend has only the worlds the server gave for them.
        assertEquals(1, states.get(0).LastCompletedWorlds.size());
        assertEquals("w4", states.get(0).LastCompletedWorlds.get("lb1"));
        assertEquals("f2", states.get(1).ProfileId);
        assertEquals(1, states.get(1).Records.size());
        assertEquals(7.0, states.get(1).Records.get("lb1"), 0);
        assertEquals("w1", states.get(1).LastCompletedWorlds.get("lb1"));
        assertEquals("w9", states.get(1).LastCompletedWorlds.get("lb2"));
    }

    @Test
    public void refusesAnUnknownProviderReportsFailuresAndStopsAfter403() throws Exception {
        GrowLeaderboards leaderboards = GrowLeaderboards.getInstance();
        List<String> friends = Arrays.asList("f1");

        // Provider 9 is refused before any started event.
        assertFalse(leaderboards.fetchFriendsStates(9, friends));
        assertTrue(host.posted(FetchFriendsStatesStartedEvent.class).isEmpty());

        host.server.setStatus("query/friendsState", 500);
        assertTrue(leaderboards.fetchFriendsStates(GOOGLE, friends));
        Host.await(() -> host.posted(FetchFriendsStatesFailedEvent.class).size() == 1);
        FetchFriendsStatesFailedEvent failed = host.posted(FetchFriendsStatesFailedEvent.class).get(0);
        assertEquals(GOOGLE, failed.ProviderId);
        // The message is also the assertion's failure text.
        assertTrue(failed.ErrorMessage, failed.ErrorMessage.contains("500"));

        // a 500 leaves fetching on; a 403 turns it off
        host.server.setStatus("query/friendsState", 403);
        // The 403 fetch is still accepted; it only fails with the server's answer.
        assertTrue(leaderboards.fetchFriendsStates(GOOGLE, friends));
        Host.await(() -> host.posted(FetchFriendsStatesFailedEvent.class).size() == 2);
        host.server.clearStatus("query/friendsState");
        // Refused after the 403 even with the status cleared: 2 requests in all, and no fetch ever
        // finished.
        assertFalse(leaderboards.fetchFriendsStates(GOOGLE, friends));
        assertEquals(2, host.server.getRequests("query/friendsState").size());
        assertTrue(host.posted(FetchFriendsStatesFinishedEvent.class).isEmpty());
    }
}
