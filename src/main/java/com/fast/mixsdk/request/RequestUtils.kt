/*
 * Runs HTTP and HTTPS calls over HttpURLConnection and uploads and downloads files, reporting
 * results through callbacks. request starts a new thread per call and picks httpRequest or
 * httpsRequest from the URL prefix. Both prepare the connection with createRequest and hand it to
 * dealResponse, which reads the body and posts the outcome to the main-thread handler.
 * downloadFile runs on a shared pool of five threads. uploadFile does its blocking I/O on whatever
 * thread calls it.
 */
package com.fast.mixsdk.request

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.fast.mixsdk.utils.FileAndByteUtils
import com.fast.mixsdk.utils.FileUtils
import com.fast.mixsdk.utils.Logger

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.concurrent.Executors

import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

import org.json.JSONException
import org.json.JSONObject

/**
 * Value of the JSON "result" field that dealResponse treats as success; any other integer sends
 * the "msg" text to onError.
 */
private const val REQUEST_OK = 1

/**
 * Milliseconds, applied separately as both connect timeout and read timeout, so one call can wait
 * up to about 20 seconds in total.
 */
private const val TIME_OUT = 10000

private const val HTTP_PREFIX = "http://"

private const val TAG = "RequestUtils"

/**
 * Bound to the main looper so callbacks posted through it run on the UI thread.
 */
private val handler = Handler(Looper.getMainLooper())

/**
 * At most five downloads transfer at once; further downloadFile calls wait in the pool's queue.
 */
private val downThreadPool = Executors.newFixedThreadPool(5)

/**
 * Shorthand that always sends POST; the method overload below takes an explicit verb.
 */
fun request(url: String, headers: HashMap<String, String>?, params: HashMap<String, String>?, callback: Callback, body: String? = null, realData: Boolean = false) {
    request(url, HttpRequestMethod.POST, headers, params, callback, body, realData)
}

fun request(
    url: String,
    requestMethod: HttpRequestMethod,
    headers: HashMap<String, String>?,
    params: HashMap<String, String>?,
    callback: Callback,
    body: String? = null,
    realData: Boolean = false
) {
    // Each call gets its own new thread rather than a pooled one, so the caller is never blocked.
    Thread {
        try {
            if (url.startsWith(HTTP_PREFIX)) {
                httpRequest(url, requestMethod, headers, params, callback, body, realData)
            } else {
                httpsRequest(url, requestMethod, headers, params, callback, body, realData)
            }

        } catch (e: Exception) {
            // Connection or setup failures end up here and call onError directly on this worker
            // thread, not through the main-thread handler.
            callback.onError(e.message ?: "")
            e.printStackTrace()
            Log.e(TAG, "request is failed")
        }
    }.start()
}

@Throws(IOException::class)
private fun httpRequest(
    url: String,
    requestMethod: HttpRequestMethod,
    headers: HashMap<String, String>?,
    params: HashMap<String, String>?,
    callback: Callback,
    body: String? = null,
    realData: Boolean
) {
    val urlObj = URL(url)
    Logger.i(TAG, "request url:$urlObj")
    val conn = urlObj.openConnection() as HttpURLConnection

    createRequest(conn, requestMethod, headers, params, body)
    dealResponse(conn, callback, realData)

}

