package com.sigmob.sdk.common.network;

/**
 * The strategy server's rule for a placement's load.
 */
public class StrategyRule {

    /**
     * How many strategies load at once; zero or below means all.
     */
    public int maxConcurrent;
    /**
     * Seconds one adapter may take to load.
     */
    public int adapterTimeout;
}
