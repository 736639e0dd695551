// A stand-in for the MidaRex ad SDK (an ad service, not rebuilt here): overlays are plain placeholder views on the
// activity, ad groups are built from the request, full screens tell their listener what happened.
package com.midarex;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Positions are android.view.Gravity values. */
public class MidaRex {

    static final String TAG = "MidaRexSDK";
    private static final int ERROR_NOT_STARTED = 1;
    private static final int ERROR_BAD_AD_NUMBER = 2;
    private static final int DISMISSED_BY_APP = 1;

    // The last Starter started; until then one with the SDK's defaults and no application.
    private static Starter started = new Starter(null, "");

    public static class Starter {
        private final Activity activity;
        private final String appId;
        private Application application;
        private int fullScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        private int iconNumber = 4;
        private int iconOrientation = LinearLayout.HORIZONTAL;
        private int iconPosition = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        private int iconSize = 48;
        private boolean testMode;

        public Starter(Activity activity, String appId) {
            this.activity = activity;
            this.appId = appId;
        }

        public Starter setFullScreenOrientation(int orientation) {
            fullScreenOrientation = orientation;
            return this;
        }

        public Starter setIconNumber(int number) {
            iconNumber = number;
            return this;
        }

        public Starter setIconOrientation(int orientation) {
            iconOrientation = orientation;
            return this;
        }

        public Starter setIconPosition(int position) {
            iconPosition = position;
            return this;
        }

        public Starter setIconSize(int size) {
            iconSize = size;
            return this;
        }

        public Starter setTestMode(boolean testMode) {
            this.testMode = testMode;
            return this;
        }

        public void start() {
            application = activity.getApplication();
            started = this;
            Log.i(TAG, "started " + appId + " (test mode " + testMode + ", full-screen orientation " + fullScreenOrientation
                    + ", " + iconNumber + " icons of " + iconSize + "dp)");
        }
    }

    public abstract static class BannerBase {
        private final Activity activity;
        private final Overlay overlay;
        private final String word;
        private final int widthDp;
        private final int heightDp;
        private boolean fitScreenWidth;
        private int position = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        private BannerBase(Activity activity, Overlay overlay, String word, int widthDp, int heightDp) {
            this.activity = activity;
            this.overlay = overlay;
            this.word = word;
            this.widthDp = widthDp;
            this.heightDp = heightDp;
        }

        public BannerBase setBannerFitScreenWidth(boolean fit) {
            fitScreenWidth = fit;
            return this;
        }

        public BannerBase setBannerPosition(int position) {
            this.position = position;
            return this;
        }

        public void showOverlay() {
            int width = fitScreenWidth ? ViewGroup.LayoutParams.MATCH_PARENT : dp(widthDp);
            overlay.show(activity, a -> placeholder(a, word, Color.YELLOW), width, dp(heightDp), position);
        }
    }

    public static class Banner extends BannerBase {
        private static final Overlay CURRENT = new Overlay();

        public Banner(Activity activity) {
            super(activity, CURRENT, "banner", 320, 50);
        }

        public static void changeOverlayPosition(int position) {
            CURRENT.move(position);
        }

        public static void dismissOverlay() {
            CURRENT.dismiss();
        }

        public static void makeOverlayVisible(boolean visible) {
            CURRENT.setVisible(visible);
        }

        public static void refresh(Activity activity) {
            CURRENT.refresh(activity);
        }
    }

    public static class LargeBanner extends BannerBase {
        private static final Overlay CURRENT = new Overlay();

        public LargeBanner(Activity activity) {
            super(activity, CURRENT, "large banner", 320, 100);
        }

        public static void changeOverlayPosition(int position) {
            CURRENT.move(position);
        }

        public static void dismissOverlay() {
            CURRENT.dismiss();
        }

        public static void makeOverlayVisible(boolean visible) {
            CURRENT.setVisible(visible);
        }

        public static void refresh(Activity activity) {
            CURRENT.refresh(activity);
        }
    }

    public static class LandscapeBanner extends BannerBase {
        private static final Overlay CURRENT = new Overlay();

        public LandscapeBanner(Activity activity) {
            super(activity, CURRENT, "landscape banner", 480, 32);
        }

        public static void changeOverlayPosition(int position) {
            CURRENT.move(position);
        }

        public static void dismissOverlay() {
            CURRENT.dismiss();
        }

        public static void makeOverlayVisible(boolean visible) {
            CURRENT.setVisible(visible);
        }

        public static void refresh(Activity activity) {
            CURRENT.refresh(activity);
        }
    }

    /** A row or column of icon placeholders; its settings start from those given to the Starter. */
    public static class Icon {
        private static final Overlay CURRENT = new Overlay();
        private final Activity activity;
        private int number = started.iconNumber;
        private int orientation = started.iconOrientation;
        private int position = started.iconPosition;
        private int size = started.iconSize;

        public Icon(Activity activity) {
            this.activity = activity;
        }

        public Icon setIconNumber(int number) {
            this.number = number;
            return this;
        }

        public Icon setIconOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public Icon setIconPosition(int position) {
            this.position = position;
            return this;
        }

        public Icon setIconSize(int size) {
            this.size = size;
            return this;
        }

        public void showOverlay() {
            int wrap = ViewGroup.LayoutParams.WRAP_CONTENT;
            CURRENT.show(activity, a -> {
                LinearLayout icons = new LinearLayout(a);
                icons.setOrientation(orientation);
                for (int i = 1; i <= number; i++) {
                    icons.addView(placeholder(a, "icon " + i, Color.CYAN), dp(size), dp(size));
                }
                return icons;
            }, wrap, wrap, position);
        }

