/*
 * Robolectric tests drive UnityWrapper's static entry points and check both the messages that
 * reach Unity and the views that land in the activity's content view. setUp clears the recorded
 * UnityPlayer messages and MidaRexAd taps, builds a fresh activity, makes it
 * UnityPlayer.currentActivity and resets the handler name, so no test depends on what an earlier
 * one left behind. Messages are read back in one of two ways: all at once through sent(), which
 * formats and clears them, or one at a time through receivedAds(), which takes the oldest and
 * parses its ads array. Banner and icon placement is read from the FrameLayout.LayoutParams
 * gravity of the views the wrapper adds to android.R.id.content.
 */
package com.midarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityWrapperTest {

    /**
     * Gravity expected for the name "top"; BOTTOM is what the name "bottom", an unknown name or
     * null decodes to.
     */
    private static final int TOP = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    private static final int BOTTOM = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

    private Activity activity;

    @Before
    public void setUp() {
        // Robolectric keeps static state between tests: clear what the stand-ins keep.
        UnityPlayer.messages.clear();
        MidaRexAd.taps.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Wrapper calls find the activity through this static field, so it must point at this
        // test's activity; the banner test swaps it to check that a refresh attaches to the new
        // one.
        UnityPlayer.currentActivity = activity;
        // The handler name is static and one test changes it, so it is reset here; every expected
        // message below starts with "Ads.".
        UnityWrapper.setHandlerName("Ads");
    }

    /** The messages sent to Unity so far, as "object.method(text)"; clears them. */
    private static List<String> sent() {
        List<String> out = new ArrayList<>();
        for (String[] m : UnityPlayer.messages) {
            out.add(m[0] + "." + m[1] + "(" + m[2] + ")");
        }
        // Clearing means a later sent() or receivedAds() sees only messages sent after this call.
        UnityPlayer.messages.clear();
        return out;
    }

    /**
     * Takes the oldest message off the list, so successive calls walk the getAds answers in the
     * order they were sent. The test fails if that message is not an ads answer; otherwise its
     * third element is parsed as the JSON array of ads.
     */
    private static JSONArray receivedAds() throws JSONException {
        String[] m = UnityPlayer.messages.remove(0);
        assertEquals("MidaRexListenerOnReceiveAds", m[1]);
        return new JSONArray(m[2]);
    }

    private static ViewGroup content(Activity a) {
        return a.findViewById(android.R.id.content);
    }

    /**
     * The cast is unchecked, so this only works for views added with FrameLayout.LayoutParams, as
     * the banners and the icon container are.
     */
    private static int gravity(View view) {
        return ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity;
    }

    @Test
    public void messagesGoToTheHandlerNameSetAndPlatformIsUnity() {
        // The platform name needs no start().
        assertEquals("Unity", UnityWrapper.getPlatform());
        UnityWrapper.start("app", "", false);
        UnityWrapper.showFullScreen(true, true);
        UnityWrapper.setHandlerName("Other");
        UnityWrapper.dismissFullScreen(false);
        // The handler name applies to messages sent after it is set: the show went to "Ads", and
        // the later dismiss went to "Other".
        assertEquals(List.of("Ads.MidaRexListenerOnShow()", "Other.MidaRexListenerOnDismiss(1)"), sent());
    }

    @Test
    public void startSetsTheDefaultsAndStartsTheSdk() throws JSONException {
        // The second argument holds the defaults that later calls with "" fall back to, and the
        // true third argument is what makes tracking "test".
        UnityWrapper.start("app-7", "{\"adNumber\":2,\"iconNumber\":3}", true);
        UnityWrapper.getAds(11, "");
        // Index 1 exists only because the default adNumber of 2 applies to this call.
        JSONObject ad = receivedAds().getJSONObject(1);
        // Names count from 1 by list position, so index 1 is "icon-2"; the cid is the app id, a
        // dash and the name: "app-7" + "-" + "icon-2".
        assertEquals("icon-2", ad.getString("name"));
        assertEquals("app-7-icon-2", ad.getString("cid"));
        assertEquals("test", ad.getString("tracking"));
        UnityWrapper.showIcon("");
        // The icon container is the content view's first child and has one child per icon, 3 from
        // the default iconNumber.
        assertEquals(3, ((ViewGroup) content(activity).getChildAt(0)).getChildCount());
    }

    @Test
    public void getAdsAnswersWithTheAdsOrTheErrorCode() throws JSONException {
        UnityWrapper.start("app", "", false);
        UnityWrapper.getAds(14, "{\"adNumber\":2}");
        UnityWrapper.getAds(12, "{\"adNumber\":0}");
        UnityWrapper.getAds(3, "");
        // receivedAds must run before sent(), because sent() would clear the ads answer too. The
        // ads answer is the oldest message, so removing it leaves the two failures for sent().
        JSONArray ads = receivedAds();
        assertEquals(2, ads.length());
        assertEquals("large_banner-1", ads.getJSONObject(0).getString("name"));
        // adNumber 0 is answered with error code 2 and type 3 with -1; neither sends an ads list.
        assertEquals(List.of("Ads.MidaRexListenerOnFailedToReceiveAds(2)", "Ads.MidaRexListenerOnFailedToReceiveAds(-1)"), sent());
    }

    @Test
    public void bannersShowMoveHideRefreshAndGo() {
        UnityWrapper.start("app", "", false);
        UnityWrapper.showBanner(3, "{\"bannerFitScreenWidth\":true,\"bannerPosition\":\"top\"}");
        // Banners are added in call order, so banner 3 is child 0 and banner 4 is child 1. Banner
        // 4 gets no options and falls back to bottom center.
        UnityWrapper.showBanner(4, "");
        ViewGroup content = content(activity);
        View banner = content.getChildAt(0);
        assertEquals(2, content.getChildCount());
        // MATCH_PARENT width comes from bannerFitScreenWidth.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, banner.getLayoutParams().width);
        assertEquals(TOP, gravity(banner));
        assertEquals(BOTTOM, gravity(content.getChildAt(1)));

        UnityWrapper.changeBannerPosition(3, "bottom_left");
        UnityWrapper.makeBannerVisible(3, false);
        // Moving and hiding act on the view already shown: the same object now has the new gravity
        // and is GONE.
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, gravity(banner));
        assertEquals(View.GONE, banner.getVisibility());

        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = next;
        // Refreshing moves banner 3 to the current activity. The old content keeps only banner 4,
        // and the new view keeps the position and visibility set before the refresh.
        UnityWrapper.refreshBanner(3);
        View refreshed = content(next).getChildAt(0);
        assertEquals(1, content.getChildCount());
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, gravity(refreshed));
        assertEquals(View.GONE, refreshed.getVisibility());

        // Dismissing removes banner 3 from whichever activity now holds it; banner 4 in the first
        // activity is untouched.
        UnityWrapper.dismissBanner(3);
        assertEquals(0, content(next).getChildCount());
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void iconsShowWithTheirSettingsMoveHideRefreshAndGo() {
        UnityWrapper.start("app", "", false);
        // iconOrientation 1 maps to LinearLayout.VERTICAL, and iconSize is in dp: at a density of
        // 1.5, 40 would become 60 pixels.
        UnityWrapper.showIcon("{\"iconNumber\":2,\"iconOrientation\":1,\"iconPosition\":\"left\",\"iconSize\":40}");
        LinearLayout icons = (LinearLayout) content(activity).getChildAt(0);
        assertEquals(2, icons.getChildCount());
        assertEquals(LinearLayout.VERTICAL, icons.getOrientation());
        // For icons, the name "left" centres the container vertically on the left edge.
        assertEquals(Gravity.LEFT | Gravity.CENTER_VERTICAL, gravity(icons));
        float density = Resources.getSystem().getDisplayMetrics().density;
        assertEquals(Math.round(40 * density), icons.getChildAt(0).getLayoutParams().height);

        UnityWrapper.changeIconPosition("right");
        UnityWrapper.makeIconVisible(false);
        assertEquals(Gravity.RIGHT | Gravity.CENTER_VERTICAL, gravity(icons));
        assertEquals(View.GONE, icons.getVisibility());

        // Refreshing swaps in a new container: the content still has one child, but it is a
        // different object.
        UnityWrapper.refreshIcon();
        assertEquals(1, content(activity).getChildCount());
        assertNotSame(icons, content(activity).getChildAt(0));
        UnityWrapper.dismissIcon();
        assertEquals(0, content(activity).getChildCount());
    }

    @Test
    public void fullScreensReportWaitingShowAndDismiss() {
        UnityWrapper.start("app", "", false);
        UnityWrapper.showFullScreen(true, false);
        UnityWrapper.showFinishScreen(true, true);
        UnityWrapper.dismissFullScreen(true);
        UnityWrapper.dismissFullScreen(false);
        UnityWrapper.dismissFullScreen(false);
        // The first dismiss, with true, sends no message, so three dismiss calls give only two
        // OnDismiss messages, each with argument 1.
        assertEquals(List.of("Ads.MidaRexListenerOnStartWaiting()", "Ads.MidaRexListenerOnShow()",
                "Ads.MidaRexListenerOnShow()", "Ads.MidaRexListenerOnDismiss(1)", "Ads.MidaRexListenerOnDismiss(1)"), sent());
    }

    @Test
    public void adsFromUnityAreRebuiltAndTheirTapReachesTheSdk() throws JSONException {
        UnityWrapper.start("app", "", false);
        UnityWrapper.getAds(13, "{\"adNumber\":2}");
        // The text Unity received is parsed back into MidaRexAd objects, as Unity would send it.
        List<MidaRexAd> ads = UnityWrapper.buildListAdFromJson(UnityPlayer.messages.get(0)[2]);
        assertEquals(2, ads.size());
        assertEquals("banner-2", ads.get(1).getName());
        JSONObject ad = ads.get(1).toJSONObject();
        UnityWrapper.tapAds(ad.getString("cid"), ad.getInt("clkExternalId"), ad.getString("packageName"),
                ad.getString("name"), ad.getInt("position"), ad.getString("tracking"));
        assertEquals(1, MidaRexAd.taps.size());
        // The tapped ad's JSON equals the JSON of the ad it was built from, so every field passed
        // to tapAds reaches the recorded tap unchanged.
        assertEquals(ad.toString(), MidaRexAd.taps.get(0).toJSONObject().toString());
    }

    @Test
    public void perCallArgumentsOverrideTheDefaultsWithoutChangingThem() throws JSONException {
        UnityWrapper.start("app", "{\"adNumber\":2,\"bannerPosition\":\"top\"}", false);
        // Options given to one call merge over the defaults: the banner takes the default "top"
        // and its own fit-width flag.
        UnityWrapper.showBanner(3, "{\"bannerFitScreenWidth\":true}");
        View banner = content(activity).getChildAt(0);
        assertEquals(TOP, gravity(banner));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, banner.getLayoutParams().width);

        UnityWrapper.getAds(12, "{\"adNumber\":3}");
        UnityWrapper.getAds(12, "{not json");
        UnityWrapper.getAds(12, "");
        // adNumber 3 holds for that call only, and malformed JSON is treated like "": both later
        // calls get the default 2.
        assertEquals(3, receivedAds().length());
        assertEquals(2, receivedAds().length());
        assertEquals(2, receivedAds().length());
    }

    @Test
    public void positionNamesDecodeToGravityAndUnknownNamesToBottom() {
        // Names match regardless of case ("BOTTOM_RIGHT"), and a name with an underscore combines
        // a vertical and a horizontal edge.
        assertEquals(Gravity.TOP | Gravity.LEFT, DTViewConfig.decodePositionFromString("top_left"));
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, DTViewConfig.decodePositionFromString("BOTTOM_RIGHT"));
        assertEquals(Gravity.CENTER, DTViewConfig.decodePositionFromString("center"));
        assertEquals(BOTTOM, DTViewConfig.decodePositionFromString("middle"));
        assertEquals(BOTTOM, DTViewConfig.decodePositionFromString(null));
    }

    @Test
    public void showNotPossibleUsesTheOnFinishNameForTheFinishScreen() {
        // No start() here: each test has a new application, which the SDK was not started for.
        UnityWrapper.showFinishScreen(true, false);
        UnityWrapper.showFullScreen(true, false);
        // The finish screen's failure goes to a method with the OnFinish suffix, and the plain
        // full screen's goes to the one without it.
        assertEquals(List.of("Ads.MidaRexListenerOnShowNotPossibleOnFinish(1)", "Ads.MidaRexListenerOnShowNotPossible(1)"), sent());
    }

    @Test
    public void listenersOffSendNothing() {
        UnityWrapper.start("app", "", false);
        // With false as the first argument of both shows, neither the shows nor the dismisses
        // after them send anything.
        UnityWrapper.showFullScreen(false, false);
        UnityWrapper.showFinishScreen(false, false);
        UnityWrapper.dismissFullScreen(false);
        UnityWrapper.dismissFullScreen(true);
        assertEquals(List.of(), sent());
    }

    @Test
    public void aBadEntryKeepsTheAdsBeforeIt() {
        // The third entry has no name, so parsing stops there: the entries before it are kept, and
        // c4 after it is dropped.
        List<MidaRexAd> ads = UnityWrapper.buildListAdFromJson("[{\"cid\":\"c1\",\"name\":\"a\"},{\"cid\":\"c2\",\"name\":\"b\"},"
                + "{\"cid\":\"c3\"},{\"cid\":\"c4\",\"name\":\"d\"}]");
        assertEquals(2, ads.size());
        assertEquals("b", ads.get(1).getName());
    }
}
