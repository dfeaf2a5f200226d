/*
 * One process-wide set of load timings and the strategy server URL; every reader goes through
 * sharedInstance, so a setter changes the value for every placement at once.
 */
package com.sigmob.sdk.common;

/**
 * The SDK's settings, in milliseconds; the strategy URL has no default and is set by the app.
 */
public class SDKConfig {

    private static final SDKConfig sharedInstance = new SDKConfig();

    /**
     * 5 * 1000 = 5000 ms, five seconds.
     */
    private long loadPeriodTime = 5 * 1000;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, thirty minutes.
     */
    private long loadExpired = 30 * 60 * 1000;
    /**
     * 60 * 1000 = 60,000 ms, one minute.
     */
    private long loadAdTimeout = 60 * 1000;
    /**
     * Null until setStrategyUrl is called, so it must be set before the first strategy fetch.
     */
    private String strategyUrl;

    public static SDKConfig sharedInstance() {
        return sharedInstance;
    }

    /**
     * The least time between two loads of one placement.
     */
    public long getLoadPeriodTime() {
        return loadPeriodTime;
    }

    public void setLoadPeriodTime(long loadPeriodTime) {
        this.loadPeriodTime = loadPeriodTime;
    }

    /**
     * How long fetched strategies, and a ready ad, stay usable.
     */
    public long getLoadExpired() {
        return loadExpired;
    }

    public void setLoadExpired(long loadExpired) {
        this.loadExpired = loadExpired;
    }

    /**
     * How long one load may take in all.
     */
    public long loadAdTimeout() {
        return loadAdTimeout;
    }

    public void setLoadAdTimeout(long loadAdTimeout) {
        this.loadAdTimeout = loadAdTimeout;
    }

    public String getStrategyUrl() {
        return strategyUrl;
    }

    public void setStrategyUrl(String strategyUrl) {
        this.strategyUrl = strategyUrl;
    }
}
