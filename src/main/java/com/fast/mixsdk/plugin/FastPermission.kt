/*
 * Turns a JSON request from Unity into Android runtime permissions, asks for them through
 * PermissionX, and reports the outcome back as a JSON string. The request carries
 * "mustPermissions" and "otherPermissions" arrays of Unity-side names such as "CAMERA" or
 * "ANDROID_READ_MEDIA_IMAGES", plus dialog texts. requestPermissionsFromUnity expands those names
 * into system permissions that depend on the device API level, using dealPermissions for the
 * request list and dealPermission for the set of must permissions. When the result arrives,
 * processingPermissions and putPermissionToListWithMerged map the granted and denied system
 * permissions back to Unity names. checkPermission uses the same dealPermission mapping to answer
 * a single query without prompting.
 */
package com.fast.mixsdk.plugin

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.Log
import com.fast.mixsdk.permission.PermissionX
import org.json.JSONArray
import org.json.JSONObject

/**
 * 权限管理类，通过PermissionX实现
 */
class FastPermission {

    /**
     * Holds the shared instance and the result codes that go into the "code" field of every result
     * JSON.
     */
    companion object {
        private var instance: FastPermission? = null
        const val TAG = "FastSDK_Permission"
        /**
         * Sent when the result JSON was built and delivered from the PermissionX result callback.
         */
        const val REQUEST_PERMISSION_RESULT_SUC = 801
        /**
         * Sent when parsing, request setup or building the result throws; the "msg" field then
         * holds only a fixed text.
         */
        const val REQUEST_PERMISSION_RESULT_FAIL = 802

        /**
         * Creates the instance on the first call and returns that same stored object on every
         * later call.
         */
        fun getInstance(): FastPermission {
            return instance ?: FastPermission().also { instance = it }
        }

    }

    /**
     * Expects a Unity-side name such as "BLUETOOTH", not a system permission string. For example,
     * "BLUETOOTH" on API 31+ is true only when SCAN, ADVERTISE and CONNECT are all granted.
     */
    fun checkPermission(context: Context, permission: String): Boolean {
        // Every system permission of the name must be granted. An empty mapping means there is
        // nothing to ask the system for. This covers unknown names and POST_NOTIFICATIONS below
        // API 33, and both report as granted.
        return dealPermission(permission).all { PermissionX.isGranted(context, it) }
    }

