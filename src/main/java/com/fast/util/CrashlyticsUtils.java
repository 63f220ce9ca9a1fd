/*
 * Reports errors to Firebase Crashlytics and tracks login steps as "app_step" events with the
 * ThinkingAnalytics SDK. The Crashlytics instance is fetched lazily by the first recordException
 * call and kept in a static field shared by both overloads. shushuStepInfo forwards to
 * shushuTrack, which builds the event from a step code, an optional extra message and values read
 * from FastMixSDK. It then sends the event through the analytics instance created with the
 * activity last passed to getInstance(Activity).
 */
package com.fast.util;

import android.app.Activity;
import android.util.Log;

import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import com.fast.mixsdk.FastMixSDK;
import com.fast.mixsdk.utils.Logger;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

public class CrashlyticsUtils {
  /**
   * Cached by whichever recordException overload runs first and reused afterwards.
   */
  private static FirebaseCrashlytics crashlytics;
  /**
   * Set only by getInstance(Activity); shushuTrack passes it as the context when getting the
   * analytics instance.
   */
  private static Activity mActivity;

  private CrashlyticsUtils() {
  }

  /**
   * Holder idiom: the JVM creates INSTANCE only when getInstance first reads it.
   */
  private static class SingletonInstance {
    private static final CrashlyticsUtils INSTANCE = new CrashlyticsUtils();
  }

  public static CrashlyticsUtils getInstance() {
    return SingletonInstance.INSTANCE;
  }


  /**
   * Stores the activity in a static field, so each call replaces the one shushuTrack uses; it
   * returns the same singleton as getInstance().
   */
  public static CrashlyticsUtils getInstance(Activity activity) {
    mActivity = activity;
    return SingletonInstance.INSTANCE;
  }

  /**
   * 异常抓取 crash抓取
   */
  public static void recordException(Exception e) {
    if (crashlytics == null) {
      crashlytics = FirebaseCrashlytics.getInstance();
    }
    if (crashlytics != null) {
      Log.e("CrashlyticsUtils", "recordException-->" + e.getMessage());
      crashlytics.recordException(e);
    }
  }


  /**
   * 异常抓取 业务错误返回信息抓取
   */
  public static void recordException(Task task) {
    if (crashlytics == null) {
      crashlytics = FirebaseCrashlytics.getInstance();
    }
    if (crashlytics != null) {
      // Any exception thrown while recording the task's exception is caught and printed, so the
      // caller never sees it.
      try {
        crashlytics.recordException(task.getException());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * 输出下步骤的信息
   *
   * @param data 步骤码
   */
  public static void shushuStepInfo(String data) {
    shushuTrack(data, "");
  }

  /**
   * Same as the one-argument form, but errorMsg is attached under extend_data.data.
   */
  public static void shushuStepInfo(String data, String errorMsg) {
    shushuTrack(data, errorMsg);
  }

  /**
   * 上传步骤信息到数数
   *
   * @param data     步骤码
   * @param errorMsg 附加信息，为空时不上传
   */
  public static void shushuTrack(String data, String errorMsg) {
    // Unknown step codes keep an empty description and the event is still sent; e.g. "-100002"
    // gives des "google登录". A null data throws here, outside the try below.
    String des = "";
    if (data.equals("-100001")) {
      des = "email登录";
    } else if (data.equals("-100002")) {
      des = "google登录";
    } else if (data.equals("-100003")) {
      des = "apple登录";
    } else if (data.equals("-100005")) {
      des = "邮箱登录失败";
    } else if (data.equals("-100006")) {
      des = "google登录失败";
    } else if (data.equals("-100007")) {
      des = "apple登录失败";
    } else if (data.equals("-100009")) {
      des = "邮箱登录成功";
    } else if (data.equals("-100010")) {
      des = "谷歌登录成功";
    } else if (data.equals("-100011")) {
      des = "苹果登录成功";
    }
    JSONObject param = new JSONObject();
    JSONObject extendData = new JSONObject();
    try {
      extendData.put("des", des);
      // A null errorMsg throws at this comparison; the catch below logs it and no event is sent.
      if (!errorMsg.equals("")) {
        extendData.put("data", errorMsg);
      }
      param.put("step", data);
      param.put("phone_device", FastMixSDK.getInstance().getChannelCache("phone_device"));
      param.put("client_time", System.currentTimeMillis());
      param.put("game_name", FastMixSDK.getInstance().getGameName());
      param.put("platformId", FastMixSDK.getInstance().getChannelID());
      // platformId and channel_id both carry the channel ID.
      param.put("channel_id", FastMixSDK.getInstance().getChannelID());
      param.put("versionName", FastMixSDK.getInstance().getSDKParams().getString("FAST_SDK_VERSION_NAME"));
      param.put("osType", "Android");
      param.put("extend_data", extendData);
      String appId = FastMixSDK.getInstance().getSDKParams().getString("Shushu_AppId");
      Logger.d("CrashlyticsUtils","appId-->"+appId);
      Logger.d("CrashlyticsUtils","param-->"+param.toString());
      ThinkingAnalyticsSDK instance = ThinkingAnalyticsSDK.sharedInstance(mActivity, appId);
      instance.track("app_step", param);
    } catch (Exception e) {
      Logger.d("CrashlyticsUtils", e.getMessage());
      e.printStackTrace();
    }
  }

}
