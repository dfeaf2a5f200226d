/*
 * Process-wide entry point whose start keeps the application context and sets the static isInited
 * flag.
 */
package com.sigmob.windad;

import android.content.Context;

/**
 * The SDK's entry point: started once with the application context, before any load.
 */
public class WindAds {

    /**
     * Set by start; loadAd fails with ERROR_SIGMOB_NOT_INIT while it is false.
     */
    public static boolean isInited = false;

    private static final WindAds sharedAds = new WindAds();

    private Context context;

    public static WindAds sharedAds() {
        return sharedAds;
    }

    public void start(Context context) {
        // Keeps the application context rather than whatever was passed, so the static singleton
        // never holds an Activity; a null context throws here before isInited is set.
        this.context = context.getApplicationContext();
        isInited = true;
    }

    public Context getContext() {
        return context;
    }
}
