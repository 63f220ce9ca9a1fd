package com.fast.mixsdk.widget.webview

import java.io.Serializable

/**
 * How the web view dialog shows: a no-argument instance holds the defaults. The size comes from
 * absoluteWidth/absoluteHeight in pixels, else widthScale/heightScale of the screen, else the
 * presetSize (FULL, LARGE, MEDIUM or SMALL).
 */
data class WebViewDialogConfig(
    var url: String = "",
    var tittle: String = "",
    var isModal: Boolean = false,
    var orientation: Int = 0,
    var isNeedShowBar: Boolean = false,
    var displayBtns: MutableList<String> = arrayListOf("CANCEL"),
    var absoluteWidth: Double = 0.0,
    var absoluteHeight: Double = 0.0,
    var widthScale: Double = 0.0,
    var heightScale: Double = 0.0,
    var presetSize: String = "LARGE",
    var isTransparent: Boolean = false
) : Serializable {

    class Builder {
        private val config = WebViewDialogConfig()

        fun setUrl(url: String) = apply { config.url = url }
        fun setTittle(tittle: String) = apply { config.tittle = tittle }
        fun isModal(isModal: Boolean) = apply { config.isModal = isModal }
        fun setOrientation(orientation: Int) = apply { config.orientation = orientation }
        fun showBar(isNeedShowBar: Boolean) = apply { config.isNeedShowBar = isNeedShowBar }
        fun setDisplayBtns(displayBtns: MutableList<String>) = apply { config.displayBtns = ArrayList(displayBtns) }
        fun setSize(width: Double, height: Double) = apply {
            config.absoluteWidth = width
            config.absoluteHeight = height
        }
        fun setScale(widthScale: Double, heightScale: Double) = apply {
            config.widthScale = widthScale
            config.heightScale = heightScale
        }
        fun setPresetSize(presetSize: String) = apply { config.presetSize = presetSize }
        fun setTransparent(isTransparent: Boolean) = apply { config.isTransparent = isTransparent }
        fun build() = config
    }

    companion object {
        @JvmStatic
        fun getBtns(displayBtns: List<String>): MutableList<String> = ArrayList(displayBtns)

        /**
         * The share of the screen that a preset takes; an unknown preset is LARGE.
         */
        @JvmStatic
        fun getPresetSizeWidth(preset: String): Double = when (preset) {
            "FULL" -> 1.0
            "MEDIUM" -> 0.7
            "SMALL" -> 0.5
            else -> 0.9
        }

        /**
         * Presets take the same share of both sides.
         */
        @JvmStatic
        fun getPresetSizeHeight(preset: String): Double = getPresetSizeWidth(preset)
    }
}
