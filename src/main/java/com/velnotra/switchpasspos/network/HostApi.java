package com.velnotra.switchpasspos.network;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The one HTTP client of the host API. Its base URL is the Java system property
 * {@code velnotra.host.url}, by default the configured API base. Calls block: make them from
 * worker threads.
 */
final class HostApi {

    static final String ACQUIRER_ID = "SPP";

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private HostApi() {
    }

    static String baseUrl() {
        String url = System.getProperty("velnotra.host.url", "https://api.pos-vendor.example/").trim();
        return url.endsWith("/") ? url : url + "/";
    }

    /** A JSON object of the given key/value pairs; null values are left out. */
    static JSONObject body(String... keysAndValues) {
        JSONObject body = new JSONObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) {
                try {
                    body.put(keysAndValues[i], keysAndValues[i + 1]);
                } catch (org.json.JSONException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return body;
    }

    /**
     * POSTs the JSON body to the path under the base URL, with {@code authorization: Bearer} when
     * a session token is given. Any HTTP answer is returned; only a failed exchange throws.
     */
    static Reply post(String path, JSONObject body, String sessionToken) throws IOException {
        Request.Builder request = new Request.Builder()
                .url(baseUrl() + path)
                .post(RequestBody.create(JSON, body.toString()));
        if (sessionToken != null) {
            request.header("authorization", "Bearer " + sessionToken);
        }
        try (Response response = CLIENT.newCall(request.build()).execute()) {
            ResponseBody responseBody = response.body();
            return new Reply(response.code(), responseBody == null ? "" : responseBody.string());
        }
    }

    static final class Reply {
        final int code;
        final String body;
        /** The body as JSON; empty when it is not a JSON object. */
        final JSONObject json;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
            JSONObject parsed;
            try {
                parsed = new JSONObject(body);
            } catch (Exception e) {
                parsed = new JSONObject();
            }
            this.json = parsed;
        }

        boolean isSuccessful() {
            return code >= 200 && code < 300;
        }

        /** The host's message; empty when the body has none. */
        String message() {
            return json.optString("message", "");
        }

        /**
         * Null when the resultCode is the success code "0"; otherwise the error with that code and
         * the print text.
         */
        ApiErrorInfo resultCodeError() {
            String resultCode = json.optString("resultCode", "");
            if ("0".equals(resultCode)) {
                return null;
            }
            String toPrint = json.optString("toPrint", "").trim();
            return ApiErrorInfo.fromValues(code, toPrint.isEmpty() ? message() : toPrint, resultCode, body);
        }

        ApiErrorInfo toErrorInfo() {
            return ApiErrorInfo.fromValues(code, message(), json.optString("errors", ""), body);
        }
    }
}
