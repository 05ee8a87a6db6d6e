/*
 * Fetches and parses a stream server's status page off the main thread. doInBackground builds the
 * page URL from the stream URI, reads it and passes the text to StreamStatus.parse, storing an
 * error code when that fails. onPostExecute then reports on the main thread. The streamUri and
 * error fields carry the background results over to it.
 */
package com.mp3.master.kicau.burung.lengkap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page (/7.html) of a live stream's server. On failure the listener hears
 * onError with the stream URI and an error code, then onResult(null).
 */
final class Downloader extends ItemTask<String, StreamStatus> {
    /** No usable response: no connection, an HTTP error or an empty page. */
    static final int ERROR_NO_RESPONSE = -1;
    /** A response that is not a status page. */
    static final int ERROR_NOT_STATUS_PAGE = -3;

    interface ResultListener {
        void onResult(StreamStatus result);

        void onError(String streamUri, int code);
    }

    private final ResultListener listener;
    private String streamUri;
    private int error;

    Downloader(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamStatus doInBackground(String... params) {
        streamUri = params[0];
        String page;
        try {
            page = readStatusPage(streamUri);
        } catch (IOException e) {
            // An IOException is treated like an empty page, so it ends as ERROR_NO_RESPONSE.
            e.printStackTrace();
            page = null;
        }
        // A page of only whitespace counts as no response, the same as an HTTP error.
        if (page == null || page.trim().length() == 0) {
            error = ERROR_NO_RESPONSE;
            return null;
        }
        StreamStatus info = StreamStatus.parse(page);
        // A null from parse means text came back but it was not a status page.
        if (info == null) {
            error = ERROR_NOT_STATUS_PAGE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(StreamStatus result) {
        // error is only read here, when result is null; a successful result calls onResult alone.
        if (result == null) {
            listener.onError(streamUri, error);
        }
        listener.onResult(result);
    }

    /**
     * Gets /7.html of the stream's host and port; null on an HTTP error.
     */
    private static String readStatusPage(String streamUri) throws IOException {
        URL stream = new URL(streamUri);
        URL url = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // The server answers the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
