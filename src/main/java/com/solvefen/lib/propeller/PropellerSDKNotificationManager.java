package com.solvefen.lib.propeller;

import android.content.Context;

/**
 * Keeps which notification types are enabled, across runs.
 */
final class PropellerSDKNotificationManager {

    /**
     * Listeners hear only of these; ALL is their combined mask.
     */
    private static final PropellerSDKNotificationType[] SINGLE_TYPES = { PropellerSDKNotificationType.PUSH, PropellerSDKNotificationType.LOCAL };

    private PropellerSDKNotificationManager() {
    }

    /**
     * Enables or disables every type the given type covers, then tells the listener, if any, of
     * each type whose state changed.
     *
     * @return {@code true} if the new state was stored and {@code false} otherwise
     */
    static boolean setEnabled(Context context, boolean enabled, PropellerSDKNotificationListener listener, PropellerSDKNotificationType type) {
        int mask = PropellerSDKStorage.loadEnabledNotificationsMask(context);
        // With LOCAL (2) stored, enabling PUSH gives 3; disabling ALL gives 0.
        int newMask = enabled ? mask | type.value() : mask & ~type.value();

        // When storing fails the listener is told nothing.
        if (!PropellerSDKStorage.storeEnabledNotificationsMask(context, newMask)) {
            return false;
        }

        if (listener != null) {
            for (PropellerSDKNotificationType singleType : SINGLE_TYPES) {
                // A type already in the requested state is not reported.
                if ((mask & singleType.value()) != (newMask & singleType.value())) {
                    if (enabled) {
                        listener.sdkOnNotificationEnabled(context, singleType);
                    } else {
                        listener.sdkOnNotificationDisabled(context, singleType);
                    }
                }
            }
        }

        return true;
    }

    /**
     * Indicates whether every type the given type covers is enabled.
     */
    static boolean isEnabled(Context context, PropellerSDKNotificationType type) {
        // Every bit of the type must be set: with mask 1, PUSH is enabled but ALL is not.
        return (PropellerSDKStorage.loadEnabledNotificationsMask(context) & type.value()) == type.value();
    }
}
