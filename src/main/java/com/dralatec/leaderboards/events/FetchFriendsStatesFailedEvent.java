/*
 * Failure event for a friends-state query, carrying the provider id and the error text from the
 * request.
 */
package com.dralatec.leaderboards.events;

/**
 * A Query failed event
 */
public class FetchFriendsStatesFailedEvent extends BaseFetchFriendsStatesEvent {
    public String ErrorMessage;

    public FetchFriendsStatesFailedEvent(int providerId, String errorMessage){
        super(providerId);
        ErrorMessage = errorMessage;
    }
}
