package com.solvefen.lib.propeller;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * The debug modes a build of the SDK has switched on.
 */
final class PropellerSDKDebug {

    enum Mode {
        DEFAULT,
        MEMORY,
        NOTIFICATIONS,
        DEEP_LINK
    }

    /**
     * Empty when built with no modes, as PropellerSDKConstant.DEBUG is, so isEnabled returns false
     * for every mode.
     */
    private final Set<Mode> mModes = EnumSet.noneOf(Mode.class);

    PropellerSDKDebug(Mode... modes) {
        mModes.addAll(Arrays.asList(modes));
    }

    boolean isEnabled(Mode mode) {
        return mModes.contains(mode);
    }
}
