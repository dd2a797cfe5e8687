// Stand-in for the profile module's user profile, which is not part of this source.
package com.dralatec.profile.domain;

/**
 * Who is logged in on one provider.
 */
public class UserProfile {
    private final IProvider.Provider provider;
    private final String profileId;

    public UserProfile(IProvider.Provider provider, String profileId) {
        this.provider = provider;
        this.profileId = profileId;
    }

    public IProvider.Provider getProvider() {
        return provider;
    }

    public String getProfileId() {
        return profileId;
    }
}
