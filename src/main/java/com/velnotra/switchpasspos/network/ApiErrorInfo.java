package com.velnotra.switchpasspos.network;

/**
 * A host error as the screens show it. HTTP code 0 means no HTTP answer arrived; 200 means the
 * host answered with an error result code (then the error code is that result code).
 */
public final class ApiErrorInfo {

    private final int httpCode;
    private final String message;
    private final String errorCode;
    private final String rawBody;

    private ApiErrorInfo(int httpCode, String message, String errorCode, String rawBody) {
        this.httpCode = httpCode;
        this.message = message;
        this.errorCode = errorCode == null ? "" : errorCode;
        this.rawBody = rawBody == null ? "" : rawBody;
    }

    public static ApiErrorInfo fromValues(int httpCode, String message, String errorCode, String rawBody) {
        return new ApiErrorInfo(httpCode, message, errorCode, rawBody);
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

    public String getRawBody() {
        return rawBody;
    }

    /** Never null; equal for the same code, message and error code. */
    public String getSignature() {
        return httpCode + "|" + (message == null ? "" : message.trim()) + "|" + errorCode;
    }
}
