package com.solvefen.lib.propeller;

/**
 * Notification types; the value is the bit mask of the types it covers.
 */
public enum PropellerSDKNotificationType {
    PUSH(1),
    LOCAL(2),
    /**
     * ALL is PUSH | LOCAL; a new type needs a bit of its own.
     */
    ALL(3);

    private final int mValue;

    PropellerSDKNotificationType(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }
}
