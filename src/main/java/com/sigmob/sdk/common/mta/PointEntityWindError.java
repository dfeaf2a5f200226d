/*
 * Tracking point of a failed step; its code and message can be set only through the WindError
 * factory, since these fields have no setters.
 */
package com.sigmob.sdk.common.mta;

/**
 * A tracking point of a failed step, with its error.
 */
public class PointEntityWindError extends PointEntityCommon {

    private int error_code;
    private String error_message;

    public static PointEntityWindError WindError(String category, int errorCode, String errorMessage) {
        PointEntityWindError point = new PointEntityWindError();
        point.setCategory(category);
        point.error_code = errorCode;
        point.error_message = errorMessage;
        return point;
    }
}
