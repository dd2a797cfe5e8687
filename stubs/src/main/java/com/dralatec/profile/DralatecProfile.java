// Stand-in for the profile module (social sign-in), which is not part of this source.
package com.dralatec.profile;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.profile.domain.UserProfile;
import com.dralatec.profile.events.LoginFinishedEvent;
import com.dralatec.profile.events.LogoutFinishedEvent;
import com.dralatec.profile.events.ProfileInitializedEvent;

/**
 * Records who is logged in on each provider; no sign-in really happens. The profile id of a
 * provider is kept in KeyValueStorage under "profile.users." + the provider's name, so logins
 * survive a restart.
 */
public class DralatecProfile {

    private static final String DRALATEC_LOG = "DRALATEC DralatecProfile";
    private static final String DB_PREFIX = "profile.users.";

    private static final DralatecProfile INSTANCE = new DralatecProfile();

    public static DralatecProfile getInstance() {
        return INSTANCE;
    }

    private DralatecProfile() {
    }

    public void initialize() {
        BusProvider.getInstance().post(new ProfileInitializedEvent());
    }

    /**
     * Stores profileId as the user logged in on provider, replacing any earlier one, and posts
     * LoginFinishedEvent.
     */
    public void login(IProvider.Provider provider, String profileId) {
        KeyValueStorage.setValue(DB_PREFIX + provider.name(), profileId);
        DralatecUtils.LogDebug(DRALATEC_LOG, "Logged in to " + provider + " as " + profileId);
        BusProvider.getInstance().post(new LoginFinishedEvent(new UserProfile(provider, profileId)));
    }

    /**
     * Removes the stored profile of provider and posts LogoutFinishedEvent. When no one is
     * logged in on provider, nothing is done and no event is posted.
     */
    public void logout(IProvider.Provider provider) {
        if (KeyValueStorage.getValue(DB_PREFIX + provider.name()) == null) {
            DralatecUtils.LogDebug(DRALATEC_LOG, "Not logged in to " + provider);
            return;
        }
        KeyValueStorage.deleteKeyValue(DB_PREFIX + provider.name());
        DralatecUtils.LogDebug(DRALATEC_LOG, "Logged out from " + provider);
        BusProvider.getInstance().post(new LogoutFinishedEvent(provider));
    }

    /**
     * Logs out of each provider that has a stored profile, one LogoutFinishedEvent for each.
     */
    public void logoutFromAllProviders() {
        for (IProvider.Provider provider : IProvider.Provider.values()) {
            logout(provider);
        }
    }

    /**
     * @return the profile stored for provider, or null when no one is logged in on it
     */
    public UserProfile getStoredUserProfile(IProvider.Provider provider) {
        String profileId = KeyValueStorage.getValue(DB_PREFIX + provider.name());
        return profileId == null ? null : new UserProfile(provider, profileId);
    }
}
