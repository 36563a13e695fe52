package com.vk.sdk;

/**
 * Version of SDK.
 */
public class VKSdkVersion {
    /**
     * SDK version code. {Major}.{Minor}.{Patch}
     */
    public static final String SDK_VERSION = "1.3.9";
    /**
     * API version of SDK.
     */
    public static final String API_VERSION = "5.21";
}
