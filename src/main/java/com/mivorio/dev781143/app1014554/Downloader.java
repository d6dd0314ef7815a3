/*
 * Downloads a URL into a file in one blocking call: it opens an HttpURLConnection, turns a non-2xx
 * response or a listed MIME type into an IOException, reports the content length, then copies the
 * body in 8 KiB reads. The listener gives a byte threshold and is told the running count each time
 * it is crossed; a true answer ends the copy early, leaving what was written in the file. The
 * connection is disconnected on every path.
 */
package com.mivorio.dev781143.app1014554;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP, reporting progress to a listener that may cancel it.
 */
public final class Downloader {

    public interface ProgressListener {
        /**
         * Bytes between two onProgress calls.
         */
        int getUpdateThreshold();

        /**
         * Receives the Content-Length, or 0 when the server gives none, since the -1 for unknown
         * is clamped.
         */
        void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progressBytes);
    }

    private Downloader() {
    }

    public static void download(String fromUri, File file, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, ProgressListener progressListener)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Sends the request, so the Accept header has to be set before this call.
            int responseCode = connection.getResponseCode();
            // Integer division keeps the hundreds digit: 200 to 299 pass, while 304 or 404 throw.
            if (responseCode / 100 != 2) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped: "text/html; charset=UTF-8" is compared as
                // "text/html", ignoring case.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                    }
                }
            }
            if (progressListener != null) {
                progressListener.setTotalBytes(Math.max(0, connection.getContentLengthLong()));
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                // With no listener the threshold is Long.MAX_VALUE, so the progress branch is
                // never reached and the null listener is never called.
                long nextUpdate = progressListener != null ? progressListener.getUpdateThreshold() : Long.MAX_VALUE;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // With a threshold of 65536, a first call at 66000 bytes sets the next one at
                    // 131536, counted from the bytes actually read.
                    if (progressBytes >= nextUpdate) {
                        if (progressListener.onProgress(progressBytes)) {
                            // The streams close and the connection disconnects on the way out.
                            return;
                        }
                        nextUpdate = progressBytes + progressListener.getUpdateThreshold();
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }

}
