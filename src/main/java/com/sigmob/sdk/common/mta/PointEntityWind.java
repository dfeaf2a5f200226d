/*
 * Tracking point of a load or show step. WindTracking sets category, placement and ad type, and
 * callers add the scene, options and filter counters through the setters before commit.
 */
package com.sigmob.sdk.common.mta;

import java.util.Map;

/**
 * A tracking point of a load or show step, with the load filter counters of a request.
 */
public class PointEntityWind extends PointEntityCommon {

    private String ad_scene;
    /**
     * Holds the caller's map itself, so later changes to that map show up in the JSON if made
     * before commit.
     */
    private Map<String, String> options;
    /**
     * The counters are kept as strings, so they appear quoted in the JSON.
     */
    private String load_count;
    private String loading_filters;
    private String gdpr_filters;
    private String playing_filters;
    private String interval_filters;
    private String init_filters;

    /**
     * Factory that sets only category, placement and ad type; the other fields stay null until
     * set.
     */
    public static PointEntityWind WindTracking(String category, String placementId, String adType) {
        PointEntityWind point = new PointEntityWind();
        point.setCategory(category);
        point.setPlacement_id(placementId);
        point.setAdtype(adType);
        return point;
    }

    public void setAd_scene(String ad_scene) {
        this.ad_scene = ad_scene;
    }

    public void setOptions(Map<String, String> options) {
        this.options = options;
    }

    public void setLoad_count(String load_count) {
        this.load_count = load_count;
    }

    public void setLoading_filters(String loading_filters) {
        this.loading_filters = loading_filters;
    }

    public void setGdpr_filters(String gdpr_filters) {
        this.gdpr_filters = gdpr_filters;
    }

    public void setPlaying_filters(String playing_filters) {
        this.playing_filters = playing_filters;
    }

    public void setInterval_filters(String interval_filters) {
        this.interval_filters = interval_filters;
    }

    public void setInit_filters(String init_filters) {
        this.init_filters = init_filters;
    }
}
