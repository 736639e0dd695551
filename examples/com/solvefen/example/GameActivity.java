package com.solvefen.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solvefen.lib.propeller.PropellerSDK;

/**
 * The game's activity: it hands its events on to the SDK, as the SDK asks of a game.
 */
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each event reaches the SDK after super, so the activity is already in its new state.
        PropellerSDK.onCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PropellerSDK.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PropellerSDK.onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The SDK screen's result comes back here, and passing it on is how the SDK learns the
        // outcome of a launch.
        PropellerSDK.onActivityResult(this, requestCode, resultCode, data);
    }
}
