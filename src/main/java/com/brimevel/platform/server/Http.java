package com.brimevel.platform.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Network helpers: a connectivity test and a plain GET returning the reply body.
 */
public class Http {

    private static final String TAG = "Http";

    /**
     * Milliseconds: 5 s to connect, then up to 120 s between two reads of the reply.
     */
    private static final int TIME_OUT_CONNECTION = 5000;
    private static final int TIME_OUT_SOCKET = 120000;

    /**
     * True when the active network is connected.
     */
    public static boolean isOnline(Context context) {
        // getSystemService may return null; then the device counts as offline.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Sends a GET request; must run off the UI thread. Spaces, quotes, angle brackets and
     * non-ASCII characters left in the URL are percent-encoded (UTF-8), as Android's HTTP client
     * does with a URL it is given.
     *
     * @return the body of the reply decoded as UTF-8, or null when the request failed or the
     * server did not answer 200
     */
    public static String queryServer(String url) {
        HttpURLConnection connection = null;
        try {
            StringBuilder encoded = new StringBuilder();
            // Java bytes are signed, so each byte of a non-ASCII character is negative and falls
            // under b <= ' '. & 0xff turns it back to 0 to 255, so "é" gives "%C3%A9". '%' is left
            // alone, so escapes that encode already made, such as "%26", pass through unchanged.
            for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
                encoded.append(b <= ' ' || b == '"' || b == '<' || b == '>' || b == 0x7f
                        ? String.format("%%%02X", b & 0xff) : String.valueOf((char) b));
            }
            connection = (HttpURLConnection) new URL(encoded.toString()).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIME_OUT_CONNECTION);
            connection.setReadTimeout(TIME_OUT_SOCKET);
            // getResponseCode sends the request; any status but 200 gives null, which the tasks
            // report the same way as no reply (18).
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "HTTP " + status + " for " + url);
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
            }
            // The whole body is read before decoding, so a UTF-8 character split across two
            // buffers decodes intact.
            return body.toString("UTF-8");
        } catch (Exception e) {
            // Any failure, including a malformed URL or a timeout, ends as null.
            Log.e(TAG, "request failed: " + url, e);
            return null;
        } finally {
            // Runs on every path, including an error and a status other than 200.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
