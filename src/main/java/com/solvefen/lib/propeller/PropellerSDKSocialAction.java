package com.solvefen.lib.propeller;

/**
 * The social actions a game may offer.
 */
enum PropellerSDKSocialAction {
    LOGIN("login"),
    INVITE("invite"),
    SHARE("share");

    private final String mValue;

    PropellerSDKSocialAction(String value) {
        mValue = value;
    }

    /**
     * The value, not the constant name, is the text used for the action.
     */
    public String value() {
        return mValue;
    }
}
