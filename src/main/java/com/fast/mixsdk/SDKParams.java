package com.fast.mixsdk;

import java.util.Properties;

/**
 * The SDK's settings, read from the asset fast_sdk_config.properties.
 */
public class SDKParams {
    private final Properties properties;

    public SDKParams(Properties properties) {
        this.properties = properties;
    }

    /**
     * The setting's value, or null when the key is not set.
     */
    public String getString(String key) {
        return properties.getProperty(key);
    }
}
