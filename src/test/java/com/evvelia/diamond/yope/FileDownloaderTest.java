/*
 * Drives the FileDownloader service against an OkHttp MockWebServer and reads the results from the
 * local broadcasts it sends. A download to a file path writes the body there, one to a directory
 * takes the name from the URL's last path segment, OVERWRITE false keeps an existing file without
 * contacting the server, and a cancel stops a throttled transfer and removes the partial file.
 * Every waiting step polls through ServiceHost for up to 20000 ms.
 */
package com.evvelia.diamond.yope;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String BROADCAST = "com.evvelia.diamond.yope.FileDownloader.broadcast.";
    private static final String EXTRA = "com.evvelia.diamond.yope.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private final ServiceHost host = new ServiceHost();
    private final Broadcasts broadcasts = new Broadcasts(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
            BROADCAST + "CANCELLED", BROADCAST + "ERROR");

    @After
    public void stopServer() throws Exception {
        // Releases the server's port and threads after each test.
        server.shutdown();
    }

    private Intent download(String uri, File to) {
        return new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "TO_PATH", to.getPath());
    }

    private Intent cancel(String uri) {
        return new Intent("com.evvelia.diamond.yope.FileDownloader.action.CANCEL", null, app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", uri);
    }

    private String serve(byte[] body) {
        // MockWebServer answers queued responses in order whatever the path, so the path below
        // only sets the file name a download into a directory takes.
        server.enqueue(new MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(new Buffer().write(body)));
        return server.url("/audio/song.mp3").toString();
    }

    private String downloadedPath() {
        // Returns the TO_PATH of the newest DOWNLOADED broadcast, failing if none arrives within
        // 20000 ms.
        assertTrue(host.waitFor(() -> broadcasts.has(BROADCAST + "DOWNLOADED"), 20000));
        return broadcasts.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    }

    @Test
    public void downloadsToAFileOrIntoADirectory() throws Exception {
        byte[] body = AudioCacheTest.audio(5000);
        File file = new File(app.getFilesDir(), "track.bin");
        app.startService(download(serve(body), file));
        assertEquals(file.getAbsolutePath(), downloadedPath());
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));

        // Cleared so the next downloadedPath reads the second download's broadcast, not the first.
        broadcasts.received.clear();
        // A cancel for a URI that is not downloading; the asserts below expect the next download
        // to finish and no ERROR to be sent.
        app.startService(cancel(server.url("/other.mp3").toString()));
        app.startService(download(serve(body), app.getFilesDir()));
        assertEquals(new File(app.getFilesDir(), "song.mp3").getAbsolutePath(), downloadedPath());
        assertFalse(broadcasts.has(BROADCAST + "ERROR"));
    }

    @Test
    public void keepsAnExistingFileWithoutOverwrite() throws Exception {
        File file = new File(app.getFilesDir(), "kept.mp3");
        Files.write(file.toPath(), "old".getBytes());
        app.startService(download(server.url("/kept.mp3").toString(), file).putExtra(EXTRA + "OVERWRITE", false));
        assertEquals(file.getAbsolutePath(), downloadedPath());
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
        assertFalse(broadcasts.has(BROADCAST + "DOWNLOADING"));
        // Zero requests shows the existing file ended the job before any network call.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void cancelStopsTheRunningDownload() {
        server.enqueue(new MockResponse().setHeader("Content-Type", "audio/mpeg")
                .setBody(new Buffer().write(AudioCacheTest.audio(4 * 1024 * 1024))).throttleBody(256 * 1024, 100, TimeUnit.MILLISECONDS));
        String uri = server.url("/long.mp3").toString();
        File file = new File(app.getFilesDir(), "long.mp3");
        app.startService(download(uri, file));
        assertTrue(host.waitFor(() -> file.length() > 0, 20000));
        app.startService(cancel(uri));
        assertTrue(host.waitFor(() -> broadcasts.has(BROADCAST + "CANCELLED"), 20000));
        // The test requires at least two CANCELLED broadcasts before checking that no DOWNLOADED
        // was sent and the partial file is gone.
        assertTrue(host.waitFor(() -> broadcasts.received.stream().filter(i -> i.getAction().endsWith("CANCELLED")).count() > 1, 20000));
        assertFalse(broadcasts.has(BROADCAST + "DOWNLOADED"));
        assertFalse(file.exists());
    }
}
