package com.raltemex.sholawatbanjarimqoffline;

import static com.raltemex.sholawatbanjarimqoffline.FileDownloader.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private final TestHttpServer server = new TestHttpServer();
    /**
     * The parent audio folder is not created here; the overwrite test makes it itself before
     * writing the file.
     */
    private final File toFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "audio/track.mp3");
    private final Broadcasts broadcasts = new Broadcasts(BROADCAST_DOWNLOADING, BROADCAST_PROGRESS, BROADCAST_DOWNLOADED, BROADCAST_CANCELLED, BROADCAST_ERROR);

    public FileDownloaderTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.close();
    }

    private Intent request(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, server.url(path));
        intent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        // Holding text/html here is what turns /page.html into an error naming that type.
        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Collections.singletonList("text/html")));
        // The downloader must echo this value back in the DOWNLOADED broadcast.
        intent.putExtra(EXTRA_TIMESTAMP, 42L);
        return intent;
    }

    /**
     * Builds the service with the intent but runs onHandleIntent synchronously, so every broadcast
     * is queued by the time run returns.
     */
    private FileDownloader run(Intent intent) {
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().get();
        downloader.onHandleIntent(intent);
        return downloader;
    }

    @Test
    public void downloadsTheFileAndReportsEachStep() throws Exception {
        run(request("/track.mp3"));

        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), broadcasts.actions());
        assertArrayEquals(TestHttpServer.TRACK, Files.readAllBytes(toFile.toPath()));
        Intent progress = broadcasts.last(BROADCAST_PROGRESS);
        // One PROGRESS broadcast covers the whole track, with both progress and total bytes equal
        // to TRACK.length.
        assertEquals(TestHttpServer.TRACK.length, progress.getLongExtra(EXTRA_PROGRESS_BYTES, 0));
        assertEquals(TestHttpServer.TRACK.length, progress.getLongExtra(EXTRA_TOTAL_BYTES, 0));
        Intent downloaded = broadcasts.last(BROADCAST_DOWNLOADED);
        assertEquals(toFile.getAbsolutePath(), downloaded.getStringExtra(EXTRA_TO_PATH));
        assertEquals(42L, downloaded.getLongExtra(EXTRA_TIMESTAMP, 0));

        // into a folder, under the name the address gives
        assertTrue(toFile.delete());
        // With TO_PATH set to the folder, the file takes its name from the URL path, so /track.mp3
        // lands at the same toFile.
        run(request("/track.mp3").putExtra(EXTRA_TO_PATH, toFile.getParent()));
        assertArrayEquals(TestHttpServer.TRACK, Files.readAllBytes(toFile.toPath()));
    }

    @Test
    public void failuresReportErrorsAndLeaveNoFile() {
        // /page.html is refused for its text/html type, and no file is left behind.
        run(request("/page.html"));
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), broadcasts.actions());
        assertTrue(broadcasts.last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(toFile.exists());

        broadcasts.received.clear();
        run(request("/missing.mp3"));
        assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), broadcasts.actions());
        assertTrue(broadcasts.last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains("404"));
        assertFalse(toFile.exists());

        broadcasts.received.clear();
        Intent noPath = request("/track.mp3");
        // Without a destination the request fails before any download starts. No DOWNLOADING
        // precedes the ERROR, and the message is the invalid-parameters string.
        noPath.removeExtra(EXTRA_TO_PATH);
        run(noPath);
        assertEquals(Collections.singletonList("ERROR"), broadcasts.actions());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
                broadcasts.last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void anExistingFileIsKeptWithoutOverwrite() throws Exception {
        toFile.getParentFile().mkdirs();
        Files.write(toFile.toPath(), new byte[] {1, 2, 3});
        Intent intent = request("/track.mp3");
        // With OVERWRITE false and the file present, DOWNLOADED is reported at once.
        // server.requests staying 0 shows that no connection was made.
        intent.putExtra(EXTRA_OVERWRITE, false);
        run(intent);

        assertEquals(Collections.singletonList("DOWNLOADED"), broadcasts.actions());
        assertEquals(0, server.requests.get());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(toFile.toPath()));
    }

    @Test
    public void aCancelStopsTheRunningDownload() throws Exception {
        Intent intent = request("/slow.mp3");
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, intent).create().get();
        // The download runs on its own thread, so the test thread can send the cancel while the
        // transfer is still in progress.
        Thread worker = new Thread(() -> downloader.onHandleIntent(intent));
        worker.start();
        long deadline = System.currentTimeMillis() + 10000;
        // Waits up to ten seconds for the first PROGRESS. actions() idles the main looper on each
        // call so that the broadcast can arrive.
        while (!broadcasts.actions().contains("PROGRESS") && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }

        Intent cancel = new Intent(ACTION_CANCEL);
        cancel.putExtra(EXTRA_FROM_URI, server.url("/slow.mp3"));
        cancel.putExtra(EXTRA_TIMESTAMP, 43L);
        // The cancel names the running URI and goes through onStartCommand on the same instance
        // that the worker thread is using.
        downloader.onStartCommand(cancel, 0, 2);
        // Releasing the server's latch lets /slow.mp3 go on, so the worker can see the cancel and
        // end rather than wait forever.
        server.release.countDown();
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(broadcasts.actions().contains("CANCELLED"));
        assertFalse(broadcasts.actions().contains("DOWNLOADED"));
        // A cancelled download leaves no partial file.
        assertFalse(toFile.exists());

        // a cancel is never run as a download; one with no extras cancels whatever runs
        broadcasts.received.clear();
        // Running a cancel intent through onHandleIntent and then sending a cancel with no extras
        // yields exactly one CANCELLED, with no DOWNLOADING or ERROR.
        run(new Intent(ACTION_CANCEL).putExtra(EXTRA_FROM_URI, server.url("/other.mp3"))).onStartCommand(new Intent(ACTION_CANCEL), 0, 3);
        assertEquals(Collections.singletonList("CANCELLED"), broadcasts.actions());
    }
}
