package com.solvefen.lib.propeller;

/**
 * The orientations the SDK page may be shown in.
 */
public enum PropellerSDKOrientation {
    CURRENT_AUTO("auto"),
    LANDSCAPE("landscape"),
    PORTRAIT("portrait");

    private final String mValue;

    PropellerSDKOrientation(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }

    /**
     * Returns the orientation with the given value, or null when there is none.
     */
    public static PropellerSDKOrientation findByValue(String value) {
        // The match is exact and case-sensitive, and a null value gives null.
        for (PropellerSDKOrientation orientation : values()) {
            if (orientation.mValue.equals(value)) {
                return orientation;
            }
        }

        return null;
    }
}
