/*
 * Checks the web view dialog that FastWebViewManager builds from a JSON config: which bar buttons
 * show, how its size is chosen, how it closes, and how modal configs go through ModelWebViewAct.
 * configJson builds a config with every key set. show applies a config to the game activity, idles
 * the main looper and returns the newest dialog. Views are found by resource name through
 * ResourceUtil. A close is confirmed by the dialog no longer showing and by the exit line that the
 * Unity bridge logs under the UnityPlayer tag.
 */
package com.fast.mixsdk.widget.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.fastsdk.bridge.FastUnityContext;
import com.ixnevio.popview.ResourceUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewDialogTest {
    /**
     * The exact log line expected on close. unityGotExit compares whole lines, so code and msg
     * must match character for character.
     */
    private static final String EXIT = "UnitySendMessage (fastsdk_callback) OnAndroidResult {\"code\":10001,\"msg\":\"webview exit\"}";
    private FastUnityContext activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FastUnityContext.class).setup().get();
    }

    /**
     * With absolute sizes and scales all 0, the size is left to presetSize; the size test
     * overrides these keys one mode at a time.
     */
    static JSONObject configJson(String url, boolean modal, boolean bar, String... btns) throws Exception {
        return new JSONObject().put("url", url).put("tittle", "T").put("isModal", modal).put("orientation", 0)
                .put("isNeedShowBar", bar).put("displayBtns", new JSONArray(Arrays.asList(btns)))
                .put("absoluteWidth", 0).put("absoluteHeight", 0).put("widthScale", 0).put("heightScale", 0)
                .put("presetSize", "LARGE");
    }

    private Dialog show(JSONObject json) {
        // setConfig returns the manager, so show can be chained. Idling then runs any posted work,
        // so the latest dialog is the one just requested.
        FastWebViewManager.INSTANCE.setConfig(json.toString()).show(activity);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static <T extends View> T view(Dialog dialog, String name) {
        return dialog.findViewById(ResourceUtil.getViewId(dialog.getContext(), name));
    }

    private static boolean unityGotExit() {
        return ShadowLog.getLogsForTag("UnityPlayer").stream().anyMatch(l -> l.msg.equals(EXIT));
    }

    @Test
    public void dialogLoadsUrlAndItsButtonsWork() throws Exception {
        Dialog dialog = show(configJson("https://example.com/a", false, true, "BACK", "CANCEL"));
        assertTrue(dialog.isShowing());
        WebView webView = view(dialog, "fast_mixsdk_wv_cus");
        assertEquals("https://example.com/a", shadowOf(webView).getLastLoadedUrl());
        // Only the listed buttons become visible: BACK shows and FORWARD stays gone. With the bar
        // shown, CANCEL is served by the bar's cancel button, and the main cancel button stays
        // gone.
        assertEquals(View.VISIBLE, view(dialog, "fast_mixsdk_btn_back").getVisibility());
        assertEquals(View.GONE, view(dialog, "fast_mixsdk_btn_forward").getVisibility());
        assertEquals(View.GONE, view(dialog, "fast_mixsdk_btn_main_cancel").getVisibility());

        // canGoBack is forced true so the back button has history to go through, and the
        // invocation count proves exactly one goBack call.
        shadowOf(webView).setCanGoBack(true);
        view(dialog, "fast_mixsdk_btn_back").performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        view(dialog, "fast_mixsdk_btn_bar_cancel").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(unityGotExit());
    }

    @Test
    public void pageCancelThroughBridgeClosesDialog() throws Exception {
        Dialog dialog = show(configJson("https://example.com/", false, false, "CANCEL"));
        WebView webView = view(dialog, "fast_mixsdk_wv_cus");
        // With no bar, the bar is hidden and CANCEL appears as the main cancel button instead.
        assertEquals(View.GONE, view(dialog, "fast_mixsdk_webview_bar").getVisibility());
        assertEquals(View.VISIBLE, view(dialog, "fast_mixsdk_btn_main_cancel").getVisibility());
        ((WebView2JSBridge) shadowOf(webView).getJavascriptInterface("FastWebView")).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(unityGotExit());
    }

    @Test
    public void newWindowOpensTappedLinkAndMixedContentIsBlocked() throws Exception {
        WebView webView = view(show(configJson("https://example.com/a", false, true, "CANCEL")), "fast_mixsdk_wv_cus");
        // Settings forbid mixed content. onCreateWindow is then driven by hand with a faked anchor
        // hit test, and the tapped link must be started from the activity as the intent's data.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.com/new"));
        shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, null);
        assertEquals(Uri.parse("https://example.com/new"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void modalDialogIsShownOnceAndTellsCallersOwnListener() throws Exception {
        List<String> cancels = new ArrayList<>();
        // The listener is passed to startModelWebView directly rather than placed in the config,
        // and it must fire once when the dialog is cancelled.
        WebViewDialog.EventListener listener = () -> cancels.add("cancel");
        WebViewDialogConfig config = FastWebViewManager.INSTANCE.configJson2Bean(configJson("https://example.com/m", true, true, "CANCEL").toString());
        new ModelWebViewAct().startModelWebView(activity, config, listener);
        // The system hands the new activity a parcelled copy of the intent.
        Parcel parcel = Parcel.obtain();
        // After this round trip through a Parcel, the activity receives only what survives
        // parcelling.
        shadowOf(activity).getNextStartedActivity().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ActivityController<ModelWebViewAct> controller = Robolectric.buildActivity(ModelWebViewAct.class, Intent.CREATOR.createFromParcel(parcel)).setup();
        // Going through pause, stop, restart and resume checks that coming back to the foreground
        // does not show a second dialog; exactly one shown dialog is expected.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        view(ShadowDialog.getLatestDialog(), "fast_mixsdk_btn_bar_cancel").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cancel"), cancels);
    }

    @Test
    public void modalConfigShowsDialogInModelWebViewAct() throws Exception {
        // A modal config does not open the dialog on the game activity. It starts ModelWebViewAct
        // instead, which shows the dialog itself.
        FastWebViewManager.INSTANCE.setConfig(configJson("https://example.com/m", true, true, "CANCEL").toString()).show(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ModelWebViewAct.class.getName(), started.getComponent().getClassName());
        ModelWebViewAct act = Robolectric.buildActivity(ModelWebViewAct.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // With the LARGE preset, the modal dialog's width equals the full screen width.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, params.width);
        view(dialog, "fast_mixsdk_btn_bar_cancel").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling both finishes the host activity and sends the exit message to Unity.
        assertTrue(act.isFinishing());
        assertTrue(unityGotExit());
    }

    @Test
    public void sizeModesPickAbsoluteThenScaleThenPreset() throws Exception {
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Absolute size takes precedence: 200x100 is used even though both scales are 0.5.
        WindowManager.LayoutParams params = show(configJson("u", false, false).put("absoluteWidth", 200)
                .put("absoluteHeight", 100).put("widthScale", 0.5).put("heightScale", 0.5)).getWindow().getAttributes();
        assertEquals(200, params.width);
        assertEquals(100, params.height);
        // With absolute sizes 0, the scales apply and are truncated to int: on a 320 px wide
        // screen, 0.5 gives 160.
        params = show(configJson("u", false, false).put("widthScale", 0.5).put("heightScale", 0.25)).getWindow().getAttributes();
        assertEquals((int) (width * 0.5), params.width);
        assertEquals((int) (height * 0.25), params.height);
        // With absolute sizes and scales both 0, the SMALL preset gives half the screen width.
        params = show(configJson("u", false, false).put("presetSize", "SMALL")).getWindow().getAttributes();
        assertEquals((int) (width * 0.5), params.width);
    }

    @Test
    public void configJsonRoundTripsAndMissingKeyGivesDefault() throws Exception {
        WebViewDialogConfig config = new WebViewDialogConfig.Builder().setUrl("https://x").setTittle("t").isModal(true)
                .setOrientation(2).showBar(true).setDisplayBtns(Arrays.asList("BACK", "REFRESH"))
                .setSize(10.0, 20.0).setScale(0.3, 0.4).setPresetSize("MEDIUM").build();
        // Converting the config to JSON and back must give an object equal to the one built here.
        assertEquals(config, FastWebViewManager.INSTANCE.configJson2Bean(FastWebViewManager.INSTANCE.configBean2Json(config)));

        JSONObject missing = configJson("https://y", true, true, "BACK");
        // Removing only presetSize makes parsing return a default-constructed config, so the other
        // values in this JSON are dropped as well.
        missing.remove("presetSize");
        assertEquals(new WebViewDialogConfig(), FastWebViewManager.INSTANCE.configJson2Bean(missing.toString()));
    }
}
