/*
 * Builds a multipart/form-data POST body by hand on an HttpURLConnection. connectForMultipart must
 * come first, then any addFormPart and addFilePart calls, then finishMultipart, which writes the
 * closing boundary and closes the stream, and last getResponse. Text is written as UTF-8.
 * getResponse reads the body once, keeps it as a string and disconnects, so later calls return the
 * kept text.
 */
package com.teltano.esouvenirs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a multipart/form-data POST and reads the reply; getResponse can be called more than once.
 */
public class HTTPClient {

    private static final String CRLF = "\r\n";

    private final String url;
    /**
     * Separates the parts of the body, so it must not occur inside any value or file data sent.
     */
    private final String boundary = "----" + System.currentTimeMillis();
    private HttpURLConnection connection;
    private OutputStream out;
    private String response;

    public HTTPClient(String url) {
        this.url = url;
    }

    public void connectForMultipart() throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        out = connection.getOutputStream();
    }

    public void addFormPart(String name, String value) throws IOException {
        // Each part is a delimiter line, its headers, a blank line, then the value followed by
        // CRLF.
        write("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF + CRLF
                + value + CRLF);
    }

    public void addFilePart(String fieldName, String fileName, byte[] data) throws IOException {
        write("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\""
                + fileName + "\"" + CRLF + "Content-Type: application/octet-stream" + CRLF + CRLF);
        // File bytes go out unchanged, not encoded as text.
        out.write(data);
        write(CRLF);
    }

    public void finishMultipart() throws IOException {
        // The delimiter with a trailing "--" marks the end of the body.
        write("--" + boundary + "--" + CRLF);
        out.flush();
        out.close();
    }

    public String getResponse() throws IOException {
        if (response == null) {
            // Codes 400 and above are read from the error stream, so an error body comes back as
            // text; when that stream is null the loop is skipped and the reply is an empty string.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while (in != null && (read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            connection.disconnect();
            response = body.toString("UTF-8");
        }
        return response;
    }

    private void write(String text) throws IOException {
        out.write(text.getBytes("UTF-8"));
    }
}
