package com.dralatec.insights.events;

/**
 * An event that signals that Insights has been initialized.
 */
public class GrowInsightsInitialized {
}
