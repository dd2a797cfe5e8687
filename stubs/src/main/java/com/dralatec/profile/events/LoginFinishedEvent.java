// Stand-in for the profile module's event, which is not part of this source.
package com.dralatec.profile.events;

import com.dralatec.profile.domain.UserProfile;

public class LoginFinishedEvent {
    private final UserProfile userProfile;

    public LoginFinishedEvent(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }
}
