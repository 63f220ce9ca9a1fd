package com.fast.mixsdk.widget.webview

import android.webkit.JavascriptInterface

/**
 * Added to the web view as window.FastWebView: a page calls back(), forward(), refresh() or
 * cancel() on it.
 */
class WebView2JSBridge(private val listener: JSEventListener) {

    interface JSEventListener {
        fun jsInvokeBack()
        fun jsInvokeForward()
        fun jsInvokeRefresh()
        fun jsInvokeCancel()
    }

    @JavascriptInterface
    fun back() = listener.jsInvokeBack()

    @JavascriptInterface
    fun forward() = listener.jsInvokeForward()

    @JavascriptInterface
    fun refresh() = listener.jsInvokeRefresh()

    @JavascriptInterface
    fun cancel() = listener.jsInvokeCancel()
}
