/*
 * Streams a URL into a named file inside savePath, creating the folder first, and reports to the
 * listener. Progress is reported after each buffer when the server gives a length, failure comes
 * after the partial file is deleted, and success comes only after the streams are closed. A status
 * outside 200 to 299 counts as a failure before anything is written.
 */
package com.teltano.stimart.common.server;

import org.apache.http.client.ClientProtocolException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file into a folder on the calling thread, then tells the listener. An exception
 * thrown by onDownloadSuccess goes to the caller as it is.
 */
public class DownloadFile {

    /**
     * In milliseconds: 5 seconds to connect, and up to 2 minutes of silence allowed between reads.
     */
    private static final int TIME_OUT_CONNECTION = 5000;
    private static final int TIME_OUT_SOCKET = 120000;

    private final DownloadFileInterface listener;
    private final String savePath;

    public DownloadFile(DownloadFileInterface listener, String savePath) {
        this.listener = listener;
        this.savePath = savePath;
    }

    public void downloadFileByUrl(String url, String fileName) throws Exception {
        File folder = new File(savePath);
        // The result is ignored; a folder that cannot be made shows up as a FileNotFoundException
        // from the output stream and is handled as a failure.
        folder.mkdirs();
        File file = new File(folder, fileName);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIME_OUT_CONNECTION);
            connection.setReadTimeout(TIME_OUT_SOCKET);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                connection.disconnect();
                throw new ClientProtocolException("HTTP " + status);
            }
            // This is -1 when the server gives no length, and then no progress is reported.
            int total = connection.getContentLength();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long consumed = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    consumed += read;
                    if (total > 0) {
                        listener.onDownloadProgress(consumed, total);
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // This also runs when the status check fails before the file exists, in which case
            // delete just returns false.
            file.delete();
            listener.onDownloadFailure(e);
            throw e;
        }
        // Outside the try, so an exception from onDownloadSuccess neither deletes the file nor
        // calls onDownloadFailure.
        listener.onDownloadSuccess();
    }
}
