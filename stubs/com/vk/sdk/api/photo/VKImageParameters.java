// Stand-in for VK's Android SDK 1.3.9 (not served): how an uploaded image is encoded.
package com.vk.sdk.api.photo;

public class VKImageParameters {
    public static VKImageParameters pngImage() {
        return new VKImageParameters();
    }
}
