/*
 * Drives AudioCacheService under Robolectric through started intents and through its bound
 * interface. TestHttpServer serves the tracks, and Broadcasts records the cache broadcasts the
 * service sends. Each request is an action intent built by action() that names the track by its
 * URL in the FROM_URI extra, and that same URL is the cache key passed to isCached and
 * getCacheItem. Downloads are handed to a FileDownloader that the test runs explicitly through
 * StartedServices.runLast, so file contents and completion broadcasts are checked only after that
 * call. The server is closed after every test.
 */
package com.raltemex.sholawatbanjarimqoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * All action, extra and broadcast names are built on this prefix. The recorder reports only
     * the part after the last dot, so DOWNLOADED is compared as "DOWNLOADED".
     */
    static final String PREFIX = "com.example.sholawatbanjarimqoffline.";
    static final String FROM_URI = PREFIX + "extra.FROM_URI";
    static final String TO_PATH = PREFIX + "extra.TO_PATH";
    static final String DOWNLOADED = PREFIX + "AudioCache.broadcast.DOWNLOADED";
    static final String ERROR = PREFIX + "AudioCache.broadcast.ERROR";

    private final Application app = RuntimeEnvironment.getApplication();
    private final TestHttpServer server = new TestHttpServer();
    /**
     * Built as a field so that the LocalBroadcastManager reset in its constructor happens before
     * any service in the test is created. Broadcasts outside these five actions are not recorded.
     */
    private final Broadcasts broadcasts = new Broadcasts(PREFIX + "AudioCache.broadcast.DOWNLOADING", DOWNLOADED,
            PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE", PREFIX + "AudioCache.broadcast.DELETED", ERROR);

    /**
     * Exists to declare the checked exception that the Broadcasts field initializer can throw.
     */
    public AudioCacheServiceTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Builds an explicit AudioCacheService intent: action("DELETE", k) gives the action PREFIX +
     * "AudioCache.action.DELETE" with FROM_URI = k, and the null data URI leaves the key only in
     * the extra.
     */
    static Intent action(String name, String key) {
        return new Intent(PREFIX + "AudioCache.action." + name, null, RuntimeEnvironment.getApplication(), AudioCacheService.class)
                .putExtra(FROM_URI, key);
    }

    /**
     * Creates the service and delivers the intent as start id 1 with no flags. Later requests in a
     * test call onStartCommand on the returned instance with increasing start ids, so they reuse
     * the same service state.
     */
    static AudioCacheService start(Intent intent) {
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void downloadPutsTheTrackInTheCache() throws Exception {
        String key = server.url("/track.mp3?download");
        // The service is expected to fire this broadcast once the autoplay download finishes; it
        // is checked below among the broadcasts sent through the application.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = action("DOWNLOAD", key).putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay);
        AudioCacheService service = start(download);
        // the notification as the download's progress left it, before the download settles
        final Notification[] progressNotification = new Notification[1];
        // Registered after start(), so it sees only progress broadcasts from the FileDownloader
        // run below. Each progress broadcast overwrites the snapshot of the notification posted
        // under R.id.audio_download_notification, so the last one wins.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progressNotification[0] = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
            }
        }, new Broadcasts.Filter(FileDownloader.BROADCAST_PROGRESS));
        // Runs the queued download synchronously. Nothing has been fetched before this call, so
        // every assertion after it depends on it.
        StartedServices.runLast(FileDownloader.class);

        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), broadcasts.actions());
        String path = broadcasts.last(DOWNLOADED).getStringExtra(TO_PATH);
        // The trailing slash makes this a true directory check; a sibling folder whose name merely
        // starts with the cache dir name would not pass.
        assertTrue(path.startsWith(service.getAudioCacheDir() + "/"));
        assertArrayEquals(TestHttpServer.TRACK, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(key));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(key).status);
        // The last progress snapshot must show the whole track length, so the notification reached
        // the full byte count before the download settled.
        assertEquals(TestHttpServer.TRACK.length, progressNotification[0].extras.getInt(Notification.EXTRA_PROGRESS));
        // The autoplay PendingIntent is the first broadcast sent through the application context.
        // Local broadcasts do not appear in this list.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // The same intent with the file already in place must not queue a new download. The
        // service answers ALREADY_IN_CACHE and leaves the foreground.
        service.onStartCommand(download, 0, 2);
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE"), broadcasts.actions());
        assertTrue(shadowOf(service).isForegroundStopped());

        // OVERWRITE fetches the track again over a changed file
        Files.write(new File(path).toPath(), new byte[] {1});
        // putExtra changes and returns the same intent, so this request still carries AUTOPLAY and
        // the autoplay PendingIntent alongside OVERWRITE.
        service.onStartCommand(download.putExtra(PREFIX + "extra.OVERWRITE", true), 0, 3);
        StartedServices.runLast(FileDownloader.class);
        // The one-byte file written above is replaced by the full track, which shows that
        // OVERWRITE skipped the already-cached check.
        assertArrayEquals(TestHttpServer.TRACK, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void downloadFailuresQueueNothingOrReportAnError() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real active network is kept so it can be restored below; a null active network is
        // how the service is made to see no connectivity.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AudioCacheService service = start(action("DOWNLOAD", server.url("/track.mp3?offline")));
        // With no network the download is never handed to FileDownloader, and the item stays READY
        // rather than QUEUED or ERROR.
        assertNull(StartedServices.runLast(FileDownloader.class));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(server.url("/track.mp3?offline")).status);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        String key = server.url("/missing.mp3");
        service.onStartCommand(action("DOWNLOAD", key), 0, 2);
        StartedServices.runLast(FileDownloader.class);
        // Only two broadcasts are recorded, so the earlier offline request sent none.
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), broadcasts.actions());
        assertEquals(key, broadcasts.last(ERROR).getStringExtra(PREFIX + "extra.FILE"));
        assertTrue(broadcasts.last(ERROR).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("404"));
        // the offline request before it held no foreground
        assertTrue(shadowOf(service).isForegroundStopped());
        // A failed download marks the item ERROR, and isCached stays false for it.
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(key).status);
        assertFalse(service.isCached(key));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        // The three keys share the track path but differ in their query string, so each becomes a
        // separate cache entry with its own file.
        String key = server.url("/track.mp3?delete");
        String goneKey = server.url("/track.mp3?gone");
        String stoppedKey = server.url("/track.mp3?stopped");
        // All three are downloaded up front, each under its own start id, so every later DELETE
        // acts on a file that is already cached.
        AudioCacheService service = start(action("DOWNLOAD", key));
        StartedServices.runLast(FileDownloader.class);
        service.onStartCommand(action("DOWNLOAD", goneKey), 0, 2);
        StartedServices.runLast(FileDownloader.class);
        service.onStartCommand(action("DOWNLOAD", stoppedKey), 0, 3);
        StartedServices.runLast(FileDownloader.class);
        File file = new File(service.getFilePath(key));
        assertTrue(file.exists());

        // deleting needs no network
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        service.onStartCommand(action("DELETE", key), 0, 4);
        // The delete finishes asynchronously, so the test polls for the DELETED broadcast for up
        // to five seconds instead of asserting at once.
        long deadline = System.currentTimeMillis() + 5000;
        while (broadcasts.last(PREFIX + "AudioCache.broadcast.DELETED") == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // DELETED carries the removed file's absolute path in TO_PATH.
        assertEquals(file.getAbsolutePath(), broadcasts.last(PREFIX + "AudioCache.broadcast.DELETED").getStringExtra(TO_PATH));
        assertFalse(file.exists());
        assertFalse(service.isCached(key));

        // a key whose file is already gone is just reset
        assertTrue(new File(service.getFilePath(goneKey)).delete());
        // Deleting a key whose file has already vanished resets the entry to READY before
        // onStartCommand returns and sends no DELETED, so the count stays 1.
        service.onStartCommand(action("DELETE", goneKey), 0, 5);
        assertFalse(service.isCached(goneKey));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(goneKey).status);
        assertEquals(1, broadcasts.actions().stream().filter("DELETED"::equals).count());

        // the service is stopped before the delete completes
        File stoppedFile = new File(service.getFilePath(stoppedKey));
        service.onStartCommand(action("DELETE", stoppedKey), 0, 6);
        // Destroying the service right after the request checks that a delete already in progress
        // still completes and is announced.
        service.onDestroy();
        // This wait reuses the first deadline plus five seconds, so it ends at most about ten
        // seconds after the first DELETE was sent.
        while (broadcasts.actions().stream().filter("DELETED"::equals).count() < 2 && System.currentTimeMillis() < deadline + 5000) {
            Thread.sleep(10);
        }
        assertFalse(stoppedFile.exists());
        assertEquals(2, broadcasts.actions().stream().filter("DELETED"::equals).count());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theBoundServiceAnswersFromTheCurrentIndex() throws Exception {
        // Created with no start intent and then reached through its LocalBinder, as a client would
        // reach it. The unchecked cast is why the method suppresses warnings.
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        AudioCacheService service = ((LocalBinder<AudioCacheService>) created.onBind(new Intent(app, AudioCacheService.class))).getService();
        // The bound calls below read and write the registered bound.idx, which becomes the current
        // index here; getMap later confirms the download landed in that same entry.
        AudioCacheService.registerMap("bound.idx", null);
        service.setCurrentFile("bound.idx", false);
        String key = server.url("/track.mp3?bound");

        // download() returns true once the job is queued. Until FileDownloader runs, the key is
        // available but not cached, and its status is QUEUED.
        assertTrue(service.download(key));
        assertTrue(service.isAvailable(key));
        assertFalse(service.isCached(key));
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(key).status);
        assertEquals(new File(service.getAudioCacheDir(), service.getFileName(key)).getAbsolutePath(), service.getFilePath(key));
        // The queued FileDownloader intent writes to exactly getFilePath(key), which is the cache
        // dir joined with getFileName(key).
        assertEquals(service.getFilePath(key), StartedServices.runLast(FileDownloader.class).getStringExtra(TO_PATH));
        assertTrue(service.isCached(key));
        assertTrue(AudioCacheService.getMap("bound.idx").isCached(key));

        // setProgressStatus writes both fields read back through getCacheItem, here 50 and
        // DOWNLOADING.
        service.setProgressStatus(key, 50, CacheItem.Status.DOWNLOADING);
        assertEquals(50, service.getCacheItem(key).progress);
        assertEquals(CacheItem.Status.DOWNLOADING, service.getCacheItem(key).status);
    }
}
