/*
 * Exercises the cache index under Robolectric. Tests drive AudioCacheService with onStartCommand
 * intents built from PREFIX, hand the started workers to StartedServices.runLast, then check the
 * broadcasts and the private index files. The last test uses AudioCacheMap alone to check
 * eviction. A local TestHttpServer supplies download URLs and is closed after each test.
 */
package com.raltemex.sholawatbanjarimqoffline;

import static com.raltemex.sholawatbanjarimqoffline.AudioCacheServiceTest.PREFIX;
import static com.raltemex.sholawatbanjarimqoffline.AudioCacheServiceTest.action;
import static com.raltemex.sholawatbanjarimqoffline.AudioCacheServiceTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheIndexTest {
    static final String FILENAME = PREFIX + "extra.FILENAME";

    private final Application app = RuntimeEnvironment.getApplication();
    private final TestHttpServer server = new TestHttpServer();
    /**
     * Only these four reply actions are checked; the workers' own broadcast names are never
     * asserted.
     */
    private final Broadcasts broadcasts = new Broadcasts(PREFIX + "AudioCache.broadcast.SAVED", PREFIX + "AudioCache.broadcast.LOADED",
            PREFIX + "AudioCache.broadcast.DOWNLOADED", PREFIX + "AudioCache.broadcast.ERROR");

    public AudioCacheIndexTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.close();
    }

    private AudioCacheService service() {
        // Each call builds and creates a new service instance through Robolectric.
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    // a service whose current index is a new one of that name, downloading the key
    private AudioCacheService downloadWithCurrentFile(String fileName, String key) {
        AudioCacheService service = service();
        AudioCacheService.registerMap(fileName, null);
        service.setCurrentFile(fileName, false);
        service.download(key);
        return service;
    }

    private void writeIndex(String fileName, String key) throws Exception {
        // Capacity 1024 is far above the one item written, so nothing is evicted; the single line
        // holds the key, saved.mp3, true and DOWNLOADED.
        AudioCacheMap map = new AudioCacheMap(1024, null);
        map.setFileName(key, "saved.mp3");
        map.setCached(key, true);
        map.setStatus(key, CacheItem.Status.DOWNLOADED);
        map.save(app.openFileOutput(fileName, Context.MODE_PRIVATE));
    }

    @Test
    public void saveCacheWritesTheIndexFile() throws Exception {
        String key = server.url("/track.mp3?save");
        AudioCacheService service = start(action("DOWNLOAD", key));
        StartedServices.runLast(FileDownloader.class);
        // Once the download worker has run, this SAVE_CACHE request with start id 2 must start a
        // saver that writes saved.idx.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE").putExtra(FILENAME, "saved.idx"), 0, 2);
        StartedServices.runLast(AudioCacheSaver.class);

        assertEquals("saved.idx", broadcasts.last(PREFIX + "AudioCache.broadcast.SAVED").getStringExtra(FILENAME));
        String index = new String(Files.readAllBytes(app.getFileStreamPath("saved.idx").toPath()), "UTF-8");
        // The line must hold the file name the service now reports for the key, the flag true and
        // status DOWNLOADED, joined by tabs as save writes them.
        assertTrue(index.contains(key + "\t" + service.getFileName(key) + "\ttrue\tDOWNLOADED"));

        // nothing has changed since
        shadowOf(app).clearStartedServices();
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE").putExtra(FILENAME, "saved.idx")
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 3);
        assertTrue(shadowOf(app).getAllStartedServices().isEmpty());

        // a change made after the saver wrote the file is saved by the next one
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE").putExtra(FILENAME, "saved.idx"), 0, 4);
        // This saver runs on the request just started, taken straight from the shadow application.
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(shadowOf(app).getNextStartedService());
        // The pause puts the status change at least two milliseconds after the save.
        Thread.sleep(2);
        service.setStatus(key, CacheItem.Status.READY);
        // Idling the main looper runs any work the status change posted before the next request.
        shadowOf(Looper.getMainLooper()).idle();
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE").putExtra(FILENAME, "saved.idx")
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 5);
        StartedServices.runLast(AudioCacheSaver.class);
        // The file now reads READY, so this time the ONLY_IF_CHANGED request did save.
        assertEquals(CacheItem.Status.READY, AudioCacheMap.load(app.openFileInput("saved.idx")).getItem(key).status);
    }

    @Test
    public void theCurrentIndexIsSavedWhenTheLastDownloadSettles() throws Exception {
        String key = server.url("/track.mp3?auto");
        downloadWithCurrentFile("auto.idx", key);
        StartedServices.runLast(FileDownloader.class);
        // No SAVE_CACHE is sent here, so the saver run after the download must have been started
        // by the service itself.
        StartedServices.runLast(AudioCacheSaver.class);

        assertEquals("auto.idx", broadcasts.last(PREFIX + "AudioCache.broadcast.SAVED").getStringExtra(FILENAME));
        assertTrue(AudioCacheMap.load(app.openFileInput("auto.idx")).isCached(key));
    }

    @Test
    public void aSavedIndexIsLoadedAsTheCurrentOne() throws Exception {
        writeIndex("load.idx", "http://tracks/one.mp3");
        AudioCacheService.registerMap("load.idx", null);
        AudioCacheService service = service();
        service.setCurrentFile("load.idx", false);
        // Setting the current file must have started a loader for load.idx.
        StartedServices.runLast(AudioCacheLoader.class);

        assertEquals("load.idx", broadcasts.last(PREFIX + "AudioCache.broadcast.LOADED").getStringExtra(FILENAME));
        assertTrue(service.isCached("http://tracks/one.mp3"));
        // The expected path joins getAudioCacheDir with the file name stored in the index.
        assertEquals(new File(service.getAudioCacheDir(), "saved.mp3").getAbsolutePath(), service.getFilePath("http://tracks/one.mp3"));

        // LOAD_CACHE of the current file loads it again
        writeIndex("load.idx", "http://tracks/two.mp3");
        // This LOAD_CACHE carries no FILENAME, and the expected result is the current file's new
        // content.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE"), 0, 2);
        StartedServices.runLast(AudioCacheLoader.class);
        assertTrue(service.isCached("http://tracks/two.mp3"));
        assertEquals(Arrays.asList("LOADED", "LOADED"), broadcasts.actions());

        // another index is loaded and registered, and can be loaded again
        writeIndex("other.idx", "http://tracks/three.mp3");
        Intent loadOther = new Intent(PREFIX + "AudioCache.action.LOAD_CACHE").putExtra(FILENAME, "other.idx");
        service.onStartCommand(loadOther, 0, 3);
        StartedServices.runLast(AudioCacheLoader.class);
        // Cleared so that only the second request's started services remain.
        shadowOf(app).clearStartedServices();
        service.onStartCommand(loadOther, 0, 4);
        StartedServices.runLast(AudioCacheLoader.class);
        assertEquals(Arrays.asList("LOADED", "LOADED", "LOADED", "LOADED"), broadcasts.actions());
        assertTrue(AudioCacheService.getMap("other.idx").isCached("http://tracks/three.mp3"));
        // The track lives only in other.idx, which is not current, so the service reports it as
        // unavailable.
        assertFalse(service.isAvailable("http://tracks/three.mp3"));
    }

    @Test
    public void aMissingOrUnreadableIndexGivesAnError() throws Exception {
        AudioCacheService service = service();
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE").putExtra(FILENAME, "none.idx"), 0, 1);
        StartedServices.runLast(AudioCacheLoader.class);
        // A missing file is also reported as ERROR at this level.
        assertEquals(Arrays.asList("ERROR"), broadcasts.actions());

        try (OutputStream out = app.openFileOutput("bad.idx", Context.MODE_PRIVATE)) {
            // The line holds no tabs, so load splits it into one field and throws, and the loader
            // registers nothing.
            out.write("no fields here\n".getBytes("UTF-8"));
        }
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE").putExtra(FILENAME, "bad.idx"), 0, 2);
        StartedServices.runLast(AudioCacheLoader.class);
        assertEquals(Arrays.asList("ERROR", "ERROR"), broadcasts.actions());
        assertNull(AudioCacheService.getMap("bad.idx"));
    }

    @Test
    public void mergeFoldsTheCurrentItemsIntoTheLoadedIndexAndDeletesItsFile() throws Exception {
        writeIndex("other.idx", "http://tracks/other.mp3");
        AudioCacheService service = service();
        service.setCurrentFile("merged.idx", false);
        service.setCached("http://tracks/current.mp3", true);

        // The loader is started directly, not through the service, with MERGE_AND_DELETE among its
        // extras, which AudioCacheLoader sends back in its reply.
        Intent merge = new Intent(app, AudioCacheLoader.class).putExtra(FILENAME, "other.idx")
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true);
        app.startService(merge);
        StartedServices.runLast(AudioCacheLoader.class);

        assertTrue(service.isCached("http://tracks/current.mp3"));
        assertTrue(service.isCached("http://tracks/other.mp3"));
        assertTrue(AudioCacheService.getMap("merged.idx").isCached("http://tracks/other.mp3"));
        assertNull(AudioCacheService.getMap("other.idx"));
        // The service is expected to mark the merged index as not found in its preferences.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other.idx", false));
        // Deletion is awaited for up to five seconds, polling every 10 ms, since it may finish
        // after the loader's run returns.
        long deadline = System.currentTimeMillis() + 5000;
        while (app.getFileStreamPath("other.idx").exists() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertFalse(app.getFileStreamPath("other.idx").exists());
    }

    @Test
    public void aDownloadForAnIndexNoLongerCurrentIsRecordedInThatIndex() throws Exception {
        String key = server.url("/track.mp3?updater");
        AudioCacheService service = downloadWithCurrentFile("a.idx", key);
        // The download request is captured before the switch, so its TO_PATH can be compared with
        // the reply.
        Intent download = shadowOf(app).getAllStartedServices().get(shadowOf(app).getAllStartedServices().size() - 1);
        // Switching the current file to b.idx while the download is pending sends its completion
        // to AudioCacheUpdater for a.idx.
        service.setCurrentFile("b.idx", false);
        StartedServices.runLast(FileDownloader.class);
        StartedServices.runLast(AudioCacheUpdater.class);

        assertEquals(download.getStringExtra(PREFIX + "extra.TO_PATH"),
                broadcasts.last(PREFIX + "AudioCache.broadcast.DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
        AudioCacheMap saved = AudioCacheMap.load(app.openFileInput("a.idx"));
        assertTrue(saved.isCached(key));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(key).status);
        // b.idx is now current, so a track recorded only in a.idx is not available.
        assertFalse(service.isAvailable(key));
    }

    @Test
    public void aFullIndexDropsTheLeastRecentlyUsedTrackAndItsFile() throws Exception {
        List<String> removed = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> removed.add(key + " " + path + " " + deleted));
        File file = new File(map.getDirectory(), "old.mp3");
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setFileName("old", "old.mp3");
        map.setCached("recent", true);
        // getItem counts as access and moves old behind recent, so recent becomes the eldest
        // entry.
        map.getItem("old");
        map.setCached("new", true);
        // recent had no file name, so its path is empty and it counts as deleted, hence the two
        // spaces.
        assertEquals(Arrays.asList("recent  true"), removed);

        // The order is now old, then new, so adding newest evicts old and deletes its real file.
        map.setCached("newest", true);
        assertEquals("old " + file.getAbsolutePath() + " true", removed.get(1));
        assertFalse(file.exists());
        assertFalse(map.hasItem("old"));
    }
}
