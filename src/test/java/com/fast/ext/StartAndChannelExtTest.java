/*
 * Robolectric tests of SDK start-up, activity event forwarding and FastExt channel dispatch.
 * Starting FastUnityContext makes FastMixSDK hold the activity and its params. FastExt calls are
 * then routed by the FAST_EXT_TAG param to a channel handler. The tests read that handler's log
 * tag, TaptapExt or GoogleExt, and read answers to Unity from UnityPlayer log lines.
 */
package com.fast.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.fast.mixsdk.FastMixSDK;
import com.fast.mixsdk.adapter.FastActivityCallbackAdapter;
import com.fastsdk.bridge.FastUnityContext;
import com.tencent.bugly.crashreport.CrashReport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartAndChannelExtTest {

    static String lastUnityMessage() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityPlayer");
        // Gives an empty string rather than failing when nothing has been sent to Unity yet.
        return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void startHoldsActivityAndSettingsAndForwardsEvents() {
        ActivityController<FastUnityContext> controller = Robolectric.buildActivity(FastUnityContext.class).setup();
        FastUnityContext activity = controller.get();
        assertEquals(activity, FastMixSDK.getInstance().getContext());
        assertEquals("yiku", FastMixSDK.getInstance().getSDKParams().getString("FAST_CHANNEL_TAG"));

        List<String> events = new ArrayList<>();
        // Two adapters, each overriding a different hook. Both events are expected, so a second
        // registration must not drop the first.
        FastMixSDK.getInstance().setActivityCallback(new FastActivityCallbackAdapter() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                events.add("first " + requestCode);
            }
        });
        FastMixSDK.getInstance().setActivityCallback(new FastActivityCallbackAdapter() {
            @Override
            public void onDestroy() {
                events.add("second destroy");
            }
        });
        // Goes through FastUnityContext.onActivityResult, so this checks the activity-to-SDK
        // forwarding as well as the callbacks.
        org.robolectric.Shadows.shadowOf(activity).callOnActivityResult(7, 0, null);
        controller.destroy();
        assertTrue(events.contains("first 7"));
        assertTrue(events.contains("second destroy"));

        FastMixSDK.getInstance().onResult(3, "hello");
        // Expected form: the UnitySendMessage prefix, then JSON with the code as a number and the
        // text as msg.
        assertEquals("UnitySendMessage (fastsdk_callback) OnAndroidResult {\"code\":3,\"msg\":\"hello\"}", lastUnityMessage());
    }

    private static FastUnityContext start() {
        FastUnityContext activity = Robolectric.buildActivity(FastUnityContext.class).setup().get();
        // Initialising the crash reporter gives the bugly calls below a live CrashReport whose
        // user id can be read back.
        CrashReport.initCrashReport(activity, "test-app", true);
        return activity;
    }

    @Test
    public void getExtInfoReachesUnityWithDeviceModel() throws Exception {
        start();
        FastExt.getInstance().callChannelExt("getExtInfo", new JSONObject());
        String message = lastUnityMessage();
        assertTrue(message, message.contains("\"code\":151"));
        // Two layers of nested JSON: the log's JSON holds msg as a string, and msg holds data as
        // another string.
        JSONObject msg = new JSONObject(new JSONObject(message.substring(message.indexOf('{'))).getString("msg"));
        assertEquals("getExtInfo", msg.getString("methodName"));
        assertEquals(android.os.Build.MODEL, new JSONObject(msg.getString("data")).getString("device_model"));
    }

    @Test
    public void buglyCallsReachCrashReportOnBothChannels() throws Exception {
        start();
        // The same calls run with each channel selected in turn through FAST_EXT_TAG.
        for (String channel : new String[]{"yiku", "taptap"}) {
            setExtTag(channel);
            FastExt.getInstance().callChannelExt("bugly_setUserId", new JSONObject().put("userId", "u-" + channel));
            assertEquals("u-" + channel, CrashReport.getUserId());
            // An empty user id is expected to be ignored, so the previous id stays.
            FastExt.getInstance().callChannelExt("bugly_setUserId", new JSONObject().put("userId", ""));
            assertEquals("u-" + channel, CrashReport.getUserId());
            FastExt.getInstance().callChannelExt("bugly_log", new JSONObject().put("logLevel", "w").put("msg", "m"));
            FastExt.getInstance().callChannelExt("bugly_postCatchedException",
                    new JSONObject().put("exception", "IndexOutOfRangeException").put("msg", "boom"));
            FastExt.getInstance().notifyNative(1, "data");
        }
        // After the loop the ext tag is still taptap, so the unknown log level and the null params
        // are checked on the TaptapExt handler only.
        FastExt.getInstance().callChannelExt("bugly_log", new JSONObject().put("logLevel", "x").put("msg", "m"));
        assertTrue(ShadowLog.getLogsForTag("TaptapExt").stream().anyMatch(l -> l.msg.startsWith("Log level error")));
        // Cleared so the next check can only match a line written by the null-params call.
        ShadowLog.clear();
        FastExt.getInstance().callChannelExt("bugly_postCatchedException", null);
        assertTrue(ShadowLog.getLogsForTag("TaptapExt").stream().anyMatch(l -> l.msg.equals("The params is null")));
        setExtTag("yiku");
        FastExt.getInstance().callChannelExt("postException",
                new JSONObject().put("errorType", "E").put("errorMsg", "m").put("stack", "s").put("extraJson", "{\"k\":1}"));
        // The expected text contains a full-width colon, so the match needs that exact character.
        assertTrue(ShadowLog.getLogsForTag("GoogleExt").stream().anyMatch(l -> l.msg.contains("extraJson：{\"k\":1}")));
    }

    @Test
    public void extTagChoosesChannelOverChannelTag() throws Exception {
        start();
        // FAST_CHANNEL_TAG is yiku from the loaded params. Only TaptapExt logging shows that
        // FAST_EXT_TAG picks the handler.
        setExtTag("taptap");
        FastExt.getInstance().callChannelExt("bugly_log", new JSONObject().put("logLevel", "d"));
        assertTrue(ShadowLog.getLogsForTag("TaptapExt").stream().anyMatch(l -> l.msg.equals("invoke bugly_log")));
        assertTrue(ShadowLog.getLogsForTag("GoogleExt").isEmpty());
    }

    private static void setExtTag(String channel) throws Exception {
        // properties is a private java.util.Properties in SDKParams. Writing to the live instance
        // changes what later calls read without reloading the params.
        java.lang.reflect.Field field = com.fast.mixsdk.SDKParams.class.getDeclaredField("properties");
        field.setAccessible(true);
        ((java.util.Properties) field.get(FastMixSDK.getInstance().getSDKParams())).setProperty("FAST_EXT_TAG", channel);
    }
}
