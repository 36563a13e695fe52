// Stand-in for VK's Android SDK 1.3.9 (not served): the callbacks that Sharer overrides.
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKSdkListener {
    void onCaptchaError(VKError captchaError);
    void onTokenExpired(VKAccessToken expiredToken);
    void onAccessDenied(VKError authorizationError);
    void onReceiveNewToken(VKAccessToken newToken);
    void onAcceptUserToken(VKAccessToken token);
}
