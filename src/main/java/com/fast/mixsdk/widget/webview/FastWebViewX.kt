/*
 * Provides a FrameLayout that wraps a WebView with an optional title bar, navigation buttons and a
 * progress bar. On construction it inflates its layout by resource name, hides the bar buttons,
 * configures the WebView, exposes a JS bridge named "FastWebView" and registers an activity-result
 * callback with the SDK. A caller then uses setUIConfig, setEventListener and loadUrl. A cancel
 * from a button, from page script or from window.close all reach EventListener.clickCancel. For
 * file uploads, the WebView's callback is stored in uploadMessage until either the activity result
 * or the regained window focus answers it.
 */
package com.fast.mixsdk.widget.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Message
import android.util.AttributeSet
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.fast.mixsdk.FastMixSDK
import com.fast.mixsdk.adapter.FastActivityCallbackAdapter
import com.fast.mixsdk.utils.Logger
import com.ixnevio.popview.ResourceUtil

class FastWebViewX @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), WebView2JSBridge.JSEventListener {
    interface EventListener {
        fun clickCancel()
    }

    // 从用户设置获取的值进行展示相关UI控件
    private var tittle = ""

    private val mWebView: WebView
    private val progressBar: ProgressBar
    private val btnMainCancel: ImageView
    // 顶部状态栏相关控件
    private val viewBar: View
    private val tvTittle: TextView
    private val btnBack: ImageView
    private val btnForward: ImageView
    private val btnRefresh: ImageView
    private val barBtnCancel: ImageView

    /**
     * Stays null until setEventListener is called; every use is a safe call, so cancels that
     * arrive earlier are dropped.
     */
    private var eventListener: EventListener? = null

    init {
        // Inflates with this view as the root, so the layout's children attach directly to this
        // FrameLayout. View ids are looked up by name at runtime through ResourceUtil.
        val view = View.inflate(context, ResourceUtil.getLayoutId(context , "fast_mixsdk_cus_webview"), this)
        mWebView = view.findViewById<WebView>(ResourceUtil.getViewId(context, "fast_mixsdk_wv_cus"))
        progressBar = view.findViewById<ProgressBar>(ResourceUtil.getViewId(context, "fast_mixsdk_wv_progress_bar"))
        btnMainCancel = view.findViewById<ImageView>(ResourceUtil.getViewId(context, "fast_mixsdk_btn_main_cancel"))
        // 顶部状态栏相关
        viewBar = view.findViewById<View>(ResourceUtil.getViewId(context, "fast_mixsdk_webview_bar"))
        tvTittle = viewBar.findViewById<TextView>(ResourceUtil.getViewId(context, "fast_mixsdk_tv_tittle"))
        btnBack = viewBar.findViewById<ImageView>(ResourceUtil.getViewId(context, "fast_mixsdk_btn_back"))
        // The navigation and bar cancel buttons start hidden; only setUIConfig makes any of them
        // visible.
        btnBack.visibility = View.GONE
        btnForward = viewBar.findViewById<ImageView>(ResourceUtil.getViewId(context, "fast_mixsdk_btn_forward"))
        btnForward.visibility = View.GONE
        btnRefresh = viewBar.findViewById<ImageView>(ResourceUtil.getViewId(context, "fast_mixsdk_btn_refresh"))
        btnRefresh.visibility = View.GONE
        barBtnCancel = viewBar.findViewById<ImageView>(ResourceUtil.getViewId(context, "fast_mixsdk_btn_bar_cancel"))
        barBtnCancel.visibility = View.GONE

        bindBtnClick(btnMainCancel)
        bindBtnClick(barBtnCancel)
        bindBtnClick(btnBack)
        bindBtnClick(btnForward)
        bindBtnClick(btnRefresh)

        initWebView()
        // Lets file-chooser results that the SDK receives reach this view's onActivityResult
        // adapter.
        FastMixSDK.getInstance().setActivityCallback(onActivityResult())
    }

