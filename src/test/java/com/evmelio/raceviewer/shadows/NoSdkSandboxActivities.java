package com.evmelio.raceviewer.shadows;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * SDK 34+: ActivityThread.performLaunchActivity (reached by LocalActivityManager/TabHost) calls
 * SdkSandboxActivityAuthority.isSdkSandboxActivityIntent(mSystemContext, intent), and Robolectric's
 * ActivityThread has no system context (NPE). No app intent targets the SDK sandbox, so answer false.
 */
@Implements(
        className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
        isInAndroidSdk = false,
        minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
public class NoSdkSandboxActivities {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        // Both arguments are ignored, so the missing system context is never touched.
        return false;
    }
}
