package example;

import com.fast.ext.FastExt;
import com.fastsdk.bridge.FastUnityContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start: FastUnityContext under Robolectric, then the getExtInfo call a game script
 * makes, printing what reaches Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityStartExample {

    @Test
    public void start() throws Exception {
        Robolectric.buildActivity(FastUnityContext.class).setup();
        FastExt.getInstance().callChannelExt("getExtInfo", new JSONObject());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            System.out.println(item.msg);
        }
    }
}
