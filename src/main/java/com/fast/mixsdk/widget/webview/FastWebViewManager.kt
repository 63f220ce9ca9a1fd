/*
 * Keeps one web view configuration in a process-wide singleton and opens it either as a dialog or
 * as a separate activity, depending on the configuration's modal flag. The configuration can be
 * given as a bean or as a JSON string, and the string form is parsed by configJson2Bean.
 * configBean2Json writes the same keys in the other direction. setConfig must run before show; if
 * it has not, show logs an error and does nothing. In both display modes, a cancel is reported to
 * the SDK result callback with code 10001.
 */
package com.fast.mixsdk.widget.webview

import android.app.Activity
import com.fast.mixsdk.FastMixSDK
import com.fast.mixsdk.utils.Logger
import org.json.JSONArray
import org.json.JSONObject

object FastWebViewManager {

    /**
     * Result code passed to FastMixSDK.onResult when the user leaves the page, whether it was
     * shown as a dialog or as an activity.
     */
    private val WEBVIEW_EXIT_CODE = 10001

    /**
     * Shared by every caller of this object; the last setConfig call wins, and show checks
     * isInitialized before reading it.
     */
    private lateinit var config: WebViewDialogConfig

    /**
     * Never throws on bad input, because a malformed string is turned into a default
     * WebViewDialogConfig by configJson2Bean.
     */
    fun setConfig(config: String): FastWebViewManager {
        setConfig(configJson2Bean(config))
        return this
    }

    fun setConfig(config: WebViewDialogConfig): FastWebViewManager {
        this.config = config
        return this
    }

    fun show(context: Activity) {
        if (!this::config.isInitialized) {
            Logger.e("Must call setConfig() before call show()")
            return
        }

        Logger.i(this.config.toString())

        // isModal false shows a WebViewDialog over the current activity; isModal true hands the
        // same config and listener to ModelWebViewAct.
        if (!config.isModal) {
            // 非模态打开，使用窗口
            val dialogEventListener = object : WebViewDialog.EventListener {
                override fun clickCancel() {
                    Logger.e("WebViewDialog.EventListener clickCancel")
                    FastMixSDK.getInstance().onResult(WEBVIEW_EXIT_CODE, "webview exit")
                }
            }
            WebViewDialog(context, config, dialogEventListener).show()
        } else {
            // 模态打开，启动Activity
            val activityEventListener = object : WebViewDialog.EventListener {
                override fun clickCancel() {
                    Logger.e("ModelWebViewAct.EventListener clickCancel")
                    FastMixSDK.getInstance().onResult(WEBVIEW_EXIT_CODE, "webview exit")
                }
            }
            ModelWebViewAct().startModelWebView(context, config, activityEventListener)
        }
    }


    /**
     * Uses the same key names that configJson2Bean reads, spelling of "tittle" included, so its
     * output can be parsed back. displayBtns is wrapped in a JSONArray, and any failure returns an
     * empty string.
     */
    fun configBean2Json(config: WebViewDialogConfig): String {
        var configJson = ""
        try {
            val json = JSONObject()
            json.put("url", config.url)
            json.put("tittle", config.tittle)
            json.put("isModal", config.isModal)
            json.put("orientation", config.orientation)
            json.put("isNeedShowBar", config.isNeedShowBar)
            json.put("displayBtns", JSONArray(config.displayBtns))
            json.put("absoluteWidth", config.absoluteWidth)
            json.put("absoluteHeight", config.absoluteHeight)
            json.put("widthScale", config.widthScale)
            json.put("heightScale", config.heightScale)
            json.put("presetSize", config.presetSize)
            configJson = json.toString()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        return configJson
    }

    /**
     * Reads every key with the strict getters, so one missing or wrongly typed key throws, and the
     * whole result falls back to the default bean with no partial values. For example, JSON with a
     * valid url but no "presetSize" still yields the default config.
     */
    fun configJson2Bean(json: String): WebViewDialogConfig {
        Logger.i("WebViewConfigJson: $json")
        var configBean = WebViewDialogConfig()
        try {
            val configJson = JSONObject(json)
            val displayBtns = mutableListOf<String>()
            // getJSONArray throws if "displayBtns" is absent, so the button list is required even
            // when it is empty.
            val displayBtnsJson = configJson.getJSONArray("displayBtns")
            val length = displayBtnsJson.length()
            for (index in 0 until length) {
                displayBtns.add(displayBtnsJson.getString(index))
            }
            configBean = WebViewDialogConfig.Builder()
                .setUrl(configJson.getString("url"))
                .setTittle(configJson.getString("tittle"))
                .isModal(configJson.getBoolean("isModal"))
                .setOrientation(configJson.getInt("orientation"))
                .showBar(configJson.getBoolean("isNeedShowBar"))
                .setDisplayBtns(displayBtns)
                .setSize(configJson.getDouble("absoluteWidth"), configJson.getDouble("absoluteHeight"))
                .setScale(configJson.getDouble("widthScale"), configJson.getDouble("heightScale"))
                .setPresetSize(configJson.getString("presetSize"))
                .build()

        } catch (t: Throwable) {
            t.printStackTrace()
            Logger.w("Parse WebViewConfig error ${t.message}")
        }
        return configBean
    }


}
