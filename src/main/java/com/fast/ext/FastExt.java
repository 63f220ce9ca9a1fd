/*
 * Routes named calls from the game to an extension class chosen per channel at runtime. The first
 * getInstance call builds the object, and its constructor reads fast_ext_config.xml from the
 * assets into supportedExts, mapping each <ext> element's channel attribute to its name attribute.
 * callChannelExt then picks a channel tag from the SDK params and looks up the mapped class name.
 * It passes that name to ReflectUtils, chaining "getInstance" and then the requested method with
 * the JSON argument. notifyNative packs a code and a string into JSON and sends them down the same
 * path.
 */
package com.fast.ext;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.fast.mixsdk.FastMixSDK;
import com.fast.mixsdk.utils.FastUtils;
import com.fast.mixsdk.utils.ReflectUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FastExt {
    private final String TAG = "FastExt";
    private final String FILE_NAME_CONFIG_EXT = "fast_ext_config.xml";
    /**
     * Maps channel tag to extension class name and is filled only by loadPluginInfo. A later <ext>
     * with the same channel overwrites the earlier entry.
     */
    private HashMap<String, String> supportedExts = new HashMap<>();


    private static FastExt mInstance = null;
    public static FastExt getInstance() {
        if (mInstance == null) {
            mInstance = new FastExt();
        }
        return mInstance;
    }

    /**
     * The config is read once here, from whatever Context FastMixSDK holds when getInstance is
     * first called.
     */
    private FastExt() {
        loadPluginInfo(FastMixSDK.getInstance().getContext());
    }

    public String callChannelExt(String methodName, JSONObject jsonParams) {
        String channelTag = FastMixSDK.getInstance().getSDKParams().getString("FAST_EXT_TAG");
        // FAST_EXT_TAG wins; FAST_CHANNEL_TAG is read only when the former is null or empty.
        if (channelTag == null || channelTag.isEmpty()){
            channelTag = FastMixSDK.getInstance().getSDKParams().getString("FAST_CHANNEL_TAG");
        }
        Log.d(TAG, "channelTag:" + channelTag + "; method:" + methodName);
        Object result = ReflectUtils.reflect(supportedExts.get(channelTag)).
                method("getInstance")
                .method(methodName, jsonParams)
                .get();
        // A null result becomes "" so callers never get null; any other object is returned through
        // its toString().
        if (result == null) {
            return "";
        }
        return result.toString();
    }

    public void notifyNative(int code, String data) {
        try {
            // The target's notifyNative receives {"code": code, "data": data}. Any exception from
            // building the JSON or from the call is printed and swallowed.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code", code);
            jsonObject.put("data", data);
            callChannelExt("notifyNative", jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadPluginInfo(Context cxt) {
        String xml = FastUtils.getAssetConfigs(cxt, FILE_NAME_CONFIG_EXT);
        // When the asset cannot be read, supportedExts stays empty.
        if (xml == null) {
            Log.e(TAG, "fail to load fast_ext_config.xml");
            return;
        }
        XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
        try {
            parser.setInput(new StringReader(xml)); //设置输入流
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if("ext".equals(parser.getName())){
                            // Both start empty, so an <ext> lacking an attribute is still stored,
                            // with "" as its tag or class name.
                            String channelTag = "";
                            String path = "";
                            // Name and channel may come in either order.
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String attributeName = parser.getAttributeName(i);
                                if (attributeName.equalsIgnoreCase("name")) {
                                    path = parser.getAttributeValue(i);
                                }
                                else if (attributeName.equalsIgnoreCase("channel")){
                                    channelTag = parser.getAttributeValue(i);
                                }
                            }
                            supportedExts.put(channelTag, path);
                            Log.d(TAG, "Curr Supported ext: " + channelTag + "; name:" + path);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                // Only <ext> start tags are acted on; every other event just advances the parser
                // until END_DOCUMENT.
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
