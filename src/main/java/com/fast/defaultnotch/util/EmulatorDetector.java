/*
 * Guesses from the device's android.os.Build fields whether the app runs in an emulator.
 */
package com.fast.defaultnotch.util;

import android.content.Context;
import android.os.Build;

public class EmulatorDetector {

	/**
	 * Whether the device's Build fields are those of an emulator.
	 */
	public static boolean detect(Context context) {
		// Checks are joined by ||, so detect returns true at the first match; the last check needs
		// both brand and device to begin with generic.
		return Build.FINGERPRINT.startsWith("generic")
				|| Build.FINGERPRINT.contains("emulator")
				|| Build.MODEL.contains("Emulator")
				|| Build.MODEL.contains("Android SDK built for")
				|| Build.MANUFACTURER.contains("Genymotion")
				|| Build.HARDWARE.contains("goldfish")
				|| Build.HARDWARE.contains("ranchu")
				|| Build.PRODUCT.contains("sdk")
				|| (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
	}
}
