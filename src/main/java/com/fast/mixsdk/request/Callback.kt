package com.fast.mixsdk.request

import org.json.JSONObject

interface Callback {
    /**
     * The raw response text, for a request made with realData.
     */
    fun onSuccess(data: String)

    /**
     * The envelope's "data" object.
     */
    fun onSuccess(data: JSONObject)

    fun onError(msg: String)
}