    /**
     * Hides the floating cancel button first, then decides per name. With the bar on, each known
     * name shows its bar button and unknown names are ignored. With the bar off, only "CANCEL"
     * matters and shows the floating button; for example, displayBar=false with ["BACK","CANCEL"]
     * shows only btnMainCancel. A blank title is not stored, so the page's own title can fill
     * tvTittle.
     */
    fun setUIConfig(tittle: String, displayBar: Boolean, isFull: Boolean, displayBtns: MutableList<String>) {
        if (!tittle.isNullOrBlank()) {
            this.tittle = tittle
            tvTittle.text = tittle
        }
        btnMainCancel.visibility = View.GONE

        if (displayBar) {
            viewBar.visibility = View.VISIBLE
            displayBtns.forEach { btnName ->
                when (btnName) {
                    "BACK" -> btnBack.visibility = View.VISIBLE
                    "FORWARD" -> btnForward.visibility = View.VISIBLE
                    "REFRESH" -> btnRefresh.visibility = View.VISIBLE
                    "CANCEL" -> barBtnCancel.visibility = View.VISIBLE
                }
            }
        } else {
            viewBar.visibility = View.GONE
            if (displayBtns.contains("CANCEL")) {
                btnMainCancel.visibility = View.VISIBLE
            }
        }
    }

    fun setEventListener(listener: EventListener) {
        eventListener = listener
    }

    fun loadUrl(url: String) {
        // 必须在主线程中调用
        Logger.d("fast_web: $url")
        mWebView.loadUrl(url)
    }

    /**
     * Turns JavaScript off before destroying the WebView.
     */
    fun release() {
        mWebView.settings.javaScriptEnabled = false
        mWebView.destroy()
    }

