package com.solvefen.lib.propeller;

import android.content.Context;

/**
 * Told when a notification type is enabled or disabled.
 */
public interface PropellerSDKNotificationListener {

    /**
     * Called only with PUSH or LOCAL, never with ALL.
     */
    void sdkOnNotificationEnabled(Context context, PropellerSDKNotificationType notificationType);

    void sdkOnNotificationDisabled(Context context, PropellerSDKNotificationType notificationType);
}
