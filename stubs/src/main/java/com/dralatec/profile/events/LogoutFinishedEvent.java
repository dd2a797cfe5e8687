// Stand-in for the profile module's event, which is not part of this source.
package com.dralatec.profile.events;

import com.dralatec.profile.domain.IProvider;

public class LogoutFinishedEvent {
    private final IProvider.Provider provider;

    public LogoutFinishedEvent(IProvider.Provider provider) {
        this.provider = provider;
    }

    public IProvider.Provider getProvider() {
        return provider;
    }
}
