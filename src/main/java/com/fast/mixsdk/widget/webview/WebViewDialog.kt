/*
 * Shows a full-screen dialog that hosts a FastWebViewX and loads config.url, sized and oriented
 * from a WebViewDialogConfig. The constructor hides the title and navigation bar, onCreate
 * inflates the layout and binds the web view, and every onStart reapplies system-bar hiding,
 * orientation and size before show() loads the page. Cancelling stops the web view, puts back the
 * activity orientation saved in initOrientation and tells the listener. fastWebView is only set in
 * onCreate, which Dialog.show runs before onStart, so the later methods depend on that order.
 */
package com.fast.mixsdk.widget.webview

import android.app.Activity
import android.app.Dialog
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import com.fast.mixsdk.utils.Logger
import com.fast.mixsdk.utils.OrientationSensorManager
import com.ixnevio.popview.ResourceUtil
import com.fast.mixsdk.utils.ScreenUtil
import java.io.Serializable

class WebViewDialog(private val mContext: Activity, private val config: WebViewDialogConfig, private val listener: EventListener) :
    Dialog(
        mContext,
        ResourceUtil.getStyle(mContext, "fast_mixsdk_custom_dialog_fullScreen")
    ) {

    /**
     * Assigned in onCreate and read by onStart, show, onStop and cancel.
     */
    private lateinit var fastWebView: FastWebViewX
    /**
     * Captured at each onStart before any change, and written back to the activity in cancel.
     */
    private var screenOrientation: Int = 0
    /**
     * Stays "landscape" until the sensor callback reports a value.
     */
    private var sensorOrientation: String = "landscape"

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.decorView?.let {
            it.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }

        // Only touches outside are blocked; the back key still cancels through cancel() below.
        setCanceledOnTouchOutside(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ResourceUtil.getLayoutId(mContext, "fast_mixsdk_dialog_cus_webview"))

        fastWebView = findViewById(ResourceUtil.getViewId(mContext, "fast_mixsdk_view_fastwebview"))
        // The third argument is true only when presetSize is exactly "FULL".
        fastWebView.setUIConfig(config.tittle, config.isNeedShowBar, config.presetSize=="FULL", WebViewDialogConfig.getBtns(config.displayBtns))
        fastWebView.setEventListener(bindEventListener())
    }

    override fun onStart() {
        super.onStart()
        initView()
        initOrientation()
        initSizeMode()
    }

    override fun show() {
        // super.show() creates the dialog and runs onStart, so size and orientation are set before
        // the URL loads; the logged sizes are read before a layout pass and can still be zero.
        super.show()
        Logger.i("WV-contentWidth: ${fastWebView.width}, WV-contentHeight: ${fastWebView.height}")
        Logger.i("showDialog: ${window?.decorView?.layoutParams?.width}, ${window?.decorView?.layoutParams?.height}")
        fastWebView.loadUrl(config.url)
    }

    private fun initView() {
        // API 30 and up hide the bars through the insets controller; older versions reapply the
        // hiding flags whenever system UI visibility changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window?.setDecorFitsSystemWindows(false)
            window?.insetsController?.hide(WindowInsets.Type.systemBars())
        } else {
            window?.decorView?.setOnSystemUiVisibilityChangeListener {
                window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
            }
        }
    }

    private fun initOrientation() {
        screenOrientation = mContext.requestedOrientation
        // Modal: 0 locks the current orientation, 1 forces portrait, 2 forces landscape, and any
        // other value leaves it unchanged; no sensor is used.
        if (config.isModal) {
            when (config.orientation) {
                0 -> ScreenUtil.lockScreenOrientation(mContext)
                1 -> mContext.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                2 -> mContext.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
            return
        }
        // Non-modal with 0 locks; otherwise the activity keeps its orientation and the web view
        // itself is rotated once the sensor reports.
        if (config.orientation == 0) {
            ScreenUtil.lockScreenOrientation(mContext)
            return
        }

        val sensorManager = OrientationSensorManager()
        sensorManager.getOrientation(mContext, object : OrientationSensorManager.CallBack {
            override fun onSuccess(s: String) {
                sensorOrientation = s
                Logger.i("sensor: $sensorOrientation")
                // Released after the first reading, so the rotation is decided once per onStart.
                sensorManager.releaseSensor()

                val orientation = mContext.resources.configuration.orientation
                // Device in landscape with portrait content (1): "reverse_landscape" gives 90°,
                // any other reading -90°. Device in portrait with landscape content (2) always
                // gives 90°. Matching cases leave the rotation unchanged.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE && config.orientation == 1) {
                    fastWebView.rotation = if (sensorOrientation == "landscape") -90F
                    else if (sensorOrientation == "reverse_landscape") 90F
                    else -90F
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT && config.orientation == 2) {
                    fastWebView.rotation = 90F
                }

                Logger.i("screenOrientation: $screenOrientation,orientation: $orientation" +
                        " contentOrientation: ${config.orientation}")
            }
        })
    }

    /**
     * Priority: modal uses the FULL preset on the screen size, then absolute pixels if both are
     * nonzero, then percentages if both are above zero, else presetSize.
     */
    private fun initSizeMode() {
        val screenHeight = ScreenUtil.getScreenHeight(mContext)
        val screenWidth = ScreenUtil.getScreenWidth(mContext)
        if (config.isModal) {
            val sizeWidth = WebViewDialogConfig.getPresetSizeWidth("FULL")
            val sizeHeight = WebViewDialogConfig.getPresetSizeHeight("FULL")

            Logger.i("Size Mode: Modal")
            applySize(screenWidth, screenHeight, sizeWidth, sizeHeight)
            return
        }
        // toInt truncates, so a value such as 0.5 counts as zero here.
        if (config.absoluteWidth.toInt() != 0 && config.absoluteHeight.toInt() != 0) {
            Logger.i("Size Mode: AbsSize width:${config.absoluteWidth}, height:${config.absoluteHeight}")
            // The absolute sizes replace the screen sizes and are scaled by 1.0.
            applySize(config.absoluteWidth.toInt(), config.absoluteHeight.toInt(), isPxMode = true)
            return
        }
        if (config.widthScale>0 && config.heightScale>0) {
            Logger.i("Size Mode: Percentage width:${config.widthScale}, height:${config.heightScale}")
            applySize(screenWidth, screenHeight, config.widthScale, config.heightScale, isScale = true)
            return
        }
        val sizeWidth = WebViewDialogConfig.getPresetSizeWidth(config.presetSize)
        val sizeHeight = WebViewDialogConfig.getPresetSizeHeight(config.presetSize)

        Logger.i("Size Mode: Preset ${config.presetSize}")
        applySize(screenWidth, screenHeight, sizeWidth, sizeHeight)
    }

    private fun applySize(mWidth: Int, mHeight: Int, widthScale: Double=1.0, heightScale: Double=1.0,
                          isPxMode: Boolean=false, isScale: Boolean=false) {
        Logger.i("screen size: width:$mWidth, height:$mHeight")
        window?.decorView?.setPadding(0, 0, 0, 0)
        val params: WindowManager.LayoutParams? = window?.attributes

        val webViewWidth: Int
        val webViewHeight: Int

        // Example: a 1080x2400 screen with scales 0.8 and 0.5 gives a 864x1200 frame.
        var frameWidth: Int = (mWidth * widthScale).toInt()
        var frameHeight: Int = (mHeight * heightScale).toInt()
        val orientation = mContext.resources.configuration.orientation
        // Content orientation differs from the device. Example with scale: landscape 2400x1080,
        // config 1, scales 0.8/0.5 give a 1200x864 frame and a 864x1200 web view, which the
        // rotation then turns upright. Preset sizes keep the frame unswapped and swap only the web
        // view.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && config.orientation == 1 ||
            orientation == Configuration.ORIENTATION_PORTRAIT && config.orientation==2) {
            if (isPxMode) {
                frameWidth = (mHeight * widthScale).toInt()
                frameHeight = (mWidth * heightScale).toInt()
            }
            if (isScale) {
                frameWidth = (mWidth * heightScale).toInt()
                frameHeight = (mHeight * widthScale).toInt()
            }
            // The web view is rotated by 90 degrees, so its sides are swapped
            webViewWidth = frameHeight
            webViewHeight = frameWidth
        } else {
            webViewWidth = frameWidth
            webViewHeight = frameHeight
        }

        Logger.i("containerWidth: $frameWidth, containerHeight: $frameHeight")
        // The window gets the frame size and is centred.
        params?.width = frameWidth
        params?.height = frameHeight
        params?.gravity = Gravity.CENTER

        val layoutParams = fastWebView.layoutParams
        layoutParams.width = webViewWidth
        layoutParams.height = webViewHeight
        fastWebView.layoutParams = layoutParams

        //设置窗口背景色暗值
        params?.dimAmount = 0.8f;
        window?.attributes = params
    }

    private fun bindEventListener() = object : FastWebViewX.EventListener{
        override fun clickCancel() {
            // Posting to the activity's UI thread lets the callback arrive from any thread.
            mContext.runOnUiThread { cancel() }
        }
    }

    override fun onStop() {
        super.onStop()
        fastWebView.stop()
    }

    override fun cancel() {
        // In ModelWebViewAct, super.cancel() fires the cancel listener, which finishes the
        // activity.
        super.cancel()
        fastWebView.cancel()
        mContext.requestedOrientation = screenOrientation
        listener.clickCancel()
    }

    /**
     * Serializable so it can travel as an intent extra.
     */
    interface EventListener: Serializable {
        fun clickCancel()
    }
}