    /**
     * The callback gets its result later, from the PermissionX request callback. It gets a result
     * straight away, with code 802, if the data cannot be parsed or the request setup throws.
     */
    fun requestPermissionsFromUnity(activity: Activity,
                                    data: String,
                                    callback: CallBack) {
        // A malformed data string makes the JSONObject constructor throw. The onFailure below
        // catches that and still answers the callback.
        runCatching {
            Log.w(TAG, "requestPermissions,data=${data}")
            val json = JSONObject(data)

            // Collects the raw Unity names from both arrays, in order. Only this list is turned
            // into the actual request.
            val requestedPermissionList = ArrayList<String>()
            // Collects the system permissions behind the must names. The dialog callbacks use it
            // to decide which denied permissions are worth showing again.
            val requestedMustPermissionList = ArrayList<String>() // 系统层permission
            val requestedOtherPermissionList = ArrayList<String>() // 系统层permission

            // 将必须申请的权限转换为list
            val mustPermissionJsonArray = json.optJSONArray("mustPermissions")
            // optJSONArray gives null when the key is missing or is not an array, so a request may
            // omit either list.
            if (mustPermissionJsonArray != null) {
                if (mustPermissionJsonArray.length() > 0) {
                    for (index in 0 until mustPermissionJsonArray.length()) {
                        requestedPermissionList.add(mustPermissionJsonArray.getString(index))

                        // 是否需要转换Permission
                        val permissionStr = mustPermissionJsonArray.getString(index)
                        // For example, "ANDROID_READ_MEDIA_IMAGES" on API 30 adds
                        // READ_EXTERNAL_STORAGE here.
                        requestedMustPermissionList.addAll(dealPermission(permissionStr))
                    }
                }
            }

            // 将其他申请的权限转换为list
            val otherPermissionJsonArray = json.optJSONArray("otherPermissions")
            if (otherPermissionJsonArray != null) {
                if (otherPermissionJsonArray.length() > 0) {
                    for (index in 0 until otherPermissionJsonArray.length()) {
                        requestedPermissionList.add(otherPermissionJsonArray.getString(index))

                        // 是否需要转换
                        val permissionStr = otherPermissionJsonArray.getString(index)
                        requestedOtherPermissionList.addAll(dealPermission(permissionStr))
                    }
                }
            }

            // Unknown names are dropped, and so is "POST_NOTIFICATIONS" below API 33. Duplicates
            // are kept: images plus audio on API 29–32 add READ_EXTERNAL_STORAGE twice.
            val permissionList = dealPermissions(requestedPermissionList)
            Log.i(TAG, "Request Permissions: $permissionList")

            // 获取事件文案
            val reasonMsg = json.optString("reasonMsg")
            val positiveMsg = json.optString("positiveMsg")
            val negativeMsg = json.optString("negativeMsg")
            val settingMsg = json.optString("settingsMsg")

            PermissionX.init(activity)
                .permissions(permissionList)
                .onExplainRequestReason { scope, deniedList ->
                    deniedList.forEach {
                        Log.w(TAG, "onExplainRequestReason deniedList,item=$it")
                    }
                    // Keeps only the denied permissions that came from mustPermissions. A denied
                    // permission that came only from otherPermissions is not explained again.
                    val mustDeniedList = ArrayList<String>()
                    deniedList.forEach {
                        if (requestedMustPermissionList.contains(it))
                            mustDeniedList.add(it)
                    }
                    mustDeniedList.forEach {
                        Log.w(TAG, "onExplainRequestReason mustDeniedList,item=$it")
                    }
                    // The reason dialog offers the filtered must list again, with the
                    // Unity-supplied text and button labels.
                    scope.showRequestReasonDialog(
                        mustDeniedList,
                        reasonMsg,
                        positiveMsg,
                        negativeMsg
                    )
                }
                .onForwardToSettings { scope, deniedList ->
                    deniedList.forEach {
                        Log.w(TAG, "onForwardToSettings deniedList,item=$it")
                    }
                    // Uses the same must-only filter as the reason dialog, so only must
                    // permissions lead the user to the settings screen.
                    val mustDeniedList = ArrayList<String>()
                    deniedList.forEach {
                        if (requestedMustPermissionList.contains(it))
                            mustDeniedList.add(it)
                    }
                    mustDeniedList.forEach {
                        Log.w(TAG, "onForwardToSettings mustDeniedList,item=$it")
                    }
                    // Uses settingsMsg rather than reasonMsg as the dialog text; the button labels
                    // are the same ones as before.
                    scope.showForwardToSettingsDialog(
                        mustDeniedList,
                        settingMsg,
                        positiveMsg,
                        negativeMsg
                    )
                }
                .request { allGranted, grantedList, deniedList ->
                    val jsonObj = JSONObject()
                    val dataObj = JSONObject()
                    val grantedPermissionList = ArrayList<String>()
                    val deniedPermissionList = ArrayList<String>()

                    Log.i(TAG, "Granted Permissions: $grantedList")
                    // Grouped permissions collapse to one entry here: granting SCAN, ADVERTISE and
                    // CONNECT yields a single "BLUETOOTH". A name can appear in both lists when
                    // only part of its group was granted.
                    grantedList.forEach {
                        val per = processingPermissions(it)
                        if (!grantedPermissionList.contains(per)) {
                            Log.d(TAG, "putPermissionToListWithMerged---->")
                            // Storage permissions map to an empty name. They are resolved here
                            // instead, by adding whichever media names the request contained. For
                            // example, on API 30 with must ["ANDROID_READ_MEDIA_IMAGES"], a
                            // granted READ_EXTERNAL_STORAGE adds "ANDROID_READ_MEDIA_IMAGES".
                            putPermissionToListWithMerged(
                                it,
                                mustPermissionJsonArray,
                                grantedPermissionList
                            )
                            putPermissionToListWithMerged(
                                it,
                                otherPermissionJsonArray,
                                grantedPermissionList
                            )

                            grantedPermissionList.add(
                                processingPermissions(it).also { p ->
                                    if (p.isEmpty())
                                        // Acts as a continue for this element, after the merge
                                        // calls above have run, so an empty name is never added to
                                        // the list.
                                        return@forEach
                                }
                            )
                        }
                    }

                    Log.i(TAG, "Denied Permissions: $deniedList")
                    // Mirrors the granted loop, so denied storage permissions are reported as the
                    // requested media names and grouped permissions as one name.
                    deniedList.forEach {
                        val per = processingPermissions(it)
                        if (!deniedPermissionList.contains(per)) {
                            Log.d(TAG, "putPermissionToListWithMerged---->")
                            putPermissionToListWithMerged(
                                it,
                                mustPermissionJsonArray,
                                deniedPermissionList
                            )
                            putPermissionToListWithMerged(
                                it,
                                otherPermissionJsonArray,
                                deniedPermissionList
                            )

                            deniedPermissionList.add(
                                processingPermissions(it).also { p ->
                                    if (p.isEmpty())
                                        // Skips the empty name that storage and unmapped
                                        // permissions produce, just as in the granted loop.
                                        return@forEach
                                }
                            )
                        }
                    }

                    Log.d(TAG, "GrantedList: $grantedPermissionList")
                    Log.d(TAG, "DeniedList: $deniedPermissionList")

                    // A second runCatching, so that a failure here still sends a code-802 result
                    // instead of leaving the caller without an answer.
                    kotlin.runCatching {
                        // 处理数据
                        dataObj.put("allGranted", allGranted)
                        dataObj.put("grantedList", grantedPermissionList)
                        dataObj.put("deniedList", deniedPermissionList)

                        // 封装数据
                        jsonObj.put("code", REQUEST_PERMISSION_RESULT_SUC)
                        // The data object is stored as a string, so the receiver has to parse
                        // "msg" as JSON a second time to read allGranted and the two lists.
                        jsonObj.put("msg", dataObj.toString())
                        callback.onResult(jsonObj.toString())
                    }.onFailure {
                        // put replaces existing keys, so this reuses jsonObj with code 802
                        // whichever step inside the block threw.
                        jsonObj.put("code", REQUEST_PERMISSION_RESULT_FAIL)
                        jsonObj.put("msg", "Put Data Error, See Log")
                        callback.onResult(jsonObj.toString())
                        it.printStackTrace()
                    }
                }
        }.onFailure {
            // Reached only for exceptions thrown before or while setting up the request; in that
            // case no list data is reported.
            val jsonObj = JSONObject()
            jsonObj.put("code", REQUEST_PERMISSION_RESULT_FAIL)
            jsonObj.put("msg", "Request Permission Exception Occurred, See Log")
            callback.onResult(jsonObj.toString())
            it.printStackTrace()
        }
    }

