// Stand-in for VK's Android SDK 1.3.9 (not served): with no VK sign-in there is nothing to track.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

public class VKUIHelper {
    public static void onCreate(Activity activity) {}
    public static void onResume(Activity activity) {}
    public static void onDestroy(Activity activity) {}
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