@Throws(IOException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
private fun httpsRequest(
    url: String,
    requestMethod: HttpRequestMethod,
    headers: HashMap<String, String>?,
    params: HashMap<String, String>?,
    callback: Callback,
    body: String? = null,
    realData: Boolean
) {

    // 创建 SSLContext 并设置 SSLSocketFactory
    val sslContext = SSLContext.getInstance("TLS")
    // Null key and trust managers make the context use the platform defaults for both.
    sslContext.init(null, null, SecureRandom())
    val sslSocketFactory = sslContext.socketFactory


    val urlObj = URL(url)
    Logger.i(TAG, "request url:$urlObj")

    val conn = urlObj.openConnection() as HttpsURLConnection

    // The factory must be set before createRequest calls connect(), or the TLS handshake would not
    // use it.
    conn.sslSocketFactory = sslSocketFactory

    createRequest(conn, requestMethod, headers, params, body)
    dealResponse(conn, callback, realData)
}

/**
 * Opens, writes and reads on the calling thread, so it must not be called from the main thread.
 * Only the callbacks are posted to the handler.
 */
@Throws(IOException::class)
fun uploadFile(url: String, dir: String, filename: String, headers: HashMap<String, String>?, callback: CommonCallback?) {
    val urlObj = URL(url)
    Logger.i(TAG, "request url:$urlObj")
    val conn = urlObj.openConnection() as HttpURLConnection

    createUploadRequest(conn, "$dir${File.separator}$filename", headers)
    // Any status other than 200, including other 2xx codes, is reported as an error with the
    // server's response message.
    if (conn.responseCode == HttpURLConnection.HTTP_OK) {
        conn.inputStream.use { input ->
            try {
                val data = streamToString(input)
                handler.post {
                    callback?.onSuccess(data)
                }
            } catch (e: Exception) {
                handler.post {
                    callback?.onError(e.message ?: "")
                }
            }
        }
    } else {
        handler.post {
            callback?.onError(conn.responseMessage)
        }
    }
    conn.disconnect()
}


/**
 * Fire-and-forget form: with no callback, success and failure are only visible in the log.
 */
fun downloadFile(url: String, dir: String, filename: String) {
    downloadFile(url, dir, filename, null)
}

/**
 * With a callback the body is streamed to disk in chunks with progress. Without one, the whole
 * body is read into memory and written in a single step.
 */
fun downloadFile(url: String, dir: String, filename: String, downloadCallback: DownloadCallback?) {
    downThreadPool.submit {
        // Kept outside the try so the outer catch can still disconnect after a failure that
        // happens once the connection is open.
        var connection: HttpURLConnection? = null
        try {
            val urlObj = URL(url)
            Logger.i(TAG, "request url:$urlObj")
            val conn = urlObj.openConnection() as HttpURLConnection
            connection = conn

            // With no params or body and GET as the method, createRequest sets doOutput false and
            // writes nothing.
            createRequest(conn, HttpRequestMethod.GET, null, null)
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val input = conn.inputStream

                try {
                    if (downloadCallback != null) {
                        // contentLength is -1 when the server sends no length, so onProgress can
                        // receive a total of -1.
                        val fileTotalSize = conn.contentLength
                        var downloadLength = 0
                        FileUtils.createOrExistsFile("$dir${File.separator}$filename")
                        FileOutputStream("$dir${File.separator}$filename").use { os ->
                            val buffer = ByteArray(4096)
                            var len: Int
                            while (input.read(buffer).also { len = it } != -1) {
                                downloadLength += len
                                os.write(buffer, 0, len)
                                // Posts once per read. For a 10000-byte body read in full
                                // 4096-byte chunks, onProgress sees 4096, 8192 and 10000. Each
                                // post captures the running total at that moment.
                                handler.post {
                                    downloadCallback.onProgress(downloadLength, fileTotalSize)
                                }
                            }
                        }
                        handler.post {
                            downloadCallback.onSuccess()
                        }
                    } else {
                        // Loads the entire response into a byte array, so memory use grows with
                        // file size.
                        val bytes = input.readBytes()
                        FileAndByteUtils.getFileByBytes(bytes, dir, filename)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "文件下载失败")
                    handler.post {
                        downloadCallback?.onError(e.message ?: "")
                    }
                    e.printStackTrace()
                } finally {
                    input.close()
                }
            } else {
                handler.post {
                    downloadCallback?.onError(conn.responseMessage)
                }
                Log.e(TAG, "文件下载失败 code:" + conn.responseCode + " msg:" + conn.responseMessage + " ")
            }
            // Also reached after the inner catch, so the connection is closed whether or not the
            // copy succeeded.
            conn.disconnect()

        } catch (e: Exception) {
            e.printStackTrace()
            connection?.disconnect()
            handler.post {
                downloadCallback?.onError(e.message ?: "")
            }
            Log.e(TAG, "文件下载失败")
        }

    }
}

@Throws(IOException::class)
private fun createRequest(
    conn: HttpURLConnection,
    requestMethod: HttpRequestMethod,
    headers: HashMap<String, String>?,
    params: HashMap<String, String>?,
    body: String? = null
) {
    conn.doInput = true
    // Only POST opens the request body for writing, which matches the write block further down.
    conn.doOutput = requestMethod == HttpRequestMethod.POST
    conn.connectTimeout = TIME_OUT
    conn.readTimeout = TIME_OUT

    conn.setRequestProperty("retryOnConnectionFailure", "true")
    conn.setRequestProperty("Content-Type", "application/json")
    conn.setRequestProperty("accept", "*/*")
    conn.setRequestProperty("Charset", "UTF-8")
    // Custom headers are applied after the defaults, so a caller's key such as Content-Type
    // replaces the default value.
    if (headers != null) {
        for (key in headers.keys) {
            conn.setRequestProperty(key, headers[key])
        }
    }

    // The method must be set before connect(), which comes next.
    conn.requestMethod = requestMethod.str

    conn.connect()


    if (requestMethod == HttpRequestMethod.POST) {
        val os = conn.outputStream
        // When both are null, getParams returns "", so a POST is sent with an empty body.
        try {
            // an explicit body takes precedence over the params map
            os.write(
                body?.toByteArray() ?: getParams(params).toByteArray()
            )
        } catch (e: Throwable) {
            // Write errors are logged and swallowed. The stream is still closed and the response
            // is read as usual.
            Log.e(TAG, "os.write exception body=$body params=$params")
        }
        os.close()
    }
}

