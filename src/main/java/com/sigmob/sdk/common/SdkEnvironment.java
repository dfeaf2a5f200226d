/*
 * Shared device and consent state: GDPR consent is a static flag behind static methods, while the
 * window insets live on the single instance.
 */
package com.sigmob.sdk.common;

import android.view.WindowInsets;

/**
 * What the SDK knows of the device and the user's consent.
 */
public class SdkEnvironment {

    private static final SdkEnvironment instance = new SdkEnvironment();

    /**
     * GDPR consent as the app gives it; permitted until the app denies it.
     */
    private static boolean gdprPermitted = true;

    /**
     * Kept as the reference given; no copy is made.
     */
    private WindowInsets windowInsets;

    public static SdkEnvironment getInstance() {
        return instance;
    }

    public static boolean isGdprPermitted() {
        return gdprPermitted;
    }

    public static void setGdprPermitted(boolean permitted) {
        gdprPermitted = permitted;
    }

    public void setWindowInsets(WindowInsets windowInsets) {
        this.windowInsets = windowInsets;
    }
}
