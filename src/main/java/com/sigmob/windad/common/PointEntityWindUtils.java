/*
 * Each entry point builds a point and fills placement and ad type from the request. The private
 * commit then adds the strategy name and placement when a strategy is given, runs the caller's
 * callback on the point and logs it. The callback gets the point as Object and must cast it to
 * PointEntityWind or PointEntityWindError to set more fields; because it runs before commit, what
 * it sets appears in the log.
 */
package com.sigmob.windad.common;

import com.sigmob.sdk.common.models.ADStrategy;
import com.sigmob.sdk.common.mta.PointEntityCommon;
import com.sigmob.sdk.common.mta.PointEntityWind;
import com.sigmob.sdk.common.mta.PointEntityWindError;
import com.sigmob.windad.WindAdRequest;

/**
 * Builds a tracking point from the request and the strategy, lets the caller add to it, and commits it.
 */
public class PointEntityWindUtils {

    public interface OnPointEntityExtraInfo {
        void onAddExtra(Object obj);
    }

    public static void WindTracking(String category, WindAdRequest request, ADStrategy strategy,
                                    OnPointEntityExtraInfo extraInfo) {
        // The ad type is written as a string, "1" for a rewarded video; request must be non-null.
        commit(PointEntityWind.WindTracking(category, request.getPlacementId(), String.valueOf(request.getAdType())),
                strategy, extraInfo);
    }

    /**
     * A point of the strategy request itself, before any strategy is known.
     */
    public static void WindInit(String category, WindAdRequest request, OnPointEntityExtraInfo extraInfo) {
        // Null strategy, so the strategy fields stay unset and Gson leaves them out of the JSON.
        WindTracking(category, request, null, extraInfo);
    }

    public static void WindError(String category, WindAdRequest request, ADStrategy strategy, int errorCode,
                                 String errorMessage, OnPointEntityExtraInfo extraInfo) {
        PointEntityWindError point = PointEntityWindError.WindError(category, errorCode, errorMessage);
        // The error factory sets only category, code and message, so placement and ad type are
        // copied from the request here.
        point.setPlacement_id(request.getPlacementId());
        point.setAdtype(String.valueOf(request.getAdType()));
        commit(point, strategy, extraInfo);
    }

    private static void commit(PointEntityCommon point, ADStrategy strategy, OnPointEntityExtraInfo extraInfo) {
        // Without a strategy, the strategy name and placement id stay null.
        if (strategy != null) {
            point.setStrategy_name(strategy.getName());
            point.setStrategy_placement_id(strategy.getPlacement_id());
        }
        // The callback is optional; when given it runs before commit, so it can still change any
        // field.
        if (extraInfo != null) {
            extraInfo.onAddExtra(point);
        }
        point.commit();
    }
}
