/*
 * Callback that receives a string result on success, or an error message.
 */
package com.fast.mixsdk.request

interface CommonCallback {
    fun onSuccess(data: String)

    fun onError(msg: String)
}
