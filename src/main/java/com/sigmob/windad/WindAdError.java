/*
 * Fixed SDK error codes: 1001-1002 for start and consent, 2001-2006 for load, 3001-3002 for show.
 * getWindAdError maps a numeric code back to its constant by a linear scan.
 */
package com.sigmob.windad;

/**
 * The errors that the load and show listeners receive.
 */
public enum WindAdError {

    ERROR_SIGMOB_NOT_INIT(1001, "the SDK is not started"),
    ERROR_SIGMOB_GDPR_DENIED(1002, "GDPR consent is denied"),
    ERROR_SIGMOB_REQUEST(2001, "the ad request failed"),
    ERROR_SIGMOB_STRATEGY_EMPTY(2002, "the strategy server gave no strategy"),
    ERROR_REQUEST_APP_NOT_SET_STRATEGY(2003, "no strategy is set for this placement"),
    ERROR_SIGMOB_NOT_FOUD_ADAPTER(2004, "no adapter could be found"),
    ERROR_SIGMOB_AD_TIME_OUT(2005, "the ad load timed out"),
    RTB_SIG_DSP_NO_ADS_ERROR(2006, "no ad was filled"),
    ERROR_SIGMOB_NOT_READY(3001, "no ad is ready"),
    ERROR_SIGMOB_AD_PLAY(3002, "the ad failed to play");

    private final int errorCode;
    /**
     * Not final: each constant is a single shared object, so setMessage changes the message every
     * later holder of that constant sees.
     */
    private String message;

    WindAdError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    /**
     * The error with this code, or null when no error has it.
     */
    public static WindAdError getWindAdError(int errorCode) {
        // Codes are unique, so at most one constant matches: 2005 gives ERROR_SIGMOB_AD_TIME_OUT,
        // and 9999 falls through to null.
        for (WindAdError error : values()) {
            if (error.errorCode == errorCode) {
                return error;
            }
        }
        return null;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
