/*
 * send starts a new thread for each call, GETs the URL with ad type, placement and user as query
 * parameters, reads the body, and parses it with Gson only on HTTP 200. The outcome is wrapped in
 * a Runnable and posted to a Handler on the main looper, so the listener's onSuccess or
 * onErrorResponse runs on the main thread, never on the fetch thread.
 */
package com.sigmob.sdk.common.network;

import android.os.Handler;
import android.os.Looper;

import com.sigmob.logger.SigmobLog;
import com.sigmob.sdk.common.json.JsonSerializer;
import com.sigmob.sdk.common.models.ADStrategy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Fetches a placement's strategies from the strategy server off the main thread, and hands the
 * result to the listener on the main looper.
 */
public class StrategyRequest {

    /**
     * Ten seconds, applied to both connecting and reading.
     */
    private static final int TIMEOUT = 10 * 1000;

    /**
     * The strategy server's answer: code 0 with the strategies, in priority order, and the rule,
     * or an error code with its message.
     */
    static class Response {
        int code;
        String message;
        List<ADStrategy> strategy;
        StrategyRule rule;
        /**
         * Passed through to onSuccess unchanged.
         */
        String azid;
    }

    public interface RequestListener {

        void onSuccess(List<ADStrategy> strategies, StrategyRule rule, String azid);

        void onErrorResponse(String message, int status_code, int error_code, String error_detail);
    }

    public static void send(final String url, final int adType, final String placementId, final String userId,
                            final RequestListener listener) {
        // Bound to the main looper rather than the caller's, so send may be called from any thread
        // and results still arrive on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = 0;
                Runnable result;
                try {
                    // With placement "fill" and user "user-1" the query is
                    // "?ad_type=1&placement_id=fill&user_id=user-1". A null user is sent as an
                    // empty value, while a null placement makes encode throw, and that is reported
                    // through the catch below. The URL must carry no query of its own, since "?"
                    // is appended.
                    String query = "?ad_type=" + adType
                            + "&placement_id=" + URLEncoder.encode(placementId, "UTF-8")
                            + "&user_id=" + URLEncoder.encode(userId == null ? "" : userId, "UTF-8");
                    HttpURLConnection connection = (HttpURLConnection) new URL(url + query).openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    // getResponseCode sends the request; status stays 0 for the catch if this or
                    // anything before it throws.
                    status = connection.getResponseCode();
                    final String message = connection.getResponseMessage();
                    // Status 400 and up reads the error stream, which may be null; the loop's null
                    // check then leaves the body empty.
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // Copies the body in 4 KB chunks until read returns -1.
                    for (int n; in != null && (n = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, n);
                    }
                    connection.disconnect();
                    final int statusCode = status;
                    final String text = body.toString("UTF-8");
                    // Any status other than 200, such as 204, gives a null response. An empty 200
                    // body also makes Gson return null, and both lead to onErrorResponse with
                    // error code 0 and the raw body as detail.
                    final Response response = statusCode == HttpURLConnection.HTTP_OK
                            ? JsonSerializer.fromJson(text, Response.class) : null;
                    result = new Runnable() {
                        @Override
                        public void run() {
                            if (response == null) {
                                listener.onErrorResponse(message, statusCode, 0, text);
                            } else if (response.code != 0) {
                                listener.onErrorResponse(message, statusCode, response.code, response.message);
                            } else {
                                // strategy or rule is null when the JSON lacked that key; the
                                // listener must handle that.
                                listener.onSuccess(response.strategy, response.rule, response.azid);
                            }
                        }
                    };
                } catch (final Exception e) {
                    // Reached by any Exception: encoding, connecting, a timeout or malformed JSON.
                    SigmobLog.e("strategy request failed", e);
                    final int statusCode = status;
                    result = new Runnable() {
                        @Override
                        public void run() {
                            listener.onErrorResponse(e.toString(), statusCode, 0, e.getMessage());
                        }
                    };
                }
                // Posted whichever branch built result, so the listener hears exactly one outcome
                // per send.
                handler.post(result);
            }
        }).start();
    }
}
