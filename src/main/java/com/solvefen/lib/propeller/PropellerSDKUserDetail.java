/*
 * Lists the fields of the stored user details; value() gives each field's Bundle key, as hasUser
 * in PropellerSDKUtil uses for ID and TOKEN.
 */
package com.solvefen.lib.propeller;

/**
 * Keys of the stored user details.
 */
enum PropellerSDKUserDetail {
    ANALYTICS_ID("analyticsId"),
    ANALYTICS_PROPERTIES("analyticsProperties"),
    COUNTRY("country"),
    ID("id"),
    START_DATE("startDate"),
    TOKEN("token"),
    TYPE("type");

    private final String mValue;

    PropellerSDKUserDetail(String value) {
        mValue = value;
    }

    public String value() {
        return mValue;
    }
}
