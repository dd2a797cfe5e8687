/*
 * Registers itself on the shared event bus when constructed and counts down two pending
 * dependencies as the profile-initialized and store-initialized events arrive, calling
 * GrowGifting's onDependenciesReady once the count reaches zero. addProviders adds to a request
 * object the provider value and profile id of every provider that has a stored user profile.
 * canSendGift checks that the gift targets a known provider and, for balance-requiring payloads,
 * that the inventory holds enough of the item. consumeGiftPayload deducts those items from the
 * sender and receiveGift credits them to the receiver. Each failure is logged and swallowed, never
 * thrown.
 */
package com.dralatec.gifting;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.profile.domain.UserProfile;
import com.dralatec.profile.events.ProfileInitializedEvent;
import com.dralatec.store.StoreInventory;
import com.dralatec.store.events.DralatecStoreInitializedEvent;
import com.dralatec.store.exceptions.VirtualItemNotFoundException;
import com.squareup.otto.Subscribe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the Gifting module's dependencies on Profile and Store: waits for both to
 * initialize and moves gift payload items in and out of the store inventory.
 */
public class GiftDispatcher {

    /**
     * One count per dependency, profile and store; each initialized event removes one.
     */
    private int pendingDependencies = 2;

    public GiftDispatcher() {
        // Without this registration the two initialized handlers never run, so readiness is never
        // reached.
        BusProvider.getInstance().register(this);
    }

    public void unregister() {
        BusProvider.getInstance().unregister(this);
    }

    public void addProviders(JSONObject obj) {
        // The array is still attached when empty, so the key is present even when no provider has
        // a stored profile.
        JSONArray providers = new JSONArray();
        for (IProvider.Provider p : IProvider.Provider.values()) {
            // The try sits inside the loop so that one failing provider is logged and the
            // remaining providers are still processed.
            try {
                UserProfile up = DralatecProfile.getInstance().getStoredUserProfile(p);
                if (up != null) {
                    JSONObject provider = new JSONObject();
                    provider.put("toProvider", p.getValue());
                    provider.put("toProfileId", up.getProfileId());
                    providers.put(provider);
                }
            } catch (Exception e) {
                DralatecUtils.LogError("DRALATEC GiftingDependencyHelper", "Unable to process profile for " + p.toString() + ": " + e.getLocalizedMessage());
            }
        }

        try {
            obj.put("providers", providers);
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC GiftingDependencyHelper", "Unable to add providers to fetch data: " + e.getLocalizedMessage());
        }
    }

    public boolean canSendGift(Gift g) {
        boolean providerValid = false;
        for (IProvider.Provider p : IProvider.Provider.values()) {
            // A ToProvider matching no provider value rejects the gift before any inventory
            // lookup.
            if (p.getValue() == g.ToProvider) {
                providerValid = true;
                break;
            }
        }

        if (!providerValid) {
            DralatecUtils.LogError("DRALATEC GiftingDependencyHelper", "The gift provider " + g.ToProvider + " is not a valid provider!");
            return false;
        }

        try {
            // The balance is read before requiresBalance is checked, so an item unknown to the
            // store fails the gift even when no balance is needed.
            int balance = StoreInventory.getVirtualItemBalance(g.Payload.itemId);
            if (!g.Payload.requiresBalance) {
                return true;
            } else if (balance >= g.Payload.amount) {
                return true;
            } else {
                DralatecUtils.LogError("DRALATEC GiftingDependencyHelper", "Insufficient funds to send gift, need " + g.Payload.amount + " of " + g.Payload.itemId);
                return false;
            }
        } catch (VirtualItemNotFoundException e) {
            DralatecUtils.LogError("DRALATEC GiftingDependencyHelper", "Unable to gift item " + g.Payload.itemId + " since the item was not found!");
        }

        // Reached only when the item lookup threw.
        return false;
    }

    public void consumeGiftPayload(Gift g) {
        // Payloads whose requiresBalance is false leave the sender's inventory untouched.
        if (g.Payload.requiresBalance) {
            try {
                StoreInventory.takeVirtualItem(g.Payload.itemId, g.Payload.amount);
            } catch (VirtualItemNotFoundException e) {
                DralatecUtils.LogError("DRALATEC GiftingDependencyHelper", "Very weird item " + g.Payload.itemId + " was not found although approved");
            }
        }
    }

    public void receiveGift(Gift g) {
        try {
            // The full amount is credited whatever requiresBalance says, because that flag only
            // governs the sender's side.
            StoreInventory.giveVirtualItem(g.Payload.itemId, g.Payload.amount);
        } catch (VirtualItemNotFoundException e) {
            DralatecUtils.LogError("DRALATEC GiftingDependencyHelper", "Unable to give the received gift, since the item was not found");
        }
    }

    public boolean isReady() {
        // True only after both initialized events have arrived.
        return (pendingDependencies == 0);
    }

    @Subscribe
    public void onProfileInitialized(ProfileInitializedEvent event) {
        markDependencyReady();
    }

    @Subscribe
    public void onStoreInitialized(DralatecStoreInitializedEvent event) {
        markDependencyReady();
    }

    private void markDependencyReady() {
        --pendingDependencies;
        if (pendingDependencies <= 0) {
            GrowGifting.getInstance().onDependenciesReady();
        }
    }
}
