/*
 * Detects display cutout ("notch") details and device information for a game and hands each
 * result, as JSON, to a Unity game object. getInstance builds the single instance and installs a
 * listener that relays results through UnitySendMessage, while setListener maps message keys to
 * the codes 700, 701 and 702. Callers must set the public activity field before calling the query
 * methods, because each one passes it on. Notch details come from the platform manager first, then
 * from the stored server reply in phoneInfoData, and only then from a POST to the center URL.
 * Device info is read from an expiring preference cache and falls back to that same URL.
 */
package com.fast.defaultnotch;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.fast.defaultnotch.util.EmulatorDetector;
import com.fast.defaultnotch.util.net.CallBack;
import com.fast.defaultnotch.util.net.HttpConnect;
import com.fast.defaultnotch.util.net.MessageCallBack;
import com.fast.defaultnotch.youkia.INotchScreen;
import com.fast.defaultnotch.youkia.NotchScreenManager;
import com.fast.defaultnotch.youkia.utils.ScreenUtil;
import com.fast.defaultnotch.youkia.utils.SharePreferencesUtil;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Notch {

	/**
	 * The game object and method that UnitySendMessage targets; the Unity side has to use these
	 * exact names for the messages to arrive.
	 */
	public static final String CALLBACK_GAMEOBJECT_NAME = "(fastsdk_callback)";
	public static final String CALLBACK_NOR_RESULT = "OnAndroidResult";

	/**
	 * Volatile so that the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile Notch notch;
	private final String TAG = "Notch";
	private FastCommonCallback mFastCommonCallback;
	public MessageCallBack mMessageCallBack;
	/**
	 * Both network requests post to this URL; setCenterURl replaces it for all later calls.
	 */
	private String getNotchScreenUrl = "http://notch-center.example/index.php/sdk/getbycode1";
	public String openNotchSuccess = "open_notch_success";
	public static final int NOTCH_SUC = 700;
	public static final int DEVICEINFO_SUC = 701;
	public static final int OPEN_NOTCH_SUC = 702;

	/**
	 * Holds the "data" object of a status-1 server reply; while it is null, each no-notch
	 * detection sends the request again.
	 */
	private JSONObject phoneInfoData = null;
	private String isOpenNotch = "false";
	/**
	 * Set asynchronously by hasNotch(), so it stays false until that callback has run; it is
	 * posted as is_shaped 1 or 0.
	 */
	boolean hasNotch = false;

	private Notch() {
	}

	public static Notch getInstance() {
		if (notch == null) {
			synchronized (Notch.class) {
				if (notch == null) {
					Log.i("Notch", "default Notch 1.1.13-beta2");
					Notch instance = new Notch();
					instance.setListener(new FastCommonCallback() {
						@Override
						public void onResult(int code, String msg) {
							try {
								// Reflection leaves no compile-time link to UnityPlayer; if the
								// class or method is missing, the exception is printed and the
								// result is dropped.
								Class<?> player = Class.forName("com.unity3d.player.UnityPlayer");
								Method method = player.getMethod("UnitySendMessage", String.class, String.class, String.class);
								method.invoke(null, CALLBACK_GAMEOBJECT_NAME, CALLBACK_NOR_RESULT, getResultString(code, msg));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					// Published only after the listener is installed, so no caller ever sees an
					// instance whose mMessageCallBack is null.
					notch = instance;
				}
			}
		}
		return notch;
	}

	private static String getResultString(int code, String msg) {
		// Builds {"code":700,"msg":"..."}; if put fails, the object is still returned with
		// whatever fields were added.
		JSONObject result = new JSONObject();
		try {
			result.put("code", code);
			result.put("msg", msg);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result.toString();
	}

	private static int getStatusBarHeight(Context context) {
		int result = 0;
		// getIdentifier returns 0 when the platform has no such dimen, so the height falls back to
		// 0.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");

		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	private static String getSystemModel() {
		return Build.MODEL;
	}

	public Activity activity;

	public void getDeviceInfo() {
		JSONObject data = new JSONObject();

		// A cached entry holds expirationTime in milliseconds and the earlier reply as a "data"
		// string.
		JSONObject json = SharePreferencesUtil.getDeviceInfo(activity);
		Log.d(TAG, "getDeviceInfo json: " + json);

		if (json != null) {
			try {
				long expirationTime = json.getLong("expirationTime");
				// Expired entries are removed and the code falls through to the network request.
				if (expirationTime < System.currentTimeMillis()) {
					SharePreferencesUtil.clearDeviceInfo(activity);
					Log.d(TAG, "getDeviceInfo expirationTime: " + expirationTime + " System.currentTimeMillis(): " + System.currentTimeMillis());
				} else {
					json.remove("expirationTime");
					data = new JSONObject(json.getString("data"));
					mMessageCallBack.callBack("deviceInfo", data.toString());
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Reached when there is no cache, the entry has expired, or it could not be parsed.
		getDeviceInfoNetwork();
	}

	public void getDeviceInfoNetwork() {
		try {
			HttpConnect httpUtil = new HttpConnect();
			Map<String, Object> params = new HashMap<String, Object>();
			// The model is URL-encoded, so "Pixel 7" is sent as "Pixel+7".
			params.put("unit_type", URLEncoder.encode(getSystemModel(), "utf-8"));
			params.put("cpu_type", NotchScreenManager.getInstance().getCpuName());
			params.put("resolution", NotchScreenManager.getInstance().ScreenWH(activity));
			params.put("is_shaped", hasNotch ? 1 : 0);

			Set<String> set = params.keySet();
			for (String k : set) {
				Log.w("Notch", k + " " + params.get(k));
			}

			Log.w(TAG, getNotchScreenUrl);
			httpUtil.post(getNotchScreenUrl, params, new CallBack() {
				@Override
				public void callBack(String data) {
					try {
						JSONObject json = new JSONObject(data);
						// Any status other than 1 is reported as {"status":-1} and nothing is
						// cached.
						if (json.getInt("status") != 1) {
							try {
								JSONObject failed = new JSONObject();
								failed.put("status", -1);
								mMessageCallBack.callBack("deviceInfo", failed.toString());
								return;
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
						JSONObject jsonObject = json.getJSONObject("data");

						// Added before saving, so later cache hits also carry isEmulator.
						jsonObject.put("isEmulator", EmulatorDetector.detect(activity));

						// out_time is in seconds; for "3600" the entry expires 3,600,000 ms after
						// now.
						SharePreferencesUtil.saveDeviceInfo(activity, jsonObject.toString(), System.currentTimeMillis() + (Long.parseLong(jsonObject.getString("out_time")) * 1000));

						mMessageCallBack.callBack("deviceInfo", jsonObject.toString());
					} catch (Exception e) {
						e.printStackTrace();
						try {
							JSONObject json = new JSONObject();
							json.put("status", -1);
							mMessageCallBack.callBack("deviceInfo", json.toString());
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}
			});
		} catch (Exception e) {
			// Errors while building the request still send {"status":-1}, so the caller always
			// receives a deviceInfo reply.
			e.printStackTrace();
			try {
				JSONObject json = new JSONObject();
				json.put("status", -1);
				mMessageCallBack.callBack("deviceInfo", json.toString());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * 获取刘海信息
	 */
	public void getNotchScreen() {
		yk_getNotchScreen(mMessageCallBack);
	}

	public void hasNotch() {
		NotchScreenManager.getInstance().getNotchInfo(activity, new INotchScreen.NotchScreenCallback() {

			@Override
			public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
				hasNotch = notchScreenInfo.hasNotch;
			}
		});
	}

	/**
	 * Lets the activity draw into the notch area; below Android O success is reported directly.
	 */
	public void openNotchScreen() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					mMessageCallBack.callBack(openNotchSuccess, "open Notch Success");
					return;
				}

				NotchScreenManager.getInstance().setDisplayInNotch(activity, new CallBack() {
					@Override
					public void callBack(String data) {
						mMessageCallBack.callBack(openNotchSuccess, "open Notch Success");
					}
				});
			}
		});
	}

	public void setCenterURl(String centerUrl) {
		getNotchScreenUrl = centerUrl;
	}

	public void setListener(FastCommonCallback callback) {
		mFastCommonCallback = callback;
		mMessageCallBack = new MessageCallBack() {

			@Override
			public void callBack(String key, String msg) {
				// Keys are matched without regard to case; any other key is dropped without a
				// result.
				if (key.equalsIgnoreCase("notchScreenInfo")) {
					mFastCommonCallback.onResult(NOTCH_SUC, msg);
				} else if (key.equalsIgnoreCase("deviceInfo")) {
					mFastCommonCallback.onResult(DEVICEINFO_SUC, msg);
				} else if (key.equalsIgnoreCase(openNotchSuccess)) {
					mFastCommonCallback.onResult(OPEN_NOTCH_SUC, msg);
				}
			}
		};
	}

	//判断当前手机是否有刘海屏
	public void yk_getNotchScreen(final MessageCallBack callBack) {
		Log.i("Notch", "ykOpenNotchScreen");

		// Below Android O the platform manager is not queried; a fixed no-notch answer with width
		// 0 and empty locations is sent.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			JSONObject json = new JSONObject();
			try {
				json.put("hasNotchScreen", "false");
				json.put("notchWight", 0);
				json.put("notchLocation", "");
				json.put("notchLocationDetail", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.i("Notch", "hasNotchScreen():false");
			callBack.callBack("notchScreenInfo", json.toString());
			return;
		}

		NotchScreenManager.getInstance().getNotchDetailInfo(activity, new INotchScreen.NotchScreenDetailInfoCallback() {


			@Override
			public void onDetailResult(INotchScreen.NotchScreenInfo notchScreenInfo, int landscapeIndentHeight, int portIndentHeight, String location, String locationDetail) {

				Log.i("Notch", "Is this screen notch? " + notchScreenInfo.hasNotch);

				JSONObject json = new JSONObject();
				//获取当前屏幕刘海信息
				if (notchScreenInfo.hasNotch) {

					try {
						json.put("hasNotchScreen", "true");
						// When the manager reports a non-positive indent, the status bar height is
						// used instead; for example, 0 becomes 24 px if the status bar is 24 px
						// tall.
						if (landscapeIndentHeight <= 0) {
							landscapeIndentHeight = getStatusBarHeight(activity) ;
						}
						if (portIndentHeight <= 0) {
							portIndentHeight = getStatusBarHeight(activity) ;
						}

						// The orientation at callback time decides which of the two heights is
						// reported as notchWight.
						if (ScreenUtil.isPortrait(activity)) {
							json.put("notchWight", portIndentHeight);
						} else {
							json.put("notchWight", landscapeIndentHeight);
						}

						json.put("notchLocation", location);
						json.put("notchLocationDetail", locationDetail);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					callBack.callBack("notchScreenInfo", json.toString());
					Log.i("Notch", "hasNotchScreen():true");

				} else {
					// The platform found no notch, so the server answer is used, either fetched
					// now or taken from the earlier stored reply.
					if (phoneInfoData == null) {
						NotchScreen(location, callBack);
					} else {
						JSONObject _json = new JSONObject();
						try {
							// An "f" of 0 gives a no-notch answer; any other value reports a notch
							// whose width is the status bar height.
							if (phoneInfoData.getInt("f") == 0) {
								_json.put("hasNotchScreen", "false");
								_json.put("notchWight", 0);
								_json.put("notchLocation", location);
								_json.put("notchLocationDetail", "");
							} else {
								_json.put("hasNotchScreen", "true");
								_json.put("notchWight", getStatusBarHeight(activity));
								_json.put("notchLocation", location);
								_json.put("notchLocationDetail", locationDetail);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Log.i("Notch", "hasNotchScreen():true");
						callBack.callBack("notchScreenInfo", _json.toString());
					}
				}
			}
		});
	}

	private void NotchScreen(final String notchLocation, final MessageCallBack callBack) {
		try {
			HttpConnect httpUtil = new HttpConnect();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("unit_type", URLEncoder.encode(getSystemModel(), "utf-8"));
			params.put("cpu_type", NotchScreenManager.getInstance().getCpuName());
			params.put("resolution", NotchScreenManager.getInstance().ScreenWH(activity));
			params.put("is_shaped", hasNotch ? 1 : 0);

			Log.i(TAG, "NotchScreen url:");
			httpUtil.post(getNotchScreenUrl, params, new CallBack() {
				@Override
				public void callBack(String data) {
					JSONObject json = new JSONObject();
					try {
						JSONObject jsonData = new JSONObject(data);
						int state = jsonData.getInt("status");
						// Only a status 1 reply is kept for reuse; any other asks the server again
						// next time.
						JSONObject info = new JSONObject(jsonData.getString("data"));
						phoneInfoData = state == 1 ? info : null;

						// When state is not 1, phoneInfoData is null, and short-circuit evaluation
						// keeps getInt from being called on it.
						if (state != 1 || phoneInfoData.getInt("f") == 0) {
							isOpenNotch = "false";
							json.put("hasNotchScreen", isOpenNotch);
						} else {
							json.put("hasNotchScreen", "true");
							json.put("notchWight", getStatusBarHeight(activity));
						}

						json.put("notchLocation", notchLocation);
						callBack.callBack("notchScreenInfo", json.toString());
					} catch (Exception e) {
						e.printStackTrace();
						try {
							json.put("hasNotchScreen", "false");
							json.put("notchWight", 0);
							json.put("notchLocation", notchLocation);
							json.put("notchLocationDetail", "");
						} catch (JSONException e1) {
							e1.printStackTrace();
						}

						callBack.callBack("notchScreenInfo", json.toString());
					}
				}
			});
		} catch (Exception e) {
			// If building the request throws, no notchScreenInfo message is sent for this call.
			e.printStackTrace();
		}
	}

}
