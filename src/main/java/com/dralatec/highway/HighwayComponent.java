/*
 * Declares the calls a component must answer: start and shutdown, a check on a list of tags, and
 * adding fields to a JSON object.
 */
package com.dralatec.highway;

import java.util.List;

import org.json.JSONObject;

public interface HighwayComponent {
    public void onStart();

    public void shutdown();

    public boolean trySendNeededMeta();

    public boolean shouldPreventEvents();

    public void checkNeeded(List<String> tags);

    /**
     * Returns nothing, so any added fields must be put into the passed object itself.
     */
    public void addExtraInfoToHWJSON(JSONObject json);
}
