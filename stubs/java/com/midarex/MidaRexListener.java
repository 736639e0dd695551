// A stand-in for the MidaRex ad SDK (an ad service, not rebuilt here): what a full-screen ad tells its listener.
package com.midarex;

import android.app.Activity;

public interface MidaRexListener {

    void onDismiss(Activity activity, int code);

    void onShow(Activity activity);

    boolean onShowNotPossible(Activity activity, int code);

    void onStartWaiting(Activity activity);
}
