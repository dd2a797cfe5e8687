/*
 * Finished event for a friends-state query; the constructor copies the given states into its own
 * list, so later changes to the passed collection do not show in the event.
 */
package com.dralatec.leaderboards.events;

import com.dralatec.leaderboards.FriendState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A Query finished event
 */
public class FetchFriendsStatesFinishedEvent extends BaseFetchFriendsStatesEvent {
    public List<FriendState> FriendsStates = new ArrayList<FriendState>();

    public FetchFriendsStatesFinishedEvent(int providerId, Collection<FriendState> friendsStates){
        super(providerId);
        FriendsStates.addAll(friendsStates);
    }
}
