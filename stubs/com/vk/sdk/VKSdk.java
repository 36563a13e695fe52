// Stand-in for VK's Android SDK 1.3.9 (not served): VK sign-in is not rebuilt here.
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public class VKSdk {
    /** The session: none unless a test hands one in. */
    public static VKAccessToken sAccessToken;
    /** The scope that authorize was last asked for. */
    public static String[] sLastScope;
    private static VKSdkListener sListener;

    public static void initialize(VKSdkListener listener, String appId) {
        sListener = listener;
    }

    public static boolean wakeUpSession() {
        return sAccessToken != null;
    }

    /** No VK login exists on this machine: access is always denied. */
    public static void authorize(String... scope) {
        sLastScope = scope;
        sListener.onAccessDenied(new VKError("no VK login on this machine"));
    }
}
