package com.fast.mixsdk.widget.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.fast.mixsdk.utils.Logger
import java.lang.reflect.Proxy

class ModelWebViewAct:Activity() {
    private lateinit var webViewDialog: WebViewDialog

    /**
     * config and listener travel as Serializable extras; the casts in initDialog expect these
     * exact types back. The caller's own listener is also kept in eventlistener, so it is the one
     * told of a cancel.
     */
    fun startModelWebView(context: Context, config: WebViewDialogConfig, listener: WebViewDialog.EventListener) {
        Logger.d("startModelWebView")
        eventlistener = listener
        context.startActivity(Intent(context, ModelWebViewAct::class.java)
            .putExtra(KEY_CONFIG, config)
            .putExtra(LISTENER, listener))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs once per activity, so returning to it shows no second dialog. initDialog must run
        // first: initView's notch callback shows webViewDialog, which initDialog assigns.
        initDialog()
        initView()
    }

    private fun initView() {
        openNotch {
            Logger.i("open notch success $it")
            webViewDialog.show()
        }

        actionBar?.hide()
        window.decorView.setPadding(0, 0, 0, 0)
    }

    private fun initDialog() {
        Logger.d("initDialog")

        // Without the config extra the activity finishes before webViewDialog is assigned.
        if (!intent.hasExtra(KEY_CONFIG)) {
            Logger.e("Can not Show ModelDialog, Cause extra:CONFIG_JSON is null")
            finish()
            return
        }else {
            Logger.i("Model WebView is Show")
        }

        val config = intent.getSerializableExtra(KEY_CONFIG) as WebViewDialogConfig
        val listener = eventlistener ?: intent.getSerializableExtra(LISTENER) as WebViewDialog.EventListener
        webViewDialog = WebViewDialog(this, config, listener)
        // Cancelling the dialog also ends this host activity.
        webViewDialog.setOnCancelListener { finish() }
    }

    // The notch library is optional, so it is reached through reflection
    private fun openNotch(callback: (String) -> Unit) {
        runCatching {
            val managerClass = Class.forName("com.fast.defaultnotch.youkia.NotchScreenManager")
            val manager = managerClass.getMethod("getInstance").invoke(null)
            val callBackClass = Class.forName("com.fast.defaultnotch.util.net.CallBack")
            managerClass.getMethod("setDisplayInNotch", Activity::class.java, callBackClass)
                .invoke(manager, this, Proxy.newProxyInstance(callBackClass.classLoader, arrayOf(callBackClass)) { _, method, args ->
                    Logger.i("method, ${method.name}")
                    // The proxy receives every CallBack method; only "callBack" forwards its first
                    // argument, and all calls return null.
                    if (method.name == "callBack") {
                        Logger.i("CallBack method was called with argument: ${args[0]}")
                        callback(args[0].toString())
                    }
                    null
                })
        }.onFailure {
            Logger.i("open notch failed")
            it.printStackTrace()
            // Without the notch library the dialog is still shown.
            if (this::webViewDialog.isInitialized) webViewDialog.show()
        }
    }

    companion object {
        val KEY_CONFIG = "config"
        val LISTENER = "listener"

        var eventlistener: WebViewDialog.EventListener? = null
    }
}
