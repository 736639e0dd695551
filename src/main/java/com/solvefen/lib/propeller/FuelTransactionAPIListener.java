package com.solvefen.lib.propeller;

import android.os.Bundle;

/**
 * Told of the transaction server's responses; a failure comes with a null result.
 */
interface FuelTransactionAPIListener {

    /**
     * Check netSuccess before reading netResult, which is null on failure.
     */
    void fuelTransactionAPICallback(boolean netSuccess, Bundle netResult);
}
