package com.solvefen.lib.propeller;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the end dates of the cooldowns that hold back repeated server requests.
 */
final class PropellerSDKCooldownManager {

    private static final PropellerSDKCooldownManager sInstance = new PropellerSDKCooldownManager();

    /**
     * End dates are in milliseconds since the epoch and live only in memory, so every cooldown is
     * lost with the process.
     */
    private final Map<String, Long> mEndDates = new HashMap<>();

    private PropellerSDKCooldownManager() {
    }

    static PropellerSDKCooldownManager instance() {
        return sInstance;
    }

    /**
     * Starts or restarts the cooldown for the given period in milliseconds.
     */
    synchronized void start(Context context, String key, long period) {
        mEndDates.put(key, System.currentTimeMillis() + period);
    }

    /**
     * A cooldown that was never started has expired.
     */
    synchronized boolean hasExpired(String key) {
        // The end is inclusive: at exactly the end date the cooldown has expired.
        return System.currentTimeMillis() >= getEndDate(key);
    }

    synchronized void clear(String key) {
        mEndDates.remove(key);
    }

    /**
     * Returns the end date in milliseconds, or 0 when the cooldown is not started.
     */
    synchronized long getEndDate(String key) {
        Long endDate = mEndDates.get(key);
        // An end date of 0 is passed by any current time.
        return endDate == null ? 0L : endDate;
    }
}
