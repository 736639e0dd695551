package com.solvefen.example;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solvefen.lib.propeller.PropellerSDK;

/**
 * The game's receiver of the SDK's local notifications, declared in the game's manifest for the
 * action com.solvefen.lib.propeller.LOCAL_NOTIFICATION.
 */
public class GameNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // GameActivity is passed as the activity the notification leads back to.
        PropellerSDK.handleLocalNotification(context, intent, new Intent(context, GameActivity.class));
    }
}
