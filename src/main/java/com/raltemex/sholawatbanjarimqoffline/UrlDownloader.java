/*
 * One static method does the whole transfer on the calling thread. It checks the HTTP status and
 * content type before touching the file, then copies in 8 KB reads and asks the callback at each
 * progress step whether to stop. Its finally deletes the file unless the last progress call
 * accepted it, and the connection is always disconnected.
 */
package com.raltemex.sholawatbanjarimqoffline;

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
 * Streams a URL into a file with an HTTP GET, reporting progress to a ProgressCallback. No partial
 * file is left behind on an error or a cancel.
 */
final class UrlDownloader {

    interface ProgressCallback {
        // number of bytes between two onProgress calls
        int getProgressStep();

        void setTotalBytes(long totalBytes);

        // returns true when the download is cancelled
        boolean onProgress(long downloadedBytes);
    }

    private UrlDownloader() {
    }

    static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            // Any status outside 200 to 299 fails, including 304 and any redirect that was not
            // followed.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            // the media type without parameters such as charset
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are cut and the type is lower-cased with Locale.US, so the result
                // does not vary with the device language: "Audio/MPEG; charset=x" becomes
                // "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            // getContentLength returns -1 when the length is unknown, which is passed on as 0.
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            File dir = file.getParentFile();
            if (dir != null) {
                // The result of mkdirs is not checked; if the folder can't be made, opening the
                // file throws.
                dir.mkdirs();
            }
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = null;
            try {
                out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                long downloadedBytes = 0;
                // With a step of 100000 and full 8192-byte reads, the first report comes at 106496
                // bytes, and the next threshold, 206496, counts from the bytes actually reported.
                long nextProgress = callback.getProgressStep();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    downloadedBytes += count;
                    if (downloadedBytes >= nextProgress) {
                        if (callback.onProgress(downloadedBytes)) {
                            // Returning leaves complete false, so the finally deletes the partial
                            // file.
                            return;
                        }
                        nextProgress = downloadedBytes + callback.getProgressStep();
                    }
                }
                // One last call with the total always follows the loop; if it reports a cancel,
                // the finished file is deleted too.
                complete = !callback.onProgress(downloadedBytes);
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
                if (!complete) {
                    // Also runs on any exception, so a failed transfer leaves no file at this
                    // path, even one that existed before the call.
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
