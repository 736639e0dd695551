/*
 * Maps action names carried as strings to enum constants and back. Each constant holds its own
 * string, and a static map built once from all constants lets findByValue turn a received string
 * into its constant.
 */
package com.solvefen.lib.propeller;

import java.util.HashMap;
import java.util.Map;

enum PropellerSDKAction
{
	LAUNCH("launch"),
	RESULT("result"),
	RELOAD("reload"),
	LOGOUT("logout"),
	DISMISS("dismiss"),
	RESPOND("respond"),
	FAILED("failed"),
	SET_USER_DETAIL("setuserdetail"),
	PLAY_SOUND("playsound"),
	LOADED("loaded"),
	READY("ready"),
	WHITELIST("whitelist"),
	WEBSITE("website"),
	EMAIL("email"),
	LOG("log"),
	INTERRUPTABLE("interruptable"),
	/**
	 * Both spellings are kept as separate constants with their own strings, so findByValue
	 * recognizes either text.
	 */
	INTERRUPTIBLE("interruptible"),
	CREDENTIALS("getCredentials"),
	SOCIAL_LOGIN("sociallogin"),
	SOCIAL_INVITE("socialinvite"),
	SOCIAL_SHARE("socialshare"),
	MEMORY_DUMP("memoryDump"),
	CHALLENGE_COUNT("challengecount"),
	RESULT_POST("resultpost"),
	SPLASH("splash"),
	LOAD_UPDATE("loadedamount"),
	CONFIGURATION("configuration");

    private String mValue;
    private static Map<String, PropellerSDKAction> mValueEnumMap = new HashMap<String, PropellerSDKAction>();

    /**
     * The map is filled here rather than in the constructor, because an enum's static fields are
     * not yet initialized while its constants are being constructed.
     */
    static
    {
        for (PropellerSDKAction action : values())
        {
            // No two constants share a string, so no entry overwrites another.
            mValueEnumMap.put(action.value(), action);
        }
    }

    PropellerSDKAction(String value)
    {
        mValue = value;
    }

    public String value()
    {
        return mValue;
    }

    /**
     * The lookup is exact and case-sensitive; it returns null for any string not listed, including
     * null.
     */
    public static PropellerSDKAction findByValue(String value)
    {
        return mValueEnumMap.get(value);
    }
}
