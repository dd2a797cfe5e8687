package com.dralatec.leaderboards;

import com.dralatec.profile.domain.IProvider;

/**
 * Checks if a given provider is valid.
 */
public class ProviderChecker {
    /**
     * Checks if provider is valid
     *
     * @param providerId the id of the provider to check
     * @return true if valid, false otherwise
     */
    public boolean isValidProvider(int providerId) {
        // Valid means equal to the value of any known provider; an unknown id returns false.
        for(IProvider.Provider provider : IProvider.Provider.values()){
            if(provider.getValue() == providerId){
                return true;
            }
        }
        return false;
    }
}
