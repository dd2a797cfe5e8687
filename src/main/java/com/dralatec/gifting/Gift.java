/*
 * Holds one gift's sender, target provider and profile, ID and payload, and converts it to and
 * from a JSONObject under the key constants below. The JSON constructor and toJSONObject use the
 * same keys, so the output of one can feed the other.
 */
package com.dralatec.gifting;

import com.dralatec.DralatecUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Gift {
    public String FromUID = null;
    public int ToProvider;
    public String ToProfileId = null;
    public String ID = null;
    public GiftPayload Payload = null;

    public static final String GIFT_ID = "giftId";
    public static final String FROM_UID = "fromUid";
    public static final String TO_PROVIDER = "toProvider";
    public static final String TO_PROFILE_ID = "toProfileId";
    public static final String PAYLOAD = "payload";

    /**
     * Throws when the payload is null, but only after every field has been assigned.
     */
    public Gift(String fromUID, int toProvider, String toProfileId, GiftPayload payload) {
        this.FromUID = fromUID;
        this.ToProvider = toProvider;
        this.ToProfileId = toProfileId;
        this.Payload = payload;
        if (this.Payload == null) {
            throw new IllegalStateException("Unable to have a gift without payload");
        }
    }

    public Gift(JSONObject obj) {
        try {
            // optString does not throw when giftId is missing, while the other four keys are
            // required: any missing one is logged and rethrown as IllegalStateException.
            ID = obj.optString(GIFT_ID);
            FromUID = obj.getString(FROM_UID);
            ToProvider = obj.getInt(TO_PROVIDER);
            ToProfileId = obj.getString(TO_PROFILE_ID);
            Payload = new GiftPayload(obj.getJSONObject(PAYLOAD));
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC Gift", "Unable to generate gift from JSON: " + e.getLocalizedMessage());
            throw new IllegalStateException(e);
        }
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(GIFT_ID, ID);
            jsonObject.put(FROM_UID, FromUID);
            jsonObject.put(TO_PROVIDER, ToProvider);
            jsonObject.put(TO_PROFILE_ID, ToProfileId);
            jsonObject.put(PAYLOAD, Payload.toJSONObject());
            return jsonObject;
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC Gift", "Unable to generate JSON from gift: " + e.getLocalizedMessage());
        }
        // A failed put yields null instead of an exception, so callers must check the result.
        return null;
    }

}
