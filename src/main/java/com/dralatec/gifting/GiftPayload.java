package com.dralatec.gifting;

import com.dralatec.DralatecUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used as the basis for the payload to be given with a gift.
 */
public class GiftPayload {

    /**
     * This is the id of the virtual item to be given with the gift.
     */
    public String itemId;

    /**
     * This is the amount of the items to be sent with the gift.
     */
    public int amount;

    /**
     * Indicates if the balance should be consumed from the user's item balance upon a send.
     */
    public boolean requiresBalance;

    public GiftPayload(String itemId, int amount, boolean requiresBalance) {
        this.itemId = itemId;
        this.amount = amount;
        this.requiresBalance = requiresBalance;
    }

    /**
     * Reads only the item id and amount, so requiresBalance keeps its default of false. A missing
     * or mistyped key is logged and rethrown as IllegalStateException.
     */
    public GiftPayload(JSONObject jsonGiftPayload) {
        try {
            itemId = jsonGiftPayload.getString("associatedItemId");
            amount = jsonGiftPayload.getInt("itemsAmount");
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC GiftPayload", "Unable to generate gift payload from JSON: " + e.getLocalizedMessage());
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the same two keys the JSON constructor reads. Returns null if a put fails.
     */
    public JSONObject toJSONObject() {
        JSONObject toReturn = new JSONObject();
        try {
            toReturn.put("associatedItemId", itemId);
            toReturn.put("itemsAmount", amount);
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC GiftPayload", "Unable to generate JSON from gift payload: " + e.getLocalizedMessage());
            toReturn = null;
        }

        return toReturn;
    }
}