        public static void changeOverlayPosition(int position) {
            CURRENT.move(position);
        }

        public static void dismissOverlay() {
            CURRENT.dismiss();
        }

        public static void makeOverlayVisible(boolean visible) {
            CURRENT.setVisible(visible);
        }

        public static void refresh(Activity activity) {
            CURRENT.refresh(activity);
        }
    }

    public static class FullScreen {
        private static Screen shown;
        private final Screen screen;

        public FullScreen(Activity activity) {
            screen = new Screen(activity);
        }

        public FullScreen setMidaRexListener(MidaRexListener listener) {
            screen.listener = listener;
            return this;
        }

        public FullScreen setNoWait(boolean noWait) {
            screen.noWait = noWait;
            return this;
        }

        public void show() {
            if (screen.show()) {
                shown = screen;
            }
        }

        public static void dismiss() {
            if (shown != null) {
                shown.dismiss();
                shown = null;
            }
        }
    }

    public static class FinishScreen {
        private static Screen shown;
        private final Screen screen;

        public FinishScreen(Activity activity) {
            screen = new Screen(activity);
        }

        public FinishScreen setMidaRexListener(MidaRexListener listener) {
            screen.listener = listener;
            return this;
        }

        public FinishScreen setNoWait(boolean noWait) {
            screen.noWait = noWait;
            return this;
        }

        public void show() {
            if (screen.show()) {
                shown = screen;
            }
        }

        public static void dismiss() {
            if (shown != null) {
                shown.dismiss();
                shown = null;
            }
        }
    }

    /** Asks for adNumber ads of one type; the listener gets them all, or an error code. */
    public abstract static class Ads {
        private final MidaRexAdGroupListener listener;
        private final String type;
        private int adNumber = 1;

        private Ads(MidaRexAdGroupListener listener, String type) {
            this.listener = listener;
            this.type = type;
        }

        public Ads setAdNumber(int adNumber) {
            this.adNumber = adNumber;
            return this;
        }

        public void get() {
            if (started.application == null) {
                listener.onFailedToReceiveAds(ERROR_NOT_STARTED);
                return;
            }
            if (adNumber < 1) {
                listener.onFailedToReceiveAds(ERROR_BAD_AD_NUMBER);
                return;
            }
            List<MidaRexAd> ads = new ArrayList<MidaRexAd>();
            for (int i = 1; i <= adNumber; i++) {
                String name = type + "-" + i;
                ads.add(new MidaRexAd(started.appId + "-" + name, i, "ad." + type + "." + i, name, i, started.testMode ? "test" : ""));
            }
            listener.onReceiveAds(new MidaRexAdGroup(ads));
        }
    }

    public static class AdsBanner extends Ads {
        public AdsBanner(MidaRexAdGroupListener listener) {
            super(listener, "banner");
        }
    }

    public static class AdsLargeBanner extends Ads {
        public AdsLargeBanner(MidaRexAdGroupListener listener) {
            super(listener, "large_banner");
        }
    }

    public static class AdsLandscapeBanner extends Ads {
        public AdsLandscapeBanner(MidaRexAdGroupListener listener) {
            super(listener, "landscape_banner");
        }
    }

    public static class AdsRectangle extends Ads {
        public AdsRectangle(MidaRexAdGroupListener listener) {
            super(listener, "rectangle");
        }
    }

    public static class AdsIcon extends Ads {
        public AdsIcon(MidaRexAdGroupListener listener) {
            super(listener, "icon");
        }
    }

    /** A full-screen ad: shown only on an activity of the application the SDK was started for. */
    private static final class Screen {
        private final Activity activity;
        private MidaRexListener listener;
        private boolean noWait;

        Screen(Activity activity) {
            this.activity = activity;
        }

        boolean show() {
            if (activity == null || activity.getApplication() != started.application) {
                Log.w(TAG, "full screen not possible: SDK not started");
                if (listener != null) {
                    listener.onShowNotPossible(activity, ERROR_NOT_STARTED);
                }
                return false;
            }
            if (listener != null) {
                if (!noWait) {
                    listener.onStartWaiting(activity);
                }
                listener.onShow(activity);
            }
            return true;
        }

        void dismiss() {
            if (listener != null) {
                listener.onDismiss(activity, DISMISSED_BY_APP);
            }
        }
    }

    /** The one overlay a class shows at a time, added to the activity's content; refresh makes it again. */
    private static final class Overlay {
        private Function<Activity, View> maker;
        private View view;

        void show(Activity activity, Function<Activity, View> maker, int width, int height, int position) {
            dismiss();
            this.maker = maker;
            add(activity, new FrameLayout.LayoutParams(width, height, position), View.VISIBLE);
        }

        void move(int position) {
            if (view != null) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                params.gravity = position;
                view.setLayoutParams(params);
            }
        }

        void setVisible(boolean visible) {
            if (view != null) {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        void refresh(Activity activity) {
            if (view != null) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                int visibility = view.getVisibility();
                dismiss();
                add(activity, params, visibility);
            }
        }

        void dismiss() {
            if (view != null && view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            view = null;
        }

        private void add(Activity activity, ViewGroup.LayoutParams params, int visibility) {
            if (activity == null) {
                Log.w(TAG, "no activity to show the overlay on");
                return;
            }
            view = maker.apply(activity);
            view.setVisibility(visibility);
            activity.addContentView(view, params);
        }
    }

    private static TextView placeholder(Activity activity, String word, int colour) {
        TextView view = new TextView(activity);
        view.setText(word);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(colour);
        return view;
    }

    private static int dp(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
