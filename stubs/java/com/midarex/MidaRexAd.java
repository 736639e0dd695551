// A stand-in for the MidaRex ad SDK (an ad service, not rebuilt here): one ad, its JSON form and the taps reported on ads.
package com.midarex;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MidaRexAd {

    /** Every tap reported through tap(), oldest first. */
    public static final List<MidaRexAd> taps = Collections.synchronizedList(new ArrayList<MidaRexAd>());

    private final String cid;
    private final int clkExternalId;
    private final String packageName;
    private final String name;
    private final int position;
    private final String tracking;

    MidaRexAd(String cid, int clkExternalId, String packageName, String name, int position, String tracking) {
        this.cid = cid;
        this.clkExternalId = clkExternalId;
        this.packageName = packageName;
        this.name = name;
        this.position = position;
        this.tracking = tracking;
    }

    /** "cid" and "name" are required; a missing "tracking" takes the one given. */
    public static MidaRexAd buildFromJSON(JSONObject json, String tracking) throws JSONException {
        return new MidaRexAd(json.getString("cid"), json.optInt("clkExternalId"), json.optString("packageName"),
                json.getString("name"), json.optInt("position"), json.optString("tracking", tracking));
    }

    public static void tap(String cid, int clkExternalId, String packageName, String bannerName, int position, String tracking) {
        taps.add(new MidaRexAd(cid, clkExternalId, packageName, bannerName, position, tracking));
        Log.i(MidaRex.TAG, "tap on " + bannerName + " (cid " + cid + ", position " + position + ")");
    }

    public JSONObject toJSONObject() throws JSONException {
        return new JSONObject().put("cid", cid).put("clkExternalId", clkExternalId).put("packageName", packageName)
                .put("name", name).put("position", position).put("tracking", tracking);
    }

    public String getName() {
        return name;
    }
}
