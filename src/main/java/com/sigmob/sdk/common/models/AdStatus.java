/*
 * States of one placement's ad across its load and play.
 */
package com.sigmob.sdk.common.models;

/**
 * Where one placement's ad is in its load and play cycle.
 */
public enum AdStatus {
    AdStatusNone,
    AdStatusLoading,
    AdStatusReady,
    AdStatusPlaying,
    AdStatusClick,
    AdStatusClose
}
