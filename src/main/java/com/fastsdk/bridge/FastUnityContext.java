/*
 * Each lifecycle hook runs the Android super method and then passes the same arguments to the
 * FastMixSDK singleton. onDestroy is the exception: it tells the SDK first.
 */
package com.fastsdk.bridge;

import android.content.Intent;
import android.os.Bundle;

import com.fast.mixsdk.FastMixSDK;
import com.fast.util.CrashlyticsUtils;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: starts the SDK with itself and hands it the activity's events.
 */
public class FastUnityContext extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate has already run, so the SDK receives an activity that has been created.
        FastMixSDK.getInstance().init(this);
        // Called for its side effect; the returned instance is not kept.
        CrashlyticsUtils.getInstance(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FastMixSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        FastMixSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        // The SDK is told before super.onDestroy, while the activity is still intact.
        FastMixSDK.getInstance().onDestroy();
        super.onDestroy();
    }
}
