/*
 * Close result fixed at construction; complete is true when the reward was earned, and toString
 * prints all three fields, for example WindRewardInfo{adType=1, placementId=fill, complete=true}.
 */
package com.sigmob.windad.rewardedVideo;

/**
 * What the show listener hears when an ad closes: whether the reward was earned.
 */
public class WindRewardInfo {

    private final int adType;
    private final String placementId;
    private final boolean complete;

    public WindRewardInfo(int adType, String placementId, boolean complete) {
        this.adType = adType;
        this.placementId = placementId;
        this.complete = complete;
    }

    public boolean isComplete() {
        return complete;
    }

    @Override
    public String toString() {
        return "WindRewardInfo{adType=" + adType + ", placementId=" + placementId + ", complete=" + complete + "}";
    }
}
