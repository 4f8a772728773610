/*
 * Downloads one URL to a file for each queued intent on the IntentService worker thread and
 * reports each stage through local broadcasts. onStartCommand runs on the main thread and handles
 * cancel intents at once by setting volatile flags that the worker reads. Other intents are queued
 * and handled one at a time by onHandleIntent, which calls downloadFile. downloadFile holds a
 * Wi-Fi lock while UrlDownloader writes the file and calls back into a ProgressListener, which
 * sends progress broadcasts and hands back the cancel flag. Every broadcast copies the request
 * intent's extras so receivers can match it to their request.
 */
package com.raltemex.sholawatbanjarimqoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Action of an intent that cancels the running download; it takes effect only when its
     * EXTRA_FROM_URI is null, or equals the current URI and its timestamp passes the check in
     * onStartCommand.
     */
    public static final String ACTION_CANCEL = "com.raltemex.sholawatbanjarimqoffline.FileDownloader.action.CANCEL";

    /**
     * Keys read from a download request intent; EXTRA_TO_PATH may name a file or a directory, and
     * EXTRA_OVERWRITE defaults to true when absent.
     */
    public static final String EXTRA_FROM_URI = "com.example.sholawatbanjarimqoffline.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.example.sholawatbanjarimqoffline.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.example.sholawatbanjarimqoffline.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.sholawatbanjarimqoffline.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.example.sholawatbanjarimqoffline.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.example.sholawatbanjarimqoffline.extra.TIMESTAMP";

    /**
     * Keys added to outgoing broadcasts: the byte counts on progress broadcasts and the message on
     * error broadcasts.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.example.sholawatbanjarimqoffline.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.example.sholawatbanjarimqoffline.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.example.sholawatbanjarimqoffline.extra.ERROR_MESSAGE";

    /**
     * Actions of the local broadcasts sent for each stage; each carries the request's extras plus
     * EXTRA_FROM_URI.
     */
    public static final String BROADCAST_DOWNLOADING = "com.example.sholawatbanjarimqoffline.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.example.sholawatbanjarimqoffline.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.example.sholawatbanjarimqoffline.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.example.sholawatbanjarimqoffline.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.example.sholawatbanjarimqoffline.FileDownloader.broadcast.ERROR";

    /**
     * Volatile because these fields, and the listener's cancelled flag, are written on the main
     * thread (onStartCommand, onDestroy) and read on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile String currentUri;
    private volatile long timestamp;
    /**
     * Created in onCreate and used by every broadcast, including those that ProgressListener sends
     * through the outer instance.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced with a new listener for each download, so a cancel marks only the listener of the
     * download in progress.
     */
    volatile ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set so a download still running on the worker thread sees the
        // cancellation at its next progress callback.
        this.cancelled = true;
        if (this.progressListener != null) {
            this.progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A timestamp of 0 on either side always passes; otherwise the cancel must be at
                // least as new as the download, e.g. with a current timestamp of 200 a cancel
                // stamped 150 is ignored and one stamped 250 passes.
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // a cancel request older than the current download is ignored
                boolean allow = false;
                if (timestamp == 0 || this.timestamp == 0) {
                    allow = true;
                }
                else if (timestamp >= this.timestamp) {
                    allow = true;
                }
                // && binds tighter than ||, so a null URI cancels whatever is running regardless
                // of timestamp, while an empty URI never matches.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.currentUri) && allow) {
                    this.cancelled = true;
                    if (this.progressListener != null) {
                        this.progressListener.cancelled = true;
                    }
                    broadcastCancelled(this.currentUri, intent);
                    // The cancelled broadcast goes out here at once, and onHandleIntent may send
                    // another when the interrupted download returns; stopSelf then asks the system
                    // to stop the service, which leads to onDestroy.
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, is passed on so IntentService queues it for
        // onHandleIntent, which skips cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // a cancel is handled in onStartCommand
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Kept in fields so onStartCommand on the main thread can compare a later cancel against
        // this request.
        this.currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (this.currentUri != null && toPath != null) {
            File file = downloadFile(this.currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // The flag is checked first, so a cancelled download reports cancelled even when a
            // file came back; a null file after an IOException has already produced an error
            // broadcast.
            if (cancelled) {
                broadcastCancelled(this.currentUri, intent);
            }
            else if (file != null) {
                broadcastDownloaded(this.currentUri, file.getAbsolutePath(), intent);
            }
        }
        else {
            broadcastError(this.currentUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private File downloadFile(final String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri != null && toPath != null) {
            File file = new File(toPath);
            // A directory target gets a filename guessed from the URL, e.g. a URL ending in
            // /track.mp3 is saved in that directory as track.mp3; the exception thrown when none
            // is found is not caught here.
            if (file.isDirectory()) {
                final String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, filename);
            }
            // With overwrite off an existing file is returned unchanged, so the caller broadcasts
            // it as downloaded without a downloading broadcast or any network access.
            if (!overwrite && file.exists()) {
                return file;
            }
            WifiManager.WifiLock wifiLock = null;
            try {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees the lock; a
                    // failed acquire is only logged and the download goes on without the lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    }
                    catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                broadcastDownloading(fromUri, file.getAbsolutePath(), originalIntent);
                // The listener gets its own copy of the request intent for its progress
                // broadcasts.
                this.progressListener = new ProgressListener(fromUri, new Intent(originalIntent));
                UrlDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, this.progressListener);
                return file;
            }
            catch (final IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), originalIntent);
            }
            finally {
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    private void broadcastCancelled(final String fromUri, Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied first, so the explicit extras written after them take
        // precedence.
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(final String fromUri, final String toPath, Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(final String fromUri, final String toPath, Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String fromUri, String errorMessage, Intent originalIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final class ProgressListener implements UrlDownloader.ProgressCallback {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // report progress every 5% of the total size, but no more often than every 2 MB
        @Override
        public final int getProgressStep() {
            // E.g. a 100 MB total gives 5,242,880 bytes, above the 2 MB floor of 2,097,152; a 10
            // MB total gives 524,288, so the floor applies, and an unknown total of 0 also yields
            // 2 MB.
            return Math.max((int) (this.totalBytes * 0.05), 2 * 1048576);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            // No progress broadcast is sent after cancellation, and the return value passes the
            // cancel flag back to the downloader.
            if (!this.cancelled) {
                broadcastProgress(this.fromUri, downloadedBytes, this.totalBytes, this.originalIntent);
            }
            return this.cancelled;
        }

        private void broadcastProgress(final String fromUri, final long progressBytes, final long totalBytes, Intent originalIntent) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PROGRESS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            FileDownloader.this.localBroadcastManager.sendBroadcast(intent);
        }
    }
}
