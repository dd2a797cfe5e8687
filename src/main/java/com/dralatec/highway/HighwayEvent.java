package com.dralatec.highway;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A Highway event: the {"uuid", "postData"} wrapper around the data posted to the server.
 */
public class HighwayEvent {

    private final JSONObject mEvent;

    /**
     * @param event the wrapper
     * @param cached whether the event is kept in the events cache until it is sent; the events
     *               built outside {@link GrowHighway} are sent once, as they are
     */
    public HighwayEvent(JSONObject event, boolean cached) {
        mEvent = event;
    }

    public JSONObject getPostData() {
        // Null when the wrapper has no "postData" object.
        return mEvent.optJSONObject("postData");
    }

    public boolean hasUid() {
        JSONObject postData = getPostData();
        // A missing uid reads as empty through optString, so it counts as no uid.
        return postData != null && !TextUtils.isEmpty(postData.optString("uid"));
    }
}
