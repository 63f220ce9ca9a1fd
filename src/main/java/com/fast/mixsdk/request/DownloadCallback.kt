package com.fast.mixsdk.request

interface DownloadCallback {
    /**
     * Bytes written so far and the whole size, which is -1 when the server does not give it.
     */
    fun onProgress(downloaded: Int, total: Int)

    fun onSuccess()

    fun onError(msg: String)
}
