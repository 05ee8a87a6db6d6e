/*
 * Streams an HTTP GET response into a file in 8 KB chunks. It checks the status and content type
 * before opening the file, and reports progress through a listener that can stop the copy. Nested
 * finally blocks close the streams, delete an unfinished file and disconnect.
 */
package com.mp3.master.kicau.burung.lengkap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file with an HTTP GET.
 */
public class HttpDownloader {
    public interface ProgressListener {
        /** Bytes between two onProgress calls; asked after setTotalBytes. */
        int getProgressInterval();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        /** The content length, 0 when the server gives none. */
        void setTotalBytes(long totalBytes);
    }

    /**
     * Sends acceptHeader as Accept and refuses an answer whose content type is listed in
     * unacceptableMimeTypes. Progress is reported every interval and once at the end; when the
     * listener says stop, this returns normally. A failed or stopped download leaves no file.
     */
    public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Any status but 200 fails before the file is created.
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
            }
            // A missing length (-1) is reported as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int interval = listener.getProgressInterval();

            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[8192];
                // A report comes each time the count reaches the next mark. With interval 100000
                // and full 8192-byte reads, the first report is at 106496 bytes and the next mark
                // is 206496. An interval of 0 reports after every read.
                long bytes = 0, nextReport = interval;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes >= nextReport) {
                        nextReport = bytes + interval;
                        // Returning here leaves complete false, so the finally block deletes the
                        // partial file.
                        if (listener.onProgress(bytes)) return;
                    }
                }
                // The final report can still stop the download; the finished file is then deleted
                // too.
                complete = !listener.onProgress(bytes);
            } finally {
                in.close();
                out.close();
                if (!complete) toFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
