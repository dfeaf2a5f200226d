/*
 * One shared instance whose recordEvent only writes the event name and the load id to the SDK log;
 * nothing is kept.
 */
package com.sigmob.sdk.base.services;

import com.sigmob.logger.SigmobLog;

/**
 * Records the ad events of each load: load, start, click and close.
 */
public class AdEventService {

    private static final AdEventService instance = new AdEventService();

    public static AdEventService getInstance() {
        return instance;
    }

    public void recordEvent(String event, String loadId) {
        SigmobLog.i("event " + event + " load_id " + loadId);
    }
}
