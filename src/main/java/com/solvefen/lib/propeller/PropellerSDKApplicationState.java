package com.solvefen.lib.propeller;

/**
 * The application state broadcast with an implicit launch.
 */
public enum PropellerSDKApplicationState {
    /**
     * The value is the string broadcast for the state.
     */
    STARTING("starting"),
    RESUMING("resuming"),
    RUNNING("running");

    private final String mValue;

    PropellerSDKApplicationState(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }
}
