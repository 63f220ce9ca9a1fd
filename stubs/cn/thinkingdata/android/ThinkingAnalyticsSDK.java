// Stand-in for ThinkingAnalytics (not served): logs each tracked event under the tag
// "ThinkingAnalytics".
package cn.thinkingdata.android;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class ThinkingAnalyticsSDK {
    private final String appId;

    private ThinkingAnalyticsSDK(String appId) {
        this.appId = appId;
    }

    public static ThinkingAnalyticsSDK sharedInstance(Context context, String appId) {
        return new ThinkingAnalyticsSDK(appId);
    }

    public void track(String eventName, JSONObject properties) {
        Log.i("ThinkingAnalytics", "track " + appId + " " + eventName + " " + properties);
    }
}
