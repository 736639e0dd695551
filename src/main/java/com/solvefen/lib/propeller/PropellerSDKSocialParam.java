/*
 * Lists the fields of a social login record; value() gives the JSON key each field is stored
 * under.
 */
package com.solvefen.lib.propeller;

/**
 * The fields of social login data.
 */
enum PropellerSDKSocialParam {
    PROVIDER("provider"),
    ID("id"),
    TOKEN("token"),
    EMAIL("email");

    private final String mValue;

    PropellerSDKSocialParam(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }
}
