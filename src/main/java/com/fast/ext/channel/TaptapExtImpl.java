/*
 * Exposes Bugly crash-reporting actions as public methods that each take one JSONObject, the call
 * shape that FastExt.callChannelExt uses on the object returned by getInstance. Each method checks
 * its argument and reads fields with optString, so missing keys become "". It then forwards to
 * CrashReport or BuglyLog and returns nothing.
 */
package com.fast.ext.channel;

import android.util.Log;

import com.fast.ext.IChannelExt;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import org.json.JSONObject;

public class TaptapExtImpl implements IChannelExt {
    private static final String TAG = "TaptapExt";
    private static TaptapExtImpl instance = null;
    private String currMethodName = "";

    public static TaptapExtImpl getInstance() {
        if (instance == null) {
            instance = new TaptapExtImpl();
        }
        return instance;
    }

    // You can change the user id here
    public void bugly_setUserId(JSONObject param) {
        Log.d(TAG, "invoke bugly_setUserId");
        // A null param or a missing or empty userId leaves the Bugly user id as it was.
        if (param == null || param.optString("userId").isEmpty()) {
            Log.e(TAG, "The params is null");
            return;
        }
        CrashReport.setUserId(param.optString("userId"));
    }

    // Reports an exception of the requested type to Bugly
    public void bugly_postCatchedException(JSONObject param) {
        Log.d(TAG, "invoke bugly_postCatchedException");
        // Only a null param stops here, since toString() of any JSONObject is at least "{}".
        if (param == null || param.toString().isEmpty()) {
            Log.e(TAG, "The params is null");
            return;
        }
        String exception = param.optString("exception");
        String msg = param.optString("msg");
        try {
            // Each case is thrown and caught at once only to obtain a Throwable to post. An
            // unknown or empty name falls to the default NullPointerException, and the catch takes
            // Throwable because StackOverflowError is an Error.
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
        // An empty or missing tag falls back to "bugly_log".
        if (tag.isEmpty()){
            tag = "bugly_log";
        }
        String level = param.optString("logLevel");
        String msg = param.optString("msg");
        // Levels match case-sensitively, so "D" or a missing level only produces a logcat warning,
        // and msg is not sent to Bugly.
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
     * Required by IChannelExt; it has no effect for this channel.
     */
    @Override
    public void notifyNative(JSONObject param) {

    }

}