    private fun initWebView() {
        val webSettings = mWebView.settings
        webSettings.apply {
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            allowFileAccess = false
            javaScriptEnabled = true
            loadWithOverviewMode = true
            layoutAlgorithm =
                WebSettings.LayoutAlgorithm.NORMAL
            setSupportZoom(true)
            setDomStorageEnabled(true) // 在经过验证以后的H5页面处理localStorage时,如遇null导致无法获取的情况，可以通过设置此项来开启DOM存储
        }
        // Bridge methods are invoked from page script on a WebView background thread, which is why
        // the jsInvoke navigation handlers post to the main thread.
        mWebView.addJavascriptInterface(WebView2JSBridge(this), "FastWebView")

        mWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Always returns true, so the WebView never follows a link on its own. http(s)
                // URLs are reloaded into the same view, and any other scheme is handed to the
                // system through ACTION_VIEW. A null request becomes the string "null", which
                // takes the intent path, and a failure there is only logged.
                val url = request?.url.toString()
                Logger.d("fast_web: $url")
                if (url.startsWith("https:") || url.startsWith("http:")) {
                    view?.loadUrl(url)
                    return true
                }
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    context.startActivity(intent)
                    return true
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
                return true
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Errors are only logged; the page is not replaced and the listener is not told.
                Logger.e("Receive Error:\ncode: ${error?.errorCode}\ndescription: ${error?.description}", true)
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                Logger.e("Http Error:\n code: ${errorResponse?.statusCode}", true)
            }
        }
        mWebView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                // The page title fills the bar only when setUIConfig supplied no non-blank title.
                if (tittle.isNullOrBlank()) {
                    tvTittle.text = title
                }
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // At 100 the bar is hidden; any lower value shows it again, so a later navigation
                // brings it back.
                if (newProgress == 100) {
                    progressBar.visibility = View.GONE
                } else {
                    progressBar.visibility = View.VISIBLE
                    progressBar.progress = newProgress
                }
            }

            override fun onCloseWindow(window: WebView?) {
                super.onCloseWindow(window)
                // A window.close() from the page is treated the same as the user pressing cancel.
                eventListener?.clickCancel()
            }

            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                // Opens the tapped link externally, then returns the default result, so no child
                // WebView is created.
                try {
                    // If no link is under the touch point, extra is null, parsing fails and the
                    // throwable is caught and printed.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(view?.hitTestResult?.extra))
                    context.startActivity(intent)
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg)
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                Logger.i("onShowFileChooser", true)
                // Keeps the WebView's callback so a later result or cancel can answer it; it is
                // set back to null after being answered.
                uploadMessage = filePathCallback
                // 保持文件类型
                val intent = fileChooserParams?.createIntent()
                // Started from the SDK's context, so the result comes back through the SDK's
                // activity callback, not through this view.
                FastMixSDK.getInstance().context.startActivityForResult(intent, requestCode)
                return true
            }
        }
    }

    /**
     * Request code that onActivityResult compares against to recognise the file-chooser result.
     */
    private val requestCode: Int = 3001
    private var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * Only RESULT_OK answers the callback here, with a one-element array, or null if no data URI
     * came back. Any other result code leaves uploadMessage pending, and onWindowFocusChanged then
     * answers it with null.
     */
    private fun onActivityResult(): FastActivityCallbackAdapter {
        return object : FastActivityCallbackAdapter() {
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                if (requestCode == this@FastWebViewX.requestCode) {
                    if (resultCode == Activity.RESULT_OK) {
                        Logger.i("onActivityResult from FileChooser", true)
                        val result = data?.data
                        Logger.i("get uri: $result", true)
                        // 没有取到文件时传 null，表示取消选择
                        uploadMessage?.onReceiveValue(result?.let { arrayOf(it) })
                        uploadMessage = null
                    }
                }
            }
        }
    }

    /**
     * When the window regains focus, any callback still pending is answered with null, which the
     * WebView treats as a cancelled choice. If the result path already answered it, uploadMessage
     * is null and nothing happens.
     */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) {
            Logger.i("onStart notnull")
            uploadMessage?.onReceiveValue(null)
            uploadMessage = null
        }
    }

    /**
     * All buttons share one listener, which tells them apart by comparing the clicked view's id
     * with ids resolved by name at click time; null views are skipped.
     */
    private fun bindBtnClick(btnView: View?) {
        btnView?.setOnClickListener {
            val clickedId = it.id
            if (clickedId == ResourceUtil.getViewId(context, "fast_mixsdk_btn_main_cancel")
                || clickedId == ResourceUtil.getViewId(context, "fast_mixsdk_btn_bar_cancel")
            ) {
                eventListener?.clickCancel()
            } else if (clickedId == ResourceUtil.getViewId(context, "fast_mixsdk_btn_back")) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack()
                }
            } else if (clickedId == ResourceUtil.getViewId(context, "fast_mixsdk_btn_forward")) {
                if (mWebView.canGoForward()) {
                    mWebView.goForward()
                }
            } else if (clickedId == ResourceUtil.getViewId(context, "fast_mixsdk_btn_refresh")) {
                mWebView.reload()
            }
        }
    }

    // ---------------------实现JSEventListener--------------------------

    override fun jsInvokeBack() {
        // Posts to the main thread because the bridge calls in from a background thread and
        // WebView navigation must run on the main thread.
        FastMixSDK.getInstance().runOnMainThread {
            if (mWebView.canGoBack()) {
                mWebView.goBack()
            }
        }
    }

    override fun jsInvokeForward() {
        FastMixSDK.getInstance().runOnMainThread {
            if (mWebView.canGoForward()) {
                mWebView.goForward()
            }
        }
    }

    override fun jsInvokeRefresh() {
        FastMixSDK.getInstance().runOnMainThread {
            mWebView.reload()
        }
    }

    /**
     * Calls the listener directly on the bridge's calling thread, without the main-thread post the
     * other bridge handlers use.
     */
    override fun jsInvokeCancel() {
        eventListener?.clickCancel()
    }

    /**
     * Only disables JavaScript; the WebView stays alive and the page stays loaded.
     */
    fun stop() {
        mWebView.settings.javaScriptEnabled = false
    }

    /**
     * Destroys the WebView without first disabling JavaScript, unlike release.
     */
    fun cancel() {
        mWebView.destroy()
    }
}
