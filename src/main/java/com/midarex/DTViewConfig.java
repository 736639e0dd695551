/*
 * Keeps the ad settings for Unity calls, starting from fixed defaults and merging JSON text from
 * Unity through setFromJSONString. A merge reads into a copy and copies it back only when every
 * key has parsed, so a failing key leaves all values as they were. Position names become
 * android.view.Gravity flag combinations through decodePositionFromString, with bottom as the
 * fallback for an unknown or null name. copyFrom is the one place that lists every field, used by
 * both the copy constructor and the merge.
 */
package com.midarex;

import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad settings Unity passes as a JSON object, laid over defaults. Positions come as names and are
 * kept as the android.view.Gravity values the ad SDK takes; orientations are ints.
 */
public class DTViewConfig {

    private static final String LOG_TAG = UnityWrapper.LOG_TAG;

    /**
     * JSON keys Unity must use; org.json keys are case sensitive, so "AdNumber" is ignored.
     */
    private static final String KEY_AD_NUMBER = "adNumber";
    private static final String KEY_BANNER_FIT_SCREEN_WIDTH = "bannerFitScreenWidth";
    private static final String KEY_BANNER_POSITION = "bannerPosition";
    private static final String KEY_ICON_NUMBER = "iconNumber";
    private static final String KEY_ICON_ORIENTATION = "iconOrientation";
    private static final String KEY_ICON_POSITION = "iconPosition";
    private static final String KEY_ICON_SIZE = "iconSize";
    private static final String KEY_FULL_SCREEN_ORIENTATION = "fullScreenOrientation";

    /**
     * Gravity flags are OR-ed: top edge, centered across; bottom is the same on the bottom edge.
     */
    private static final int POSITION_TOP = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    private static final int POSITION_BOTTOM = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

    /**
     * Defaults used until a JSON key overrides them: one ad, an unfitted bottom banner, four
     * horizontal 48-size icons at the top, and no forced full-screen orientation.
     */
    private int adNumber = 1;
    private boolean bannerFitScreenWidth = false;
    private int bannerPosition = POSITION_BOTTOM;
    private int iconNumber = 4;
    private int iconOrientation = LinearLayout.HORIZONTAL;
    private int iconPosition = POSITION_TOP;
    private int iconSize = 48;
    private int fullScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    public DTViewConfig() {
    }

    public DTViewConfig(DTViewConfig other) {
        copyFrom(other);
    }

    /**
     * Lays Unity's arguments for sizeId over the current values: keys present override, missing keys
     * keep their value. Empty text, bad JSON or a bad value change nothing and are logged.
     */
    public void setFromJSONString(int sizeId, String json) {
        // Null, empty and whitespace-only text all log and return with no change.
        if (json == null || json.trim().isEmpty()) {
            Log.d(LOG_TAG, "DTViewConfig: no arguments for size " + sizeId);
            return;
        }
        try {
            JSONObject args = new JSONObject(json);
            // Values are read into a copy, so a JSONException on a later key leaves this object
            // unchanged: {"adNumber":3,"iconSize":"big"} sets adNumber on the copy, throws on
            // iconSize, and nothing is copied back.
            DTViewConfig read = new DTViewConfig(this);
            if (args.has(KEY_AD_NUMBER)) {
                read.adNumber = args.getInt(KEY_AD_NUMBER);
            }
            if (args.has(KEY_BANNER_FIT_SCREEN_WIDTH)) {
                read.bannerFitScreenWidth = args.getBoolean(KEY_BANNER_FIT_SCREEN_WIDTH);
            }
            if (args.has(KEY_BANNER_POSITION)) {
                // Position names never throw: {"bannerPosition":"Top"} gives top, and "sideways"
                // logs a warning and gives bottom.
                read.bannerPosition = decodePositionFromString(args.getString(KEY_BANNER_POSITION));
            }
            if (args.has(KEY_ICON_NUMBER)) {
                read.iconNumber = args.getInt(KEY_ICON_NUMBER);
            }
            if (args.has(KEY_ICON_ORIENTATION)) {
                read.iconOrientation = args.getInt(KEY_ICON_ORIENTATION);
            }
            if (args.has(KEY_ICON_POSITION)) {
                read.iconPosition = decodePositionFromString(args.getString(KEY_ICON_POSITION));
            }
            if (args.has(KEY_ICON_SIZE)) {
                read.iconSize = args.getInt(KEY_ICON_SIZE);
            }
            if (args.has(KEY_FULL_SCREEN_ORIENTATION)) {
                read.fullScreenOrientation = args.getInt(KEY_FULL_SCREEN_ORIENTATION);
            }
            // Reached only after every present key has parsed; keys left out keep their current
            // values, so {"adNumber":3} changes only adNumber.
            copyFrom(read);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "DTViewConfig: bad arguments for size " + sizeId + ": " + json, e);
        }
    }

    /**
     * "top", "bottom", "left", "right", "center", "top_left", "top_right", "bottom_left" and
     * "bottom_right", in any case; any other name gives bottom.
     */
    public static int decodePositionFromString(String sPosition) {
        // Trimmed and lower-cased with Locale.ROOT, so " TOP_Right " matches top_right whatever
        // the device locale; null becomes empty and falls to the default.
        String name = (sPosition == null) ? "" : sPosition.trim().toLowerCase(Locale.ROOT);
        switch (name) {
            case "top":
                return POSITION_TOP;
            case "bottom":
                return POSITION_BOTTOM;
            case "left":
                // Side positions center vertically, as top and bottom center horizontally.
                return Gravity.LEFT | Gravity.CENTER_VERTICAL;
            case "right":
                return Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            case "center":
                return Gravity.CENTER;
            case "top_left":
                return Gravity.TOP | Gravity.LEFT;
            case "top_right":
                return Gravity.TOP | Gravity.RIGHT;
            case "bottom_left":
                return Gravity.BOTTOM | Gravity.LEFT;
            case "bottom_right":
                return Gravity.BOTTOM | Gravity.RIGHT;
            default:
                Log.w(LOG_TAG, "DTViewConfig: unknown position " + sPosition + ", using bottom");
                return POSITION_BOTTOM;
        }
    }

    public int getAdNumber() {
        return adNumber;
    }

    public boolean isBannerFitScreenWidth() {
        return bannerFitScreenWidth;
    }

    public int getBannerPosition() {
        return bannerPosition;
    }

    public int getIconNumber() {
        return iconNumber;
    }

    public int getIconOrientation() {
        return iconOrientation;
    }

    public int getIconPosition() {
        return iconPosition;
    }

    public int getIconSize() {
        return iconSize;
    }

    public int getFullScreenOrientation() {
        return fullScreenOrientation;
    }

    /**
     * Every field is copied here, so a field added to the class but not to this method is lost on
     * each merge and each copy.
     */
    private void copyFrom(DTViewConfig other) {
        adNumber = other.adNumber;
        bannerFitScreenWidth = other.bannerFitScreenWidth;
        bannerPosition = other.bannerPosition;
        iconNumber = other.iconNumber;
        iconOrientation = other.iconOrientation;
        iconPosition = other.iconPosition;
        iconSize = other.iconSize;
        fullScreenOrientation = other.fullScreenOrientation;
    }
}
