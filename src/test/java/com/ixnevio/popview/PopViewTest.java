/*
 * Tests the floating button that PopView adds to the activity: a tap opens a web view dialog, a
 * drag snaps it to a screen edge, it can be re-added on a new activity, and its text bubble hides
 * on a timer. Before each test the PopView singleton is cleared by reflection, a new instance is
 * attached to a fresh game activity, and the looper is idled so its views exist. Touches go to the
 * bar view through dispatchTouchEvent, and screen size is read from static fields that PopView
 * fills in.
 */
package com.ixnevio.popview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.fastsdk.bridge.FastUnityContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PopViewTest {
    private FastUnityContext activity;
    private PopView popView;
    private View bar;
    private int width;
    private int height;

    @Before
    public void setUp() {
        // Clearing the static field makes getInstance below build a new PopView for this activity.
        ReflectionHelpers.setStaticField(PopView.class, "popView", null);
        activity = Robolectric.buildActivity(FastUnityContext.class).setup().get();
        popView = PopView.getInstance(activity);
        popView.addPopoView("https://example.com/pop");
        shadowOf(Looper.getMainLooper()).idle();
        bar = activity.findViewById(ResourceUtil.getViewId(activity, "popo_text_bar"));
        width = ReflectionHelpers.getStaticField(PopView.class, "screenWidth");
        height = ReflectionHelpers.getStaticField(PopView.class, "screenHeight");
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private FrameLayout.LayoutParams dragTo(float x, float y) {
        // Every drag starts at (100, 200) and is released where it moved, so the final margins
        // show where the button snapped.
        touch(MotionEvent.ACTION_DOWN, 100, 200);
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        return (FrameLayout.LayoutParams) bar.getLayoutParams();
    }

    @Test
    public void tapOpensDialogWithUrlAndSecondQuickTapIsIgnored() {
        // The touch moves only 2 px on each axis, and the test expects this to count as a tap that
        // opens one dialog.
        touch(MotionEvent.ACTION_DOWN, 10, 110);
        touch(MotionEvent.ACTION_UP, 12, 112);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // With clickTime set 100 ms in the past, the next click falls inside the ignore window, so
        // the dialog count stays at 1.
        popView.clickTime = System.currentTimeMillis() - 100;
        bar.performClick();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        WebView webView = ShadowDialog.getLatestDialog().findViewById(ResourceUtil.getViewId(activity, "fast_mixsdk_wv_cus"));
        assertEquals("https://example.com/pop", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void dragSnapsToEachEdge() {
        View icon = activity.findViewById(ResourceUtil.getViewId(activity, "floating_icon"));
        // Each side snap leaves 2/5 of the icon off screen. For a 100 px icon, the left margin is
        // -40 and the right margin is width - 60.
        assertEquals(-icon.getWidth() * 2 / 5, dragTo(-width, height / 2f).leftMargin);
        assertEquals(width - icon.getWidth() * 3 / 5, dragTo(2 * width, height / 2f).leftMargin);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bar.getLayoutParams();
        // The button is first moved to the middle of the screen, so the vertical drags below snap
        // to the top and bottom instead of a side.
        params.leftMargin = width / 2;
        bar.setLayoutParams(params);
        assertEquals(-icon.getHeight() * 2 / 5, dragTo(100, -height).topMargin);
        assertEquals(height - icon.getHeight() * 3 / 5, dragTo(100, 2 * height).topMargin);
        // A positive icon width shows that the margins above were not trivially zero.
        assertTrue(icon.getWidth() > 0);
    }

    @Test
    public void recreatedActivityGetsTheButtonAndItsFramesAdvance() {
        FastUnityContext next = Robolectric.buildActivity(FastUnityContext.class).setup().get();
        // Adding the button on a second activity must put the icon there too.
        PopView.getInstance(next).addPopoView("https://example.com/pop");
        FastImageView icon = next.findViewById(ResourceUtil.getViewId(next, "floating_icon"));
        assertNotNull(icon);

        AnimationDrawable frames = new AnimationDrawable();
        ColorDrawable second = new ColorDrawable(Color.BLUE);
        frames.addFrame(new ColorDrawable(Color.RED), 100);
        frames.addFrame(second, 100);
        icon.setFrameAnimation(frames);
        // 150 ms is past the first frame's 100 ms, so the animation is on frame two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertSame(second, frames.getCurrent());
        // Drawing the icon sets the animation's bounds to the icon's full size.
        icon.draw(new Canvas(Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(new Rect(0, 0, icon.getWidth(), icon.getHeight()), frames.getBounds());
    }

    @Test
    public void bubbleShowsThenHidesAfterTenSecondsAndButtonGoesAway() {
        popView.addPopText("hi");
        ViewGroup right = activity.findViewById(ResourceUtil.getViewId(activity, "popo_relativelayout_right"));
        assertEquals(1, right.getChildCount());
        View bubble = right.getChildAt(0);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        // Idling for 11 s runs past the ten-second hide delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(View.GONE, bubble.getVisibility());

        // Removing the button takes the bar out of the activity's views.
        popView.removePopView();
        assertNull(activity.findViewById(ResourceUtil.getViewId(activity, "popo_text_bar")));
    }
}
