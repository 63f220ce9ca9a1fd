/*
 * Builds the reply strings that extension methods pass back to the SDK. Each reply is a JSON
 * object holding methodName and a data field whose value is always a string.
 */
package com.fast.ext;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * 拼接错误消息
     */
    public static String assembleErrorMsg(String methodName, int errCode, String errMsg) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("errCode", errCode);
        map.put("errMsg", errMsg);
        return assembleMsg(methodName, map);
    }

    /**
     * 拼接所有方法的返回值。返回data为字符串
     */
    public static String assembleMsg(String methodName, String data) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("methodName", methodName);
            jsonObject.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }


    /* 拼接所有方法的返回值。返回data为Map */
    public static String assembleMsg(String methodName, HashMap<String, Object> data) {
        // The map is serialized first, so it arrives inside data as quoted JSON text rather than
        // as a nested object.
        return assembleMsg(methodName, new JSONObject(data).toString());
    }
}
