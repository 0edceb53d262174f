/*
 * Sends one blocking HTTP request through HttpURLConnection and wraps the status code, body bytes
 * and content type in an HttpClientResponse. sendRequest applies timeouts, a User-Agent built once
 * by zennezoUserAgent, and the caller's headers. For any method other than GET it also writes a
 * body, then reads the response through getBytesFromInputStream. Failures do not escape: each is
 * logged and returned as a fixed code with an empty body and the exception message.
 */
package com.zennezo.zennezo;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.Normalizer;

public class HttpClient {
    private final static String TAG = "HttpClient";
    /**
     * Shared by all requests and set on the first call, so userAgent arguments on later calls have
     * no effect.
     */
    private static String Agent = null;

    /**
     * Copies the stream into memory in 1024-byte chunks until read returns -1; the stream itself
     * is not closed here.
     */
    private static byte[] getBytesFromInputStream(final InputStream is) throws IOException {
        byte[] responseData;

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int len;

            while ((len = is.read(buffer)) != -1)
                baos.write(buffer, 0, len);
            baos.flush();

            responseData = baos.toByteArray();
        }

        return responseData;
    }

    public static HttpClientResponse sendRequest(final String targetUrl, final String method, final String userAgent, byte[] data, String[] headers) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(targetUrl);
            connection = (HttpURLConnection) url.openConnection();

            connection.setReadTimeout(12 * 1000);
            connection.setConnectTimeout(8 * 1000 );
            connection.setDoInput(true);
            connection.setRequestMethod(method);

            if (Agent == null)
                Agent = zennezoUserAgent(userAgent);
            connection.setRequestProperty("User-Agent", Agent);

            connection.setRequestProperty("Accept-Charset", "UTF-8");

            // Headers are flat name/value pairs, such as {"Accept", "text/plain"}; an odd-length
            // array makes headers[i + 1] throw, which becomes code 10002.
            for (int i=0; i<headers.length; i+=2)
                connection.setRequestProperty(headers[i], headers[i + 1]);

            if (!method.equals("GET")) {
                connection.setDoOutput(true);

                // An empty body skips opening the output stream; a null data array for a non-GET
                // method throws here and becomes code 10002.
                if (data.length > 0) {
                    try (DataOutputStream os = new DataOutputStream(connection.getOutputStream())) {
                        os.write(data);
                        os.flush();
                    }
                }
            }

            try {
                return new HttpClientResponse(
                        connection.getResponseCode(),
                        getBytesFromInputStream(connection.getInputStream()),
                        connection.getContentType());
            } catch (FileNotFoundException ex) {
                // HttpURLConnection throws FileNotFoundException from getInputStream for statuses
                // such as 404, so the body is read from the error stream instead.
                return new HttpClientResponse(
                        connection.getResponseCode(),
                        getBytesFromInputStream(connection.getErrorStream()),
                        connection.getContentType());
            }
        } catch (MalformedURLException ex) {
            Log.e(TAG, ex.getMessage(), ex);
            // MalformedURLException is a subclass of IOException, so it must be caught first to
            // keep its own code, 10003.
            return new HttpClientResponse(10003, new byte[0], ex.getMessage());
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage(), ex);
            return new HttpClientResponse(10004, new byte[0], ex.getMessage());
        } catch (Throwable ex) {
            Log.e(TAG, ex.getMessage(), ex);
            return new HttpClientResponse(10002, new byte[0], ex.getMessage());
        } finally {
            // Releases the response stream and the connection once the body has been read.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Builds a string such as "App (13; X1 Build/ABC1)". An empty release falls back to "1.0", the
     * model appears only when the codename is "REL", and the Build/ part appears only for a
     * non-empty ID.
     */
    private static String zennezoUserAgent(final String appName) {
        final StringBuilder ua = new StringBuilder(128);
        ua.append(appName);
        ua.append(" (");

        String ver = android.os.Build.VERSION.RELEASE;
        if (ver.length() <= 0)
            ver = "1.0";

        ua.append(ver);
        if ("REL".equals(android.os.Build.VERSION.CODENAME)) {
            final String model = android.os.Build.MODEL;
            if (model.length() > 0) {
                ua.append("; ");
                ua.append(model);
            }
        }

        final String id = android.os.Build.ID;

        if (id.length() > 0) {
            ua.append(" Build/");
            ua.append(id);
        }

        ua.append(')');
        final String uaStr = ua.toString();

        // NFD splits an accented letter into a base letter plus a combining mark, and each
        // character outside printable ASCII becomes '?', so "é" turns into "e?".
        return Normalizer.normalize(uaStr, Normalizer.Form.NFD).replaceAll("[^\\x20-\\x7E]", "?");
    }
}
