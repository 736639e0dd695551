/*
 * Drives the Unity plug-in's static entry points in the order a game script would, on a
 * Robolectric activity, and prints each call with the messages Unity would receive. Each call goes
 * through call(), which runs it and then received(), which prints and empties UnityPlayer.messages
 * and keeps the argument of the latest ads message in lastAds. The activity is put in
 * UnityPlayer.currentActivity before the first call, and setHandlerName comes before the others.
 * The last step parses lastAds back into ads and taps the first one with its own fields.
 */
package com.midarex.example;

import android.app.Activity;

import com.midarex.MidaRexAd;
import com.midarex.UnityWrapper;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Unity's part, as a game script calls the plug-in: run with
 * {@code mvn test -Dtest=UnityExample -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    /**
     * JSON array text of the latest ads message; it stays "[]" until a MidaRexListenerOnReceiveAds
     * message arrives.
     */
    private String lastAds = "[]";

    /** Prints the messages Unity received since the last call, as its handler object would get them. */
    private void received() {
        // Each message is three strings: the receiving object, the method name and its argument.
        for (String[] m : UnityPlayer.messages) {
            System.out.println("  Unity <- " + m[0] + "." + m[1] + "(" + m[2] + ")");
            // Only the ads message is kept, and a later one replaces an earlier one, so lastAds
            // holds the ads of the most recent getAds reply.
            if (m[1].equals("MidaRexListenerOnReceiveAds")) {
                lastAds = m[2];
            }
        }
        // Emptied after printing, so the next call prints only the messages it caused itself.
        UnityPlayer.messages.clear();
    }

    /**
     * Prints the label first, so the messages printed after it are the ones this call produced.
     */
    private void call(String what, Runnable call) {
        System.out.println(what);
        call.run();
        received();
    }

    @Test
    public void gameScript() throws Exception {
        // setup() runs the activity through create, start and resume, so the plug-in gets a live
        // activity.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        call("setHandlerName", () -> UnityWrapper.setHandlerName("MidaRexHandler"));
        System.out.println("getPlatform -> " + UnityWrapper.getPlatform());
        call("start", () -> UnityWrapper.start("example-app", "{\"adNumber\":2,\"iconNumber\":3}", true));
        // The first argument is an ad size id and the JSON its settings, here three ads, then none
        // for size 12.
        call("getAds(banner)", () -> UnityWrapper.getAds(13, "{\"adNumber\":3}"));
        call("getAds(rectangle, none)", () -> UnityWrapper.getAds(12, "{\"adNumber\":0}"));

        call("showBanner", () -> UnityWrapper.showBanner(3, "{\"bannerFitScreenWidth\":true,\"bannerPosition\":\"bottom\"}"));
        call("changeBannerPosition", () -> UnityWrapper.changeBannerPosition(3, "top"));
        call("makeBannerVisible", () -> UnityWrapper.makeBannerVisible(3, false));
        call("refreshBanner", () -> UnityWrapper.refreshBanner(3));
        call("dismissBanner", () -> UnityWrapper.dismissBanner(3));

        call("showIcon", () -> UnityWrapper.showIcon("{\"iconPosition\":\"top_right\",\"iconOrientation\":1}"));
        call("changeIconPosition", () -> UnityWrapper.changeIconPosition("bottom_left"));
        call("makeIconVisible", () -> UnityWrapper.makeIconVisible(false));
        call("refreshIcon", () -> UnityWrapper.refreshIcon());
        call("dismissIcon", () -> UnityWrapper.dismissIcon());

        call("showFullScreen", () -> UnityWrapper.showFullScreen(true, false));
        call("dismissFullScreen", () -> UnityWrapper.dismissFullScreen(false));
        call("showFinishScreen", () -> UnityWrapper.showFinishScreen(true, true));
        call("dismissFullScreen(finish)", () -> UnityWrapper.dismissFullScreen(true));

        List<MidaRexAd> ads = UnityWrapper.buildListAdFromJson(lastAds);
        System.out.println("buildListAdFromJson -> " + ads.size() + " ads");
        // The opt getters give an empty string or 0 for a field the ad lacks, so a partial ad
        // still makes a tap call.
        JSONObject ad = new JSONArray(lastAds).getJSONObject(0);
        call("tapAds " + ad.getString("name"), () -> UnityWrapper.tapAds(ad.optString("cid"), ad.optInt("clkExternalId"),
                ad.optString("packageName"), ad.optString("name"), ad.optInt("position"), ad.optString("tracking")));
    }
}
