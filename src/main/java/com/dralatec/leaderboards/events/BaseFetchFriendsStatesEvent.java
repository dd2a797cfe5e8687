/*
 * Base for the friends-state query events, carrying the provider id each event refers to.
 */
package com.dralatec.leaderboards.events;

/**
 * A base Query event
 */
public abstract class BaseFetchFriendsStatesEvent {
    public int ProviderId;

    protected BaseFetchFriendsStatesEvent(int providerId) {
        ProviderId = providerId;
    }
}
