/*
 * Every public call ends in send, run on a fresh Thread, and its result goes to deliver, which
 * posts the callback to the main looper. A request with a body goes out as a POST and one without
 * as a GET; any non-2xx status, exception or timeout yields null. getInstance builds a new client
 * on each call, and a client holds only a Context, used for preferences, and the main-thread
 * Handler.
 */
package com.cynevex.coupon.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.cynevex.coupon.utils.AppPrefs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends the app's requests over HTTP. Each call runs on its own background thread and hands the
 * reply body to the callback on the main thread, or null when the request failed.
 */
public class ApiClient {
    /**
     * Separates the parts of uploadImage's multipart body and is announced in its Content-Type
     * header; it must not appear inside a field value or the JPEG bytes.
     */
    private static final String BOUNDARY = "----CouponFormBoundary";
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ApiClient(Context context) {
        this.context = context;
    }

    public static ApiClient getInstance(Context context) {
        return new ApiClient(context);
    }

    /**
     * GET of a full URL, used for outside feeds.
     */
    public void request(String url, ResponseCallback callback) {
        run(url, null, null, callback);
    }

    /**
     * GET with the parameters in the query string.
     */
    public void request(String url, Map<String, String> params, ResponseCallback callback) {
        String query = encode(params);
        // Joins with "&" when the URL already has a query, else with "?"; for example "a?x=1" with
        // {y: 2} becomes "a?x=1&y=2". An empty map leaves the URL unchanged, and the null body
        // makes this a GET.
        run(query.length() > 0 ? url + (url.contains("?") ? "&" : "?") + query : url, null, null, callback);
    }

    /**
     * Form-encoded POST.
     */
    public void post(String url, Map<String, String> params, ResponseCallback callback) {
        // form returns null for a null map, and send then makes a GET rather than a POST.
        run(url, params, callback);
    }

    /**
     * Form-encoded POST to the first URL (sign in); if that gives no answer, the same parameters go
     * to the second one (register).
     */
    public void post(final String url, final String fallbackUrl, final Map<String, String> params, final ResponseCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both attempts run one after the other on the same thread, so the fallback starts
                // only after the first has failed or timed out; a non-2xx reply counts as no
                // answer.
                String response = send(url, "application/x-www-form-urlencoded", form(params));
                if (response == null) {
                    response = send(fallbackUrl, "application/x-www-form-urlencoded", form(params));
                }
                deliver(callback, response);
            }
        }).start();
    }

    public void sendRequest(String url, Map<String, String> params, ResponseCallback callback) {
        run(url, params, callback);
    }

    public void sendSimpleRequest(String url, Map<String, String> params, ResponseCallback callback) {
        run(url, params, callback);
    }

    /**
     * Uploads the picture to the profile update path as the JPEG file part "image" of a multipart
     * POST, with the user's credentials as plain parts.
     */
    public void uploadImage(Bitmap bitmap, ResponseCallback callback) {
        AppPrefs prefs = new AppPrefs(context);
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // Quality 90 out of 100; the whole compressed image is held in memory before the body is
        // built.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, image);
        StringBuilder head = new StringBuilder();
        // Each field becomes one part: the boundary line, a Content-Disposition header, a blank
        // line, the value and CRLF.
        String[][] fields = {{"userId", prefs.getUserId()}, {"token", prefs.getToken()}, {"auth_token", prefs.getAuthToken()}};
        for (String[] field : fields) {
            head.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"").append(field[0])
                    .append("\"\r\n\r\n").append(field[1]).append("\r\n");
        }
        head.append("--").append(BOUNDARY).append("\r\nContent-Disposition: form-data; name=\"image\"; filename=\"profile.jpg\"")
                .append("\r\nContent-Type: image/jpeg\r\n\r\n");
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(head.toString().getBytes("UTF-8"));
            body.write(image.toByteArray());
            // The closing delimiter is the boundary followed by "--", which ends the multipart
            // body.
            body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
            run(prefs.getBaseUrl() + prefs.getUpdateProfileUrl(), "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray(), callback);
        } catch (Exception e) {
            // A failure while building the body still reaches the callback as null, on the main
            // thread, like any failed request.
            deliver(callback, null);
        }
    }

    private void run(String url, Map<String, String> params, ResponseCallback callback) {
        run(url, "application/x-www-form-urlencoded", form(params), callback);
    }

    private void run(final String url, final String contentType, final byte[] body, final ResponseCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                deliver(callback, send(url, contentType, body));
            }
        }).start();
    }

    private void deliver(final ResponseCallback callback, final String response) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main looper, so the callback may touch views directly.
                callback.onResponse(response);
            }
        });
    }

    /**
     * One request: a POST when there is a body, else a GET. Returns the body of a 2xx reply, null
     * otherwise.
     */
    private static String send(String url, String contentType, byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 15 s to connect and 30 s for each read; a stalled request ends in an exception and
            // so returns null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", contentType);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            // Integer division keeps only the status class: 201/100 = 2 passes, while 404/100 = 4
            // returns null without reading the body.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4 KB chunks until end of stream and decodes the whole body as UTF-8 at
            // once, so multi-byte characters split between chunks stay intact.
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on success and on every failure path, including the early null return for a
            // non-2xx status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static byte[] form(Map<String, String> params) {
        try {
            return params == null ? null : encode(params).getBytes("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * name=value pairs joined with "&", in the map's order; a null value goes out empty.
     */
    private static String encode(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(entry.getValue() == null ? "" : URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (Exception e) {
            // UTF-8 is always available in Java, so this only turns the checked exception into an
            // unchecked one.
            throw new RuntimeException(e);
        }
        return query.toString();
    }
}
