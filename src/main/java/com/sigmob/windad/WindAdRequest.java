/*
 * Request for one placement and user. Placement, user and ad type are fixed at construction, and
 * only the load id can change afterwards.
 */
package com.sigmob.windad;

/**
 * One placement's ad request; the controller gives it the id of the load in progress.
 */
public class WindAdRequest {

    private final String placementId;
    private final String userId;
    /**
     * A rewarded video is ad type 1.
     */
    private final int adType = 1;
    /**
     * Null until setLoadId is first called.
     */
    private String loadId;

    public WindAdRequest(String placementId, String userId) {
        this.placementId = placementId;
        this.userId = userId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getUserId() {
        return userId;
    }

    public int getAdType() {
        return adType;
    }

    public String getLoadId() {
        return loadId;
    }

    public void setLoadId(String loadId) {
        this.loadId = loadId;
    }
}
