/*
 * Base of the ad network adapters. The bridge is handed in first through
 * initWithWADVideoAdConnector; then the subclass initializes its network, loads, checks readiness
 * and presents per strategy, and reports each result through the protected bridge field.
 */
package com.sigmob.windad.base;

import android.app.Activity;
import android.content.Context;

import com.sigmob.sdk.common.models.ADStrategy;
import com.sigmob.windad.WindAdRequest;

/**
 * What an ad network's adapter implements. The controller creates each by class name, so an adapter
 * extends this class directly and has a public no-argument constructor; it reports through the bridge
 * it is given.
 */
public abstract class WindVideoAdAdapter {

    /**
     * Null until initWithWADVideoAdConnector runs, so an adapter that reports before that throws
     * NullPointerException.
     */
    protected WindVideoAdBridge bridge;

    public void initWithWADVideoAdConnector(WindVideoAdBridge bridge) {
        this.bridge = bridge;
    }

    public abstract void initializeSdk(Context context, ADStrategy strategy);

    public abstract boolean isInit();

    public abstract void loadAd(WindAdRequest request, ADStrategy strategy);

    public abstract boolean isReady(ADStrategy strategy);

    public abstract void presentVideoAd(Activity activity, ADStrategy strategy);

    /**
     * Forgets what was loaded.
     */
    public abstract void reset();
}
