package com.velnotra.switchpasspos.network;

/**
 * A host error as the screens show it. HTTP code 0 means no HTTP answer arrived; 200 means the
 * host answered with an error result code (then the error code is that result code).
 */
public final class ApiErrorInfo {

    private final int httpCode;
    private final String message;
    private final String errorCode;

    private ApiErrorInfo(int httpCode, String message, String errorCode) {
        this.httpCode = httpCode;
        this.message = message;
        this.errorCode = errorCode == null ? "" : errorCode;
    }

    /** rawBody is the answer as the callers pass it; no screen shows it. */
    public static ApiErrorInfo fromValues(int httpCode, String message, String errorCode, String rawBody) {
        return new ApiErrorInfo(httpCode, message, errorCode);
    }

    public int getHttpCode() {
        return httpCode;
    }

    /** May be null or blank. */
    public String getMessage() {
        return message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /** Never null; equal for the same code, message and error code. */
    public String getSignature() {
        return httpCode + "|" + (message == null ? "" : message.trim()) + "|" + errorCode;
    }
}
