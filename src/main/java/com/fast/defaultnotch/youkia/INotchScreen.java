/*
 * Result holder and two callbacks for reporting a screen notch; the second callback adds indents
 * for each orientation and the notch's location.
 */
package com.fast.defaultnotch.youkia;

public interface INotchScreen {

	class NotchScreenInfo {
		public boolean hasNotch;
	}

	interface NotchScreenCallback {
		void onResult(NotchScreenInfo notchScreenInfo);
	}

	interface NotchScreenDetailInfoCallback {
		void onDetailResult(NotchScreenInfo notchScreenInfo, int landscapeIndentHeight, int portIndentHeight,
							String location, String locationDetail);
	}
}