/**
 * Sends the file's raw bytes as the POST body, not as a multipart form, under a JSON content type.
 */
@Throws(IOException::class)
private fun createUploadRequest(
        conn: HttpURLConnection,
        filePath: String,
        headers: HashMap<String, String>?
) {
    conn.doInput = true
    conn.doOutput = true
    conn.connectTimeout = TIME_OUT
    conn.readTimeout = TIME_OUT

    conn.setRequestProperty("retryOnConnectionFailure", "true")
    conn.setRequestProperty("Content-Type", "application/json")
    conn.setRequestProperty("accept", "application/json")
    conn.setRequestProperty("Charset", "UTF-8")
    if (headers != null) {
        for ((key, value) in headers) {
            conn.setRequestProperty(key, value)
        }
    }

    conn.requestMethod = HttpRequestMethod.POST.str

    conn.connect()


    val os = conn.outputStream
    // The whole file is read into memory before writing. A missing path throws out of uploadFile
    // to the caller.
    os.write(FileInputStream(filePath).use { it.readBytes() })
    os.close()
}


/**
 * With [realData] the raw response text is handed to the callback; otherwise the
 * response is parsed as JSON and its "data" object or "msg" is delivered on the main thread.
 */
@Throws(IOException::class)
private fun dealResponse(
    conn: HttpURLConnection,
    callback: Callback,
    realData: Boolean
) {
    // A JSON reply of {"result":1,"data":{...}} leads to onSuccess with the inner object.
    // {"result":0,"msg":"x"} leads to onError("x").
    if (conn.responseCode == HttpURLConnection.HTTP_OK) {
        conn.inputStream.use { input ->
            try {
                val data = streamToString(input)

                Logger.i(TAG, "data:$data")

                // The raw text goes to onSuccess directly on the worker thread, not through the
                // handler.
                if (realData) {
                    callback.onSuccess(data)
                } else {
                    val jsonObj = JSONObject(data)
                    // A missing or non-integer "result", a missing "data" object, or non-JSON text
                    // all throw and land in the catch below.
                    val result = jsonObj.getInt("result")

                    if (result == REQUEST_OK) {
                        val jsonData = jsonObj.getJSONObject("data")
                        handler.post {
                            callback.onSuccess(jsonData)
                        }
                    } else {
                        val msg = jsonObj.getString("msg")
                        handler.post {
                            callback.onError(msg)
                        }
                    }
                }
            } catch (e: Exception) {
                // Any parse failure turns into this same fixed message, so the original exception
                // text reaches only the log.
                Log.e(TAG, "解析参数有误")
                handler.post {
                    callback.onError("解析参数有误")
                }
                e.printStackTrace()
            }
        }
    } else {
        Log.e(TAG, "data get error code: " + conn.responseCode + " msg:" + conn.responseMessage)
        handler.post {
            callback.onError(conn.responseMessage)
        }
    }

    // Runs after success and after error, but not if responseCode or inputStream throws first.
    conn.disconnect()
}

fun streamToString(instr: InputStream): String {
    var result = ""
    try {
        // readLines drops line terminators, so "a\nb" comes back as "ab". A read failure is
        // thrown on to the caller.
        val lines = instr.bufferedReader().readLines()
        val sb = StringBuilder()
        lines.forEach {
            sb.append(it)
        }
        result = sb.toString()
    } catch (e: Exception) {
        e.printStackTrace()
        throw e
    }
    return result
}


@Throws(JSONException::class)
private fun getParams(map: HashMap<String, String>?): String {
    var params = ""
    // A null or empty map gives an empty string rather than "{}".
    if (map != null && map.isNotEmpty()) {
        val jsonObj = JSONObject()
        for (key in map.keys) {
            jsonObj.put(key, map[key])
        }
        Logger.i(TAG, "request params:$jsonObj")
        params = jsonObj.toString()
    }
    return params
}
