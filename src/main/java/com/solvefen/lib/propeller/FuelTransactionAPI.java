/*
 * Keeps one process-wide Socket.IO connection to a transaction server for virtual goods and turns
 * the server's events into Bundles passed to a listener. init must run before instance() returns
 * anything but null. The usual sequence is: sendMessageToVGServer with CONNECT opens the socket,
 * QUERY asks for goods, the "goods" event stores a transaction ID, PROCESS sends a consume for
 * that ID, and a matching "consume" event clears it. The socketio field is the connection state:
 * it is set on CONNECT and cleared on disconnect or error. Each Bundle sent to the listener holds
 * a VGServerResponse ordinal under "type", plus "success" and "result".
 */
package com.solvefen.lib.propeller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class FuelTransactionAPI implements IOCallback {

	/**
	 * Built once by init and shared by all callers for the life of the process.
	 */
	private static FuelTransactionAPI sInstance = null;
	/**
	 * The listener receives these as ordinals in the "type" key, so reordering the constants
	 * changes the values it sees.
	 */
	public enum VGServerResponse {
		VGSR_CONNECTED,
		VGSR_PROCESSED,
		VGSR_QUERYRESULT,
		VGSR_CLOSED
	}
	public enum VGServerMessage {
		VGSM_CONNECT,
		VGSM_PROCESS,
		VGSM_QUERY,
		VGSM_DISCONNECT
	}
	private SocketIO socketio;
	/**
	 * Set by the "goods" event, sent with PROCESS, and cleared once a "consume" reply with the
	 * same ID arrives.
	 */
	private String mVGTransactionID;
	//we need to cache the activity context in case we get a connectionError without it being passed back in
	private Context mContext;
	
	//our delegate
	private FuelTransactionAPIListener mVGDelegate;

	private String mGameID, mGameSecret;

	public static void init(Context context,
			FuelTransactionAPIListener delegate, String gameID, String gameSecret) {
		// Only the first call builds the instance, so a later call with a different delegate or
		// game ID has no effect.
		if (sInstance == null) {
			sInstance = new FuelTransactionAPI(context, delegate, gameID, gameSecret);
		}
	}

	public static FuelTransactionAPI instance() {
		return sInstance;
	}

	private FuelTransactionAPI(Context context, FuelTransactionAPIListener delegate,
			String gameID, String gameSecret) {
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "FuelTransactionAPI init");
		mVGDelegate = delegate;
		mVGTransactionID = null;
		mGameID = gameID;
		mGameSecret = gameSecret;
		socketio = null;
		mContext = context;
	}

	/**
	 * Values are joined without encoding; for example, user "u1", token "t" and game "g" give
	 * "authuser=u1&authtoken=t&authgame=g".
	 */
	private String addAuthentication(String userID, String userToken) {
		return "authuser=" + userID + "&authtoken=" + userToken +
						"&authgame=" + mGameID;
	}
	
	/**
	 * True only for a non-null Bundle whose type is present and not "harvest", and whose ID and
	 * token are both non-empty.
	 */
	private boolean hasValidUser(Bundle aUserDetails) {
		boolean lHasValidUser = false;
		if (aUserDetails != null) {
			String lType = aUserDetails.getString(PropellerSDKUserDetail.TYPE.value());
			if (lType != null && !lType.equals("harvest")) {
				String lID = aUserDetails.getString(PropellerSDKUserDetail.ID.value());
				String lToken = aUserDetails.getString(PropellerSDKUserDetail.TOKEN.value());
				if ((!TextUtils.isEmpty(lID)) && (!TextUtils.isEmpty(lToken))) {
					lHasValidUser = true;
				}
			}
		}
		return lHasValidUser;
	}

	/**
	 * The socket is assigned as soon as CONNECT runs, so this can be true before onConnect has
	 * fired.
	 */
	public boolean vgServerActive() {
		return socketio != null;
	}

	public String vgServerTransactionID() {
		return mVGTransactionID;
	}

	/**
	 * A true result only means the message was handed to the socket; the server's answer arrives
	 * later through the IOCallback methods.
	 */
	public boolean sendMessageToVGServer(Activity aActivity, VGServerMessage aMessage) {
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "sendMessageToVGServer");
		if (aActivity == null) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "No Activity");
			return false;
		} else {
			// Cached because onError gets no activity but still needs a context for analytics and
			// the URL lookup.
			mContext = aActivity;
		}
		
		Bundle lUserDetails = PropellerSDKStorage.loadUserDetails(aActivity);
		if (! hasValidUser(lUserDetails)) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "No User");
			return false;
		}
		
		// Only CONNECT may run without a socket, which lets the other cases dereference socketio
		// directly.
		if ((socketio == null) && (aMessage != VGServerMessage.VGSM_CONNECT)) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "No SocketIO");
			return false;
		}
		
		switch (aMessage) {
			case VGSM_CONNECT: {
				// A repeated CONNECT reuses the existing socket instead of creating a second one.
				if (socketio == null) {
					socketio = new SocketIO();
				}
				String lUserID = lUserDetails.getString(PropellerSDKUserDetail.ID.value());
				String lUserToken = lUserDetails.getString(PropellerSDKUserDetail.TOKEN.value());
				String lQuery = addAuthentication(lUserID, lUserToken);
				
				URL lURL = null;
				try { 
					lURL = new URL((String) PropellerSDKDynamicData.TRANSACTION_API_URL.value(aActivity));
					socketio.setQueryString(lQuery);
					socketio.connect(lURL, this);
				} catch (MalformedURLException aException) {
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, aException, "Connection URL error");
				}
			} break;
			case VGSM_QUERY: {
				// ask the server what virtual good the user might have bought
				try {
					JSONObject lQuery = new JSONObject();
					lQuery.putOpt("currency", "goods");
					socketio.emit("query", lQuery);
				} catch (JSONException aException) {
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, aException, "Query JSON construction error");
				}
			} break;
			case VGSM_PROCESS: {
				// send a VG process confirmation for the current transaction
				try {
					JSONObject lProcess = new JSONObject();
					lProcess.putOpt("currency", "goods");
					// With no stored transaction ID, putOpt skips the null value, so the message
					// carries only "currency".
					lProcess.putOpt("transactionId", mVGTransactionID);
					socketio.emit("consume", lProcess);
				} catch (JSONException aException) {
					PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, aException, "Consume JSON construction error");
				}
			} break;
			case VGSM_DISCONNECT: {
				// end the connection to the server
				JSONObject lEnd = new JSONObject();
				// The socket is not cleared here; that happens in onDisconnect when the connection
				// actually closes.
				socketio.emit("end", lEnd);	
			} break;
			default:
				return false;
		}
		return true;
	}
	
	@Override
	public void onDisconnect() {
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Connection terminated.");
		socketio.disconnect();
		Bundle lResponse = new Bundle();
		lResponse.putInt("type",  VGServerResponse.VGSR_CLOSED.ordinal());
		lResponse.putBoolean("success", true);
		lResponse.putBoolean("result", true);
		mVGDelegate.fuelTransactionAPICallback(true, lResponse);
		// Cleared after the callback so vgServerActive turns false and the next CONNECT builds a
		// fresh socket.
		socketio = null;
	}

	@Override
	public void onConnect() {
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Connection established");
		Bundle lResponse = new Bundle();
		lResponse.putInt("type",  VGServerResponse.VGSR_CONNECTED.ordinal());
		lResponse.putBoolean("success", true);
		lResponse.putBoolean("result", true);
		mVGDelegate.fuelTransactionAPICallback(true, lResponse);	
	}

	/**
	 * Plain string and JSON messages are only logged; the work is done by named events in on().
	 */
	@Override
	public void onMessage(String aData, IOAcknowledge aAck) {
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Server said: " + aData);
	}

	@Override
	public void onMessage(JSONObject aJSON, IOAcknowledge aAck) {
		try {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Server said:" + aJSON.toString(2));
		} catch (JSONException aException) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, aException, "Parsing server JSON message error");
		}
	}

	@Override
	public void on(String aEvent, IOAcknowledge aAck, Object... aArguments) {
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.DEBUG, "Server triggered event '" + aEvent + "'");
		try {
			// The first argument must be a JSONObject holding "success" and a "result" with
			// "goods" and "transactionId". A missing key throws JSONException, which is logged
			// below, and the listener gets no callback.
			if (aEvent.equals("goods")) {
				JSONObject lJSON = (JSONObject)aArguments[0];
				JSONObject lResult = lJSON.getJSONObject("result");
				String lVGsAsJSON = lResult.getJSONArray("goods").toString();
				// Overwrites any earlier ID that was never consumed.
				mVGTransactionID = lResult.getString("transactionId");
				Bundle lResponse = new Bundle();
				lResponse.putInt("type",  VGServerResponse.VGSR_QUERYRESULT.ordinal());
				lResponse.putBoolean("success", lJSON.getBoolean("success"));
				lResponse.putString("result", lVGsAsJSON);
				mVGDelegate.fuelTransactionAPICallback(true, lResponse);	
			} else if (aEvent.equals("consume")) {
				JSONObject lJSON = (JSONObject)aArguments[0];
				JSONObject lResult = lJSON.getJSONObject("result");
				String lTransactionID = lResult.getString("transactionId");
				// A consume reply for any other ID is dropped with no callback.
				if (lTransactionID.equals(mVGTransactionID)) {
					Bundle lResponse = new Bundle();
					lResponse.putInt("type",  VGServerResponse.VGSR_PROCESSED.ordinal());
					lResponse.putBoolean("success", lJSON.getBoolean("success"));
					lResponse.putBoolean("result", true);
					mVGDelegate.fuelTransactionAPICallback(true, lResponse);
					// Cleared after the callback, so a repeated reply for the same ID produces no
					// second callback.
					mVGTransactionID = null;
				}			
			}
		} catch (JSONException aException) {
			PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, aException, "Parsing server JSON on<Event> error");
		}
	}

	@Override
	public void onError(SocketIOException aException) {
		PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.ERROR, aException, "Undefined socket state error");

		// Error analytics are sent only when the analytics singleton exists.
		PropellerSDKAnalytics lAnalytics = PropellerSDKAnalytics.instance();
		if (lAnalytics != null) {
			Map<String, Object> lErrorData = new HashMap<String, Object>();
			lErrorData.put(PropellerSDKAnalytics.ErrorDataField.DATA.value(), aException.getMessage());
			lErrorData.put(PropellerSDKAnalytics.ErrorDataField.URL.value(), PropellerSDKDynamicData.TRANSACTION_API_URL.value(mContext));
			lAnalytics.sendErrorAnalytics(mContext, PropellerSDKAnalytics.Event.TRANSACTION_SERVER_CONNECTION, "Error connecting to the transaction server", lErrorData);
		}
		
		// A false flag with a null Bundle is the only failure signal the listener receives.
		mVGDelegate.fuelTransactionAPICallback(false, null);
		// Dropped without calling disconnect, so the next CONNECT creates a new SocketIO.
		socketio = null;
	}
}
