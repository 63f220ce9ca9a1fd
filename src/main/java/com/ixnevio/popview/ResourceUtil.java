/*
 * Resolves resource IDs by name and type at runtime through Resources.getIdentifier in the
 * context's package. Every getter funnels into getId, which returns 0 when nothing matches or the
 * lookup throws. getDrawableId and getMipmapId each try one type and fall back to the other when
 * the first gives 0.
 */
package com.ixnevio.popview;

import android.content.Context;
import android.util.Log;

/**
 * 通过资源名获取资源ID的工具类
 */

public class ResourceUtil {


    public static int getViewId(Context context, String name) {

        return getId(context, "id", name);
    }

    public static int getStyle(Context context, String name) {

        return getId(context, "style", name);
    }

    public static int getAnimId(Context context, String name) {

        return getId(context, "anim", name);
    }

    public static int getLayoutId(Context context, String name) {

        return getId(context, "layout", name);
    }

    public static int getDrawableId(Context context, String name) {

        // Example: a name that exists only under mipmap gives 0 from the drawable lookup, so the
        // mipmap ID is returned.
        if (getId(context, "drawable", name) == 0) {
            return getId(context, "mipmap", name);
        }

        return getId(context, "drawable", name);
    }

    public static int getMipmapId(Context context, String name) {

        if (getId(context, "mipmap", name) == 0) {
            return getId(context, "drawable", name);
        }

        return getId(context, "mipmap", name);
    }

    public static int getColorId(Context context, String name) {

        return getId(context, "color", name);
    }

    public static int getStringId(Context context, String name) {

        return getId(context, "string", name);
    }

    public static int getId(Context context, String type, String name) {
        int resId = 0;
        try {
            // Looks the name up in the given context's own package name.
            resId = context.getResources().getIdentifier(name, type, context.getPackageName());
        } catch (Exception e) {
            // Any exception is logged as a warning and the default 0 is returned.
            Log.w("ResourceUtil", e.getMessage());
        }
        return resId;
    }
}
