package com.dralatec.insights.events;

/**
 * An event that signals that refreshing data from the server has started.
 */
public class InsightsRefreshStarted {
}
