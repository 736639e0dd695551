/*
 * Holds one immutable outcome: a state, a data Bundle and a message. It flattens that outcome into
 * a Parcel so it can pass between components. writeToParcel and CREATOR must keep the same field
 * order: the state name, then the bundle, then the message.
 */
package com.solvefen.lib.propeller;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The outcome PropellerSDKActivity hands back to PropellerSDK.
 */
final class PropellerSDKResult implements Parcelable {

    enum State {
        SUCCESS,
        FAILED
    }

    private final State mState;
    private final Bundle mData;
    private final String mMessage;

    PropellerSDKResult(State state, Bundle data, String message) {
        mState = state;
        mData = data;
        mMessage = message;
    }

    State getState() {
        return mState;
    }

    /**
     * The data holds the action, under the SDK_ACTION key, and its parameters.
     */
    Bundle getData() {
        return mData;
    }

    String getMessage() {
        return mMessage;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // A null state is written as a null string and any other state as its enum name, so
        // CREATOR can map it back with valueOf.
        parcel.writeString(mState == null ? null : mState.name());
        parcel.writeBundle(mData);
        parcel.writeString(mMessage);
    }

    public static final Parcelable.Creator<PropellerSDKResult> CREATOR = new Parcelable.Creator<PropellerSDKResult>() {
        public PropellerSDKResult createFromParcel(Parcel parcel) {
            String state = parcel.readString();
            // Java evaluates the arguments left to right, which matches the write order. The
            // class's loader is given so the Bundle can rebuild its values.
            return new PropellerSDKResult(state == null ? null : State.valueOf(state), parcel.readBundle(PropellerSDKResult.class.getClassLoader()), parcel.readString());
        }

        public PropellerSDKResult[] newArray(int size) {
            return new PropellerSDKResult[size];
        }
    };
}
