package com.fast.mixsdk.adapter;

import android.content.Intent;

/**
 * Activity events that FastMixSDK hands on; each one is empty until overridden.
 */
public class FastActivityCallbackAdapter {
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onDestroy() {
    }
}
