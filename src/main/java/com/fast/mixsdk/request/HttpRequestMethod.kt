/*
 * HTTP methods a request may use, each with its method string.
 */
package com.fast.mixsdk.request

enum class HttpRequestMethod(val str: String) {
    GET("GET"),
    POST("POST")
}
