/*
 * Event posted when a friends-state query for a provider begins.
 */
package com.dralatec.leaderboards.events;

/**
 * A Query started event
 */
public class FetchFriendsStatesStartedEvent extends BaseFetchFriendsStatesEvent {
    public FetchFriendsStatesStartedEvent(int providerId){
        super(providerId);
    }
}
