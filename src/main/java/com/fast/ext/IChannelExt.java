package com.fast.ext;

import org.json.JSONObject;

/**
 * A channel's extension calls; FastExt reaches the other methods of an implementation by name.
 */
public interface IChannelExt {
    void notifyNative(JSONObject param);
}
