// Stand-in for VK's Android SDK 1.3.9 (not served): an error of a VK call.
package com.vk.sdk.api;

public class VKError {
    public final String errorMessage;

    public VKError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
