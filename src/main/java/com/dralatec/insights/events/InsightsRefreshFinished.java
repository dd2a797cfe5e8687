package com.dralatec.insights.events;

/**
 * An event that signals that refreshing data from the server has finished.
 */
public class InsightsRefreshFinished {
}
