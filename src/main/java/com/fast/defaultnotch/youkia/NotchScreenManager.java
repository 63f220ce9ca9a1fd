package com.fast.defaultnotch.youkia;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.fast.defaultnotch.util.net.CallBack;

import java.util.List;

/**
 * Reads the notch from the window's display cutout (Android 9 and later; earlier ones report
 * none).
 */
public class NotchScreenManager {
	private static final NotchScreenManager INSTANCE = new NotchScreenManager();

	public static NotchScreenManager getInstance() {
		return INSTANCE;
	}

	public String getCpuName() {
		return Build.HARDWARE;
	}

	/**
	 * The real screen size as "width*height" in pixels.
	 */
	public String ScreenWH(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		return metrics.widthPixels + "*" + metrics.heightPixels;
	}

	public void getNotchInfo(Activity activity, final INotchScreen.NotchScreenCallback callback) {
		getNotchDetailInfo(activity, new INotchScreen.NotchScreenDetailInfoCallback() {
			@Override
			public void onDetailResult(INotchScreen.NotchScreenInfo notchScreenInfo, int landscapeIndentHeight,
									   int portIndentHeight, String location, String locationDetail) {
				callback.onResult(notchScreenInfo);
			}
		});
	}

	/**
	 * Reads the cutout once the window's insets are there. The indents are the cutout's safe
	 * insets in each orientation, location the edge it sits on, and locationDetail its first
	 * bounding rectangle.
	 */
	public void getNotchDetailInfo(Activity activity, final INotchScreen.NotchScreenDetailInfoCallback callback) {
		final View decorView = activity.getWindow().getDecorView();
		decorView.post(new Runnable() {
			@Override
			public void run() {
				INotchScreen.NotchScreenInfo info = new INotchScreen.NotchScreenInfo();
				DisplayCutout cutout = null;
				WindowInsets insets = decorView.getRootWindowInsets();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && insets != null) {
					cutout = insets.getDisplayCutout();
				}
				if (cutout == null) {
					callback.onDetailResult(info, 0, 0, "", "");
					return;
				}
				info.hasNotch = true;
				String location = cutout.getSafeInsetTop() > 0 ? "top"
						: cutout.getSafeInsetBottom() > 0 ? "bottom"
						: cutout.getSafeInsetLeft() > 0 ? "left" : "right";
				List<Rect> rects = cutout.getBoundingRects();
				String detail = rects.isEmpty() ? "" : rects.get(0).flattenToString();
				int landscape = Math.max(cutout.getSafeInsetLeft(), cutout.getSafeInsetRight());
				int portrait = Math.max(cutout.getSafeInsetTop(), cutout.getSafeInsetBottom());
				callback.onDetailResult(info, landscape, portrait, location, detail);
			}
		});
	}

	/**
	 * Lets the window draw into the cutout's short edges, then calls back.
	 */
	public void setDisplayInNotch(Activity activity, CallBack callBack) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams params = activity.getWindow().getAttributes();
			params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			activity.getWindow().setAttributes(params);
		}
		callBack.callBack("success");
	}
}
