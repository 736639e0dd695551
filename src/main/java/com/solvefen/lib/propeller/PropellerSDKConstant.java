package com.solvefen.lib.propeller;

/**
 * Build-time constants of the SDK.
 */
final class PropellerSDKConstant {

    /**
     * The debug modes of this build: a release build has none.
     */
    static final PropellerSDKDebug DEBUG = new PropellerSDKDebug();

    /**
     * Never instantiated; the class only holds constants.
     */
    private PropellerSDKConstant() {
    }
}
