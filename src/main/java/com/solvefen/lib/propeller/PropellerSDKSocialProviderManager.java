package com.solvefen.lib.propeller;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The social providers of the game and the actions each supports.
 */
final class PropellerSDKSocialProviderManager {

    private final Map<String, Set<String>> mProviders = new HashMap<>();

    void add(String provider, Set<String> capabilities) {
        // The set is copied, so later changes to the caller's set have no effect. Adding a
        // provider again replaces its capabilities.
        mProviders.put(provider, new HashSet<>(capabilities));
    }

    /**
     * Returns the named providers having every one of the capabilities.
     */
    Set<String> getProviders(String[] capabilities) {
        Set<String> providers = new HashSet<>();

        for (Map.Entry<String, Set<String>> entry : mProviders.entrySet()) {
            // A null provider name is never returned. An empty capabilities array matches every
            // named provider.
            if (entry.getKey() != null && entry.getValue().containsAll(Arrays.asList(capabilities))) {
                providers.add(entry.getKey());
            }
        }

        return providers;
    }

    /**
     * Indicates whether any provider has the capability.
     */
    boolean hasCapabilities(String capability) {
        return !getProviders(new String[] { capability }).isEmpty();
    }
}
