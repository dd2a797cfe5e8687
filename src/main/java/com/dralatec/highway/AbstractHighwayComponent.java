package com.dralatec.highway;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base of Highway components: they hear their module's events on the bus and send them as
 * Highway events, and send the meta the server says it needs.
 */
public abstract class AbstractHighwayComponent implements HighwayComponent {

    private static final String TAG = "DRALATEC AbstractHighwayComponent";
    /**
     * Highway event name used for the meta this component sends.
     */
    private static final String EVENT_META = "hw_meta";

    /**
     * Set by checkNeeded when the server needs this component's meta, cleared once it is sent.
     */
    protected boolean mIHaveNeeds = false;

    @Override
    public void onStart() {
        // Registration is needed for a subclass's Subscribe methods to receive events. shutdown
        // undoes it.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void shutdown() {
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Sends this component's meta as a Highway event, when the server needs it and the component
     * has it.
     *
     * @return true if the meta was sent
     */
    @Override
    public synchronized boolean trySendNeededMeta() {
        // Nothing is sent unless checkNeeded has flagged a need.
        if (!mIHaveNeeds) {
            return false;
        }

        JSONObject meta = retrieveComponentMeta();
        if (meta == null) {
            // A null meta keeps the flag set, so events stay held until the meta can be sent.
            return false;
        }

        // Cleared before the send, so shouldPreventEvents already returns false while the meta
        // event goes out.
        mIHaveNeeds = false;
        sendEvent(EVENT_META, meta);
        return true;
    }

    /**
     * Events wait while the server needs meta that this component has not sent yet.
     */
    @Override
    public synchronized boolean shouldPreventEvents() {
        return mIHaveNeeds;
    }

    /**
     * Adds this component's current state to the given event data.
     */
    @Override
    public void addExtraInfoToHWJSON(JSONObject json) {
        JSONObject state = getCurrentComponentState();
        // The state must not be null. Keys already in json with the same name are overwritten.
        Iterator<String> keys = state.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                json.put(key, state.get(key));
            } catch (JSONException e) {
                // A failing key is skipped and the remaining keys are still copied.
                DralatecUtils.LogError(TAG, "Couldn't add " + key + " to the event data.");
            }
        }
    }

    protected void sendEvent(String name, JSONObject extra) {
        GrowHighway.getInstance().sendEvent(name, extra);
    }

    /**
     * @return the statistics sent with a conversion: the component's current state
     */
    protected JSONObject generateConversionStats() {
        // Subclasses override this to send different statistics with a conversion.
        return getCurrentComponentState();
    }

    /**
     * @return the meta the server may need, or null when the component doesn't have it now
     */
    protected abstract JSONObject retrieveComponentMeta();

    protected abstract JSONObject getCurrentComponentState();
}
