// A stand-in for the MidaRex ad SDK (an ad service, not rebuilt here): the ads one request received.
package com.midarex;

import java.util.List;

public class MidaRexAdGroup {

    private final List<MidaRexAd> ads;

    MidaRexAdGroup(List<MidaRexAd> ads) {
        this.ads = ads;
    }

    public int size() {
        return ads.size();
    }

    public MidaRexAd get(int index) {
        return ads.get(index);
    }
}
