/*
 * Offers the same Bugly actions as TaptapExtImpl, plus two more. getExtInfo sends the device model
 * back to the SDK. postException reports an error that the caller describes as type, message and
 * stack text rather than as a thrown Throwable. Callers reach these through getInstance and a
 * method taking one JSONObject. The JSON overload of postException unpacks four string fields and
 * delegates to the String overload, which builds the extra-data map.
 */
package com.fast.ext.channel;

import android.os.Build;
import android.util.Log;

import com.fast.ext.IChannelExt;
import com.fast.ext.Utils;
import com.fast.mixsdk.FastMixSDK;
import com.fast.mixsdk.utils.Logger;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.bugly.library.Bugly;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class YikuExtImpl implements IChannelExt {
    private static final String TAG = "GoogleExt";
    private static YikuExtImpl instance = null;
    private String currMethodName = "";

    public static YikuExtImpl getInstance() {
        if (instance == null) {
            instance = new YikuExtImpl();
        }
        return instance;
    }

    // 获取扩展信息
    public void getExtInfo(JSONObject param) {
        Log.d(TAG, "invoke getExtInfo");
        // param is never read. The model is wrapped by Utils.assembleMsg, so data holds
        // {"device_model": ...} as JSON text, and the result is pushed to FastMixSDK.onResult
        // under code 151.
        HashMap<String, Object> map = new HashMap<>();
        map.put("device_model", Build.MODEL);
        String msg = Utils.assembleMsg("getExtInfo", map);
        FastMixSDK.getInstance().onResult(151, msg);
    }

    public void postException(JSONObject param) {
        Log.d(TAG, "invoke bugly_postException");
        if (param == null || param.toString().isEmpty()) {
            Log.e(TAG, "The params is null");
            return;
        }
        // Missing keys become empty strings through optString, which the String overload then
        // treats as having no extra data.
        String errorType = param.optString("errorType");
        String errorMsg = param.optString("errorMsg");
        String stack = param.optString("stack");
        String extraJson = param.optString("extraJson");
        postException(errorType, errorMsg, stack, extraJson);
    }

    // Reports an exception to Bugly, with extraJson's entries as extra data
    public void postException(String errorType, String errorMsg, String stack, String extraJson) {
        Logger.d(TAG, "invoke postException");
        Logger.d(TAG, "postException data errorType: " + errorType + ", errorMsg: " + errorMsg + ", stack：" + stack + ", extraJson：" + extraJson);

        JSONObject extraObject = new JSONObject();
        Map<String, String> extraData = new HashMap<>();
        // Blank or whitespace-only extraJson skips parsing, and the report goes out with an empty
        // map.
        if (!extraJson.trim().isEmpty()) {
            try {
                // Each top-level value is copied into extraData as a string. If parsing fails, entries
                // copied before the failure are kept and the report is still sent.
                extraObject = new JSONObject(extraJson);
                Iterator<String> it = extraObject.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    // getString converts non-string values to text; for example {"lv":3,"map":"a"}
                    // yields lv -> "3" and map -> "a".
                    String value = extraObject.getString(key);
                    extraData.put(key, value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // extraObject serves only for parsing; extraData is what reaches Bugly, empty when nothing
        // was parsed.
        Bugly.postException(4, errorType, errorMsg, stack, extraData);
    }

    // You can change the user id here
    public void bugly_setUserId(JSONObject param) {
        Log.d(TAG, "invoke bugly_setUserId");
        // Without a usable userId the call is logged as an error and the Bugly user id is left as
        // it was.
        if (param == null || param.optString("userId").isEmpty()) {
            Log.e(TAG, "The params is null");
            return;
        }
        CrashReport.setUserId(param.optString("userId"));
    }

    // Reports an exception of the requested type to Bugly
    public void bugly_postCatchedException(JSONObject param) {
        Log.d(TAG, "invoke bugly_postCatchedException");
        // A JSONObject's toString() is never empty, so in practice only null is rejected here.
        if (param == null || param.toString().isEmpty()) {
            Log.e(TAG, "The params is null");
            return;
        }
        String exception = param.optString("exception");
        String msg = param.optString("msg");
        try {
            // The name must match exactly, so "nullreferenceexception" or "" takes the default
            // branch and still posts a NullPointerException carrying msg.
            switch (exception){
                case "IndexOutOfRangeException":
                    throw new IndexOutOfBoundsException(msg);
                case "NullReferenceException":
                    throw new NullPointerException(msg);
                case "StackOverflowException":
                    throw new StackOverflowError(msg);
                default:
                    throw new NullPointerException(msg);
            }

        } catch (Throwable e) {
            CrashReport.postCatchedException(e);
        }
    }

    // You can debug the game by sending logs to Bugly
    // level : v/d/i/w/e
    public void bugly_log(JSONObject param) {
        Log.d(TAG, "invoke bugly_log");
        if (param == null || param.toString().isEmpty()) {
            Log.e(TAG, "The params is null");
            return;
        }
        String tag = param.optString("tag");
        // A blank tag is replaced by "bugly_log" so BuglyLog always receives a non-empty tag.
        if (tag.isEmpty()){
            tag = "bugly_log";
        }
        String level = param.optString("logLevel");
        String msg = param.optString("msg");
        // Only the five lowercase letters reach BuglyLog; any other value is reported in logcat
        // and msg is dropped.
        switch (level) {
            case "v":
                BuglyLog.v(tag, msg);
                break;
            case "d":
                BuglyLog.d(tag, msg);
                break;
            case "i":
                BuglyLog.i(tag, msg);
                break;
            case "w":
                BuglyLog.w(tag, msg);
                break;
            case "e":
                BuglyLog.e(tag, msg);
                break;
            default:
                Log.w(TAG, "Log level error! Please set the correct tag. (v/d/i/w/e)");
                break;
        }
    }

    /**
     * Present to satisfy IChannelExt, and it does nothing here.
     */
    @Override
    public void notifyNative(JSONObject param) {

    }

}