    /**
     * Receives the result as a JSON string with an integer "code" and a string "msg".
     */
    interface CallBack {
        fun onResult(result: String)
    }

    // 需要处理，读取权限对应读取图片、音乐、音视频权限的问题
    private fun putPermissionToListWithMerged(permission: String, requiresPermissionJsonArray: JSONArray?, resultPermissionList: ArrayList<String>) {
        // Acts only for READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE. It then adds every media
        // name in the given array that is not yet in the result, whichever media name the storage
        // permission originally came from. A null array, for a missing key, adds nothing.
        if (requiresPermissionJsonArray == null) return
        val originalPermissionList = ArrayList<String>()
        for (index in 0 until requiresPermissionJsonArray.length()) {
            originalPermissionList.add(requiresPermissionJsonArray.optString(index))
        }
        when (permission) {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                originalPermissionList.forEach {
                    Log.d(TAG, "$permission, $originalPermissionList")
                    // The contains check stops duplicates when several storage permissions, or
                    // both arrays, list the same media name.
                    if (!resultPermissionList.contains(it)) {
                        when (it) {
                            "ANDROID_READ_MEDIA_IMAGES",
                            "ANDROID_READ_MEDIA_AUDIO",
                            "ANDROID_READ_MEDIA_VIDEO" -> {
                                Log.d(TAG, "Transform $permission to $it")
                                resultPermissionList.add(it)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a system permission back to the Unity name that dealPermission expands, with the coarse
     * location mapping to "ANDROID_ACCESS_COARSE_LOCATION". Storage permissions and any unlisted
     * permission give an empty string, which the result loops skip after merging.
     */
    private fun processingPermissions(permission: String): String {
        return when (permission) {
            Manifest.permission.POST_NOTIFICATIONS -> { "POST_NOTIFICATIONS" }
            Manifest.permission.ACCESS_FINE_LOCATION -> { "ACCESS_FINE_LOCATION" }
            Manifest.permission.ACCESS_COARSE_LOCATION -> { "ANDROID_ACCESS_COARSE_LOCATION" }
            Manifest.permission.READ_MEDIA_IMAGES -> { "ANDROID_READ_MEDIA_IMAGES" }
            Manifest.permission.WRITE_CONTACTS -> { "WRITE_CONTACTS" }
            Manifest.permission.CAMERA -> { "CAMERA" }
            Manifest.permission.READ_MEDIA_AUDIO -> { "ANDROID_READ_MEDIA_AUDIO" }
            Manifest.permission.READ_MEDIA_VIDEO -> { "ANDROID_READ_MEDIA_VIDEO" }
            Manifest.permission.RECORD_AUDIO -> { "RECORD_AUDIO" }
            Manifest.permission.READ_CONTACTS -> { "READ_CONTACTS" }
            // All four Bluetooth permissions map to one name, which is what lets the result loops
            // report the group once.
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT -> "BLUETOOTH"
            else -> ""
        }
    }

    // 获取单个权限代表的权限组的其他子权限
    private fun dealPermission(permission: String): ArrayList<String> {
        // Media names depend on the API level: 33 and up use the matching READ_MEDIA_* permission,
        // 29–32 use READ_EXTERNAL_STORAGE, and below 29 use both read and write storage. For
        // example, "ANDROID_READ_MEDIA_VIDEO" on API 28 gives [READ_EXTERNAL_STORAGE,
        // WRITE_EXTERNAL_STORAGE].
        return when (permission) {
            "ANDROID_READ_MEDIA_IMAGES" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    arrayListOf(Manifest.permission.READ_MEDIA_IMAGES)
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    arrayListOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                } else {
                    arrayListOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }
            "POST_NOTIFICATIONS" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    arrayListOf(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    arrayListOf()
                }
            }
            "ANDROID_ACCESS_COARSE_LOCATION" -> {
                arrayListOf(Manifest.permission.ACCESS_COARSE_LOCATION)
            }
            "BLUETOOTH" -> {
                // API 31 and up split Bluetooth into three runtime permissions; older levels use
                // the single legacy permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    arrayListOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
                else
                    arrayListOf(Manifest.permission.BLUETOOTH)
            }
            "WRITE_CONTACTS" -> {
                arrayListOf(Manifest.permission.WRITE_CONTACTS)
            }
            "ACCESS_FINE_LOCATION" -> {
                arrayListOf(Manifest.permission.ACCESS_FINE_LOCATION)
            }
            "READ_CONTACTS" -> {
                arrayListOf(Manifest.permission.READ_CONTACTS)
            }
            "RECORD_AUDIO" -> {
                arrayListOf(Manifest.permission.RECORD_AUDIO)
            }
            "ANDROID_READ_MEDIA_AUDIO" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    arrayListOf(Manifest.permission.READ_MEDIA_AUDIO)
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    arrayListOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                } else {
                    arrayListOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }
            "ANDROID_READ_MEDIA_VIDEO" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    arrayListOf(Manifest.permission.READ_MEDIA_VIDEO)
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    arrayListOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                } else {
                    arrayListOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }
            "CAMERA" -> {
                arrayListOf(Manifest.permission.CAMERA)
            }
            else -> {
                // An unknown name gives an empty list, which checkPermission treats as granted and
                // which adds nothing to the must set.
                ArrayList()
            }
        }
    }

    // 转换Unity上层申请权限为Android系统权限
    private fun dealPermissions(permissions: ArrayList<String>): ArrayList<String> {
        // Applies the same name-to-permission mapping as dealPermission to each name and joins the
        // results, keeping order and duplicates. The two must stay in step, because the request
        // uses this list while checkPermission and the dialog filter use dealPermission.
        val permissionList = ArrayList<String>()
        permissions.forEach { permission ->
            when (permission) {
                "POST_NOTIFICATIONS" -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        permissionList.add(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }
                "ACCESS_FINE_LOCATION" -> {
                    permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION)
                }
                "ANDROID_ACCESS_COARSE_LOCATION" -> {
                    permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION)
                }
                "ANDROID_READ_MEDIA_IMAGES" -> (
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            permissionList.add(Manifest.permission.READ_MEDIA_IMAGES)
                        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE)
                        } else {
                            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE)
                            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        })
                "ANDROID_READ_MEDIA_AUDIO" -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        permissionList.add(Manifest.permission.READ_MEDIA_AUDIO)
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE)
                    } else {
                        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE)
                        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    }
                }
                "ANDROID_READ_MEDIA_VIDEO" -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        permissionList.add(Manifest.permission.READ_MEDIA_VIDEO)
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE)
                    } else {
                        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE)
                        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    }
                }
                "BLUETOOTH" -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        permissionList.add(Manifest.permission.BLUETOOTH_SCAN)
                        permissionList.add(Manifest.permission.BLUETOOTH_ADVERTISE)
                        permissionList.add(Manifest.permission.BLUETOOTH_CONNECT)
                    } else {
                        permissionList.add(Manifest.permission.BLUETOOTH)
                    }
                }
                "RECORD_AUDIO" -> {
                    permissionList.add(Manifest.permission.RECORD_AUDIO)
                }
                "READ_CONTACTS" -> {
                    permissionList.add(Manifest.permission.READ_CONTACTS)
                }
                "WRITE_CONTACTS" -> {
                    permissionList.add(Manifest.permission.WRITE_CONTACTS)
                }
                "CAMERA" -> {
                    permissionList.add(Manifest.permission.CAMERA)
                }
                else -> {}
            }
        }
        // May be empty when every name is unknown or maps to nothing at this API level; that list
        // is still passed to PermissionX.
        return permissionList
    }
}
