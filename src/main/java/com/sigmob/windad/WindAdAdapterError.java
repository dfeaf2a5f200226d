/*
 * An adapter's own error code and message, fixed at construction and printed as "code message".
 */
package com.sigmob.windad;

/**
 * An ad network adapter's own error, as it reports a failed load or play.
 */
public class WindAdAdapterError {

    private final int errorCode;
    private final String message;

    public WindAdAdapterError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Code 3 with message "no fill" prints "3 no fill".
        return errorCode + " " + message;
    }
}
