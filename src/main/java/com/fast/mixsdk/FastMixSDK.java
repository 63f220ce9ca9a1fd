/*
 * Central singleton of the SDK. init stores the game's Activity and loads settings from a
 * properties asset. onResult sends JSON results to Unity with UnitySendMessage, and the activity's
 * events are passed on to the FastActivityCallbackAdapter listeners that were registered.
 * getChannelCache reads through the stored activity, so init must run before it. The activity is
 * expected to forward onActivityResult, onRequestPermissionsResult and onDestroy here so that each
 * adapter sees them.
 */
package com.fast.mixsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fast.mixsdk.adapter.FastActivityCallbackAdapter;
import com.fast.mixsdk.utils.FastUtils;
import com.fast.mixsdk.utils.Logger;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's core: holds the game's activity and the SDK's settings, sends results to Unity and
 * hands the activity's events on to every callback given to setActivityCallback.
 */
public class FastMixSDK {
    /**
     * Unity GameObject that onResult addresses; CALLBACK_NOR_RESULT names the method called on it.
     */
    public static final String CALLBACK_GAMEOBJECT_NAME = "(fastsdk_callback)";
    public static final String CALLBACK_NOR_RESULT = "OnAndroidResult";
    private static final String FILE_NAME_CONFIG = "fast_sdk_config.properties";
    private static final String CHANNEL_CACHE = "fast_channel_cache";

    private static FastMixSDK instance;
    private Activity context;
    /**
     * Starts with empty properties, so getString returns null before init rather than failing.
     */
    private SDKParams sdkParams = new SDKParams(new Properties());
    /**
     * A copy-on-write list lets the adapters be walked while one of them registers another,
     * without a ConcurrentModificationException.
     */
    private final List<FastActivityCallbackAdapter> activityCallbacks = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static FastMixSDK getInstance() {
        if (instance == null) {
            instance = new FastMixSDK();
        }
        return instance;
    }

    public void init(Activity activity) {
        context = activity;
        Properties properties = new Properties();
        String config = FastUtils.getAssetConfigs(activity, FILE_NAME_CONFIG);
        // A missing asset leaves the properties empty, so every setting then reads as null.
        if (config == null) {
            Logger.e("fail to load " + FILE_NAME_CONFIG);
        } else {
            try {
                properties.load(new StringReader(config));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Replaced even after a load failure, so a second init discards the settings of the first.
        sdkParams = new SDKParams(properties);
    }

    public Activity getContext() {
        return context;
    }

    public SDKParams getSDKParams() {
        return sdkParams;
    }

    public String getChannelID() {
        return sdkParams.getString("FAST_CHANNEL_ID");
    }

    public String getGameName() {
        return sdkParams.getString("FAST_GAME_NAME");
    }

    /**
     * A value that the channel saved on this device, or "" when there is none.
     */
    public String getChannelCache(String key) {
        // Uses the activity stored by init; before init, context is null and this throws a
        // NullPointerException.
        return context.getSharedPreferences(CHANNEL_CACHE, Context.MODE_PRIVATE).getString(key, "");
    }

    /**
     * Sends {"code":code,"msg":msg} to the game.
     */
    public void onResult(int code, String msg) {
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            result.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // For code 0 and msg "ok", the game receives {"code":0,"msg":"ok"}.
        UnityPlayer.UnitySendMessage(CALLBACK_GAMEOBJECT_NAME, CALLBACK_NOR_RESULT, result.toString());
    }

    public void setActivityCallback(FastActivityCallbackAdapter callback) {
        // Adding the same adapter twice makes it receive every event twice.
        activityCallbacks.add(callback);
    }

    public void runOnMainThread(Runnable runnable) {
        // Posts to the main looper even when called on it, so the runnable always runs later and
        // never inline.
        mainHandler.post(runnable);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each event goes to every adapter in the order they were added.
        for (FastActivityCallbackAdapter callback : activityCallbacks) {
            callback.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (FastActivityCallbackAdapter callback : activityCallbacks) {
            callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onDestroy() {
        for (FastActivityCallbackAdapter callback : activityCallbacks) {
            callback.onDestroy();
        }
    }
}
