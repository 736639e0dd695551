// A stand-in for the MidaRex ad SDK (an ad service, not rebuilt here): the answer to an ad group request.
package com.midarex;

public interface MidaRexAdGroupListener {

    void onFailedToReceiveAds(int errorCode);

    void onReceiveAds(MidaRexAdGroup midaRexAdGroup);
}
