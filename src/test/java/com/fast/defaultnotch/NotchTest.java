/*
 * Robolectric tests that drive the Notch singleton against a local NotchCenterServer. Each test
 * points Notch at the server and calls a Notch method. It then waits for the UnitySendMessage line
 * with the expected code, logged under the UnityPlayer tag. Finally it checks the msg JSON and the
 * server's request count.
 */
package com.fast.defaultnotch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fast.defaultnotch.youkia.utils.SharePreferencesUtil;
import com.fast.stubs.NotchCenterServer;
import com.fastsdk.bridge.FastUnityContext;
import com.fastsdk.bridge.Poll;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;


@RunWith(RobolectricTestRunner.class)
public class NotchTest {
    private NotchCenterServer server;
    private Notch notch;

    @Before
    public void setUp() throws Exception {
        server = new NotchCenterServer(0);
        // Notch is a singleton, so each run overwrites its activity and center URL rather than
        // building a new one.
        notch = Notch.getInstance();
        notch.activity = Robolectric.buildActivity(FastUnityContext.class).setup().get();
        notch.setCenterURl(server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits for the next message to Unity with the code and gives its msg. */
    private String awaitUnity(int code) throws Exception {
        String prefix = "UnitySendMessage (fastsdk_callback) OnAndroidResult {\"code\":" + code;
        Poll.until(() -> unityMessage(prefix) != null, 4000);
        String message = unityMessage(prefix);
        // Clearing the log makes a later wait for the same code see only newer messages; the cache
        // test waits for DEVICEINFO_SUC twice.
        ShadowLog.clear();
        // The JSON starts at the first brace, after the log prefix; its msg field is itself a
        // string.
        return new JSONObject(message.substring(message.indexOf('{'))).getString("msg");
    }

    private static String unityMessage(String prefix) {
        // Gives the first matching line, or null while none has arrived, which keeps Poll.until
        // waiting.
        return ShadowLog.getLogsForTag("UnityPlayer").stream().map(l -> l.msg)
                .filter(m -> m.startsWith(prefix)).findFirst().orElse(null);
    }

    @Test
    public void notchInfoComesFromServerWhenTheScreenHasNoCutout() throws Exception {
        notch.getNotchScreen();
        JSONObject info = new JSONObject(awaitUnity(Notch.NOTCH_SUC));
        assertEquals("false", info.getString("hasNotchScreen"));
        assertEquals(1, server.getRequests());
    }

    @Test
    public void deviceInfoComesFromServerThenFromCache() throws Exception {
        notch.getDeviceInfo();
        JSONObject info = new JSONObject(awaitUnity(Notch.DEVICEINFO_SUC));
        assertEquals("robolectric", info.getString("unit_type"));
        assertEquals(0, info.getInt("f"));
        // The second call must give identical JSON while the request count stays at one, so it is
        // served from the cache.
        notch.getDeviceInfo();
        assertEquals(info.toString(), awaitUnity(Notch.DEVICEINFO_SUC));
        assertEquals(1, server.getRequests());
    }

    @Test
    public void expiredCacheGoesBackToServer() throws Exception {
        // A cached entry with f=1, stamped one millisecond in the past. The test expects Notch to
        // ignore it and ask the server, whose answer carries unit_type.
        SharePreferencesUtil.saveDeviceInfo(notch.activity, "{\"f\":1}", System.currentTimeMillis() - 1);
        notch.getDeviceInfo();
        assertEquals("robolectric", new JSONObject(awaitUnity(Notch.DEVICEINFO_SUC)).getString("unit_type"));
        assertEquals(1, server.getRequests());
    }

    @Test
    public void badStatusGivesFailureAndCachesNothing() throws Exception {
        // With an empty model the test expects a failed answer: {"status":-1} still arrives under
        // the success code, and nothing is cached.
        ShadowBuild.setModel("");
        notch.getDeviceInfo();
        assertEquals("{\"status\":-1}", awaitUnity(Notch.DEVICEINFO_SUC));
        assertNull(SharePreferencesUtil.getDeviceInfo(notch.activity));
    }

    @Test
    public void unreachableServerGivesFailureAnswers() throws Exception {
        // The server is stopped before any call, so both requests fail; the notch answer then
        // falls back to no cutout.
        server.stop();
        notch.getDeviceInfo();
        assertEquals("{\"status\":-1}", awaitUnity(Notch.DEVICEINFO_SUC));
        notch.getNotchScreen();
        assertEquals("false", new JSONObject(awaitUnity(Notch.NOTCH_SUC)).getString("hasNotchScreen"));
    }

    @Test
    public void openNotchScreenReportsSuccess() throws Exception {
        notch.hasNotch();
        notch.openNotchScreen();
        assertEquals("open Notch Success", awaitUnity(Notch.OPEN_NOTCH_SUC));
        // Zero is the default cutout mode, so a non-zero value shows openNotchScreen changed the
        // window.
        assertTrue(notch.activity.getWindow().getAttributes().layoutInDisplayCutoutMode != 0);
    }
}
