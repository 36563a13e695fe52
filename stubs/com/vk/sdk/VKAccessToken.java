// Stand-in for VK's Android SDK 1.3.9 (not served): a VK session's token.
package com.vk.sdk;

public class VKAccessToken {
}
