package com.dralatec.insights.events;

/**
 * An event that signals that refreshing data from the server has failed.
 */
public class InsightsRefreshFailed {
}
