/*
 * Drives AudioCacheService under Robolectric against a local MockWebServer, through start intents
 * or through a bound instance from ServiceHost. Each test queues responses, sends an action, then
 * waits on Broadcasts for the service's reply before checking files, request counts and cache
 * entries. The action strings here must match those the service sends, or every wait times out and
 * the test fails. The server is shut down after every test, pass or fail.
 */
package com.evvelia.diamond.yope;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String ACTION = "com.evvelia.diamond.yope.AudioCache.action.";
    private static final String BROADCAST = "com.evvelia.diamond.yope.AudioCache.broadcast.";
    private static final String EXTRA = "com.evvelia.diamond.yope.extra.";
    private static final String START = ACTION + "START";

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    private final ServiceHost host = new ServiceHost();
    /**
     * Lists the actions the tests listen for, two of them under the FileDownloader prefix.
     */
    private final Broadcasts broadcasts = new Broadcasts(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
            BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "LOADED",
            BROADCAST + "SAVED", "com.evvelia.diamond.yope.FileDownloader.broadcast.PROGRESS",
            "com.evvelia.diamond.yope.FileDownloader.broadcast.CANCELLED");

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    static byte[] audio(int size) {
        byte[] bytes = new byte[size];
        // Seeding with the size makes the bytes repeatable, so two calls with the same size give
        // the same body.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    private String serve(byte[] body, String type) {
        // MockWebServer answers queued responses in order whatever the path, so each call feeds
        // exactly one request.
        server.enqueue(new MockResponse().setHeader("Content-Type", type).setBody(new Buffer().write(body)));
        return server.url("/shows/track.mp3").toString();
    }

    private void send(String action, String uri) {
        app.startService(new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri));
    }

    private boolean await(String action) {
        // Blocks until the action has been seen or the 20000 limit passes; false means the service
        // never answered.
        return host.waitFor(() -> broadcasts.has(action), 20000);
    }

    private String downloaded(byte[] body) {
        String uri = serve(body, "audio/mpeg");
        send("DOWNLOAD", uri);
        assertTrue(await(BROADCAST + "DOWNLOADED"));
        return uri;
    }

    @Test
    public void downloadsIntoTheCacheAndThenAnswersFromIt() throws Exception {
        // The test expects a body of this size, 3145728 bytes, to raise at least one PROGRESS
        // broadcast.
        byte[] body = audio(3 * 1024 * 1024);
        String uri = downloaded(body);
        assertTrue(broadcasts.has(BROADCAST + "DOWNLOADING"));
        assertTrue(broadcasts.has("com.evvelia.diamond.yope.FileDownloader.broadcast.PROGRESS"));
        String path = broadcasts.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        // The service must ask for any audio type in its Accept header.
        assertEquals("audio/*", server.takeRequest().getHeader("Accept"));

        // A second request for the same address must be answered from the cache, so the server
        // still sees only one request.
        send("DOWNLOAD", uri);
        assertTrue(await(BROADCAST + "ALREADY_IN_CACHE"));
        assertEquals(path, broadcasts.last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1, server.getRequestCount());
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void autoplaySendsTheIntentOnceTheFileIsIn() {
        String uri = serve(audio(1000), "audio/mpeg");
        Intent play = new Intent(app, MainActivity.class).setAction("play");
        // The PendingIntent travels in the DOWNLOAD intent; the test expects it to start
        // MainActivity with action "play" once the file is in.
        app.startService(new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getActivity(app, 1, play, 0)));
        assertTrue(await(BROADCAST + "DOWNLOADED"));
        assertEquals("play", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void htmlPagesAndServerErrorsGiveError() {
        // An HTML content type, even with a charset parameter, must be refused as a download.
        String page = serve("<html>Not found</html>".getBytes(), "text/html; charset=utf-8");
        send("DOWNLOAD", page);
        assertTrue(await(BROADCAST + "ERROR"));
        assertTrue(broadcasts.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
        // The FILE extra carries the requested address back, and the entry stays in the cache in
        // the ERROR state.
        assertEquals(page, broadcasts.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.CacheState.ERROR, host.service(AudioCacheService.class).getCacheItem(server.url("/shows/track.mp3").toString()).state);
        // Clearing the record lets the next await see only broadcasts caused by the 500 response.
        broadcasts.received.clear();
        server.enqueue(new MockResponse().setResponseCode(500));
        send("DOWNLOAD", server.url("/shows/other.mp3").toString());
        assertTrue(await(BROADCAST + "ERROR"));
        assertFalse(broadcasts.has(BROADCAST + "DOWNLOADED"));
    }

    @Test
    public void cancelStopsARunningDownload() {
        server.enqueue(new MockResponse().setHeader("Content-Type", "audio/mpeg")
                .setBody(new Buffer().write(audio(4 * 1024 * 1024))).throttleBody(256 * 1024, 100, TimeUnit.MILLISECONDS));
        String uri = server.url("/long.mp3").toString();
        // Bound directly so download and cancelDownload can be called on the instance; the
        // assertion expects download to return true.
        AudioCacheService service = host.bindable(AudioCacheService.class, START);
        assertTrue(service.download(uri, false, false, null));
        assertTrue(await(BROADCAST + "DOWNLOADING"));
        File file = new File(broadcasts.last(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
        // Waits for bytes on disk so the cancel lands while the transfer is still running.
        assertTrue(host.waitFor(() -> file.length() > 0, 20000));
        service.cancelDownload(uri);
        assertTrue(await("com.evvelia.diamond.yope.FileDownloader.broadcast.CANCELLED"));
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
        // The result is ignored; the wait only gives time for further CANCELLED broadcasts before
        // checking that no DOWNLOADED came.
        host.waitFor(() -> broadcasts.received.stream().filter(i -> i.getAction().endsWith("CANCELLED")).count() > 1, 20000);
        assertFalse(broadcasts.has(BROADCAST + "DOWNLOADED"));
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        downloaded(audio(1000));
        String path = broadcasts.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        send("DELETE", broadcasts.last(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(await(BROADCAST + "DELETED"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void entriesTrackedBeforeTheFirstFileStayInIt() {
        String uri = downloaded(audio(1000));
        AudioCacheService service = host.service(AudioCacheService.class);
        // The entry must survive the switch to the first backing file.
        service.switchToFile("first.dat");
        assertTrue(service.isCached(uri));
    }

    @Test
    public void savedEntriesLoadIntoANewServiceAndMergedFilesAreDeleted() {
        String uri = downloaded(audio(1000));
        app.startService(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "saved.dat"));
        assertTrue(await(BROADCAST + "SAVED"));
        // Destroying the old service after SAVED means the fresh one can learn the entry only from
        // saved.dat.
        host.service(AudioCacheService.class).onDestroy();
        AudioCacheService.registerCache("saved.dat", null);

        AudioCacheService fresh = new ServiceHost().bindable(AudioCacheService.class, START);
        // A new service starts without the entry; switchToFile loads saved.dat and finishes later,
        // hence the wait below.
        assertFalse(fresh.isCached(uri));
        fresh.switchToFile("saved.dat");
        assertTrue(host.waitFor(() -> fresh.isCached(uri), 20000));

        AudioCacheService other = new ServiceHost().bindable(AudioCacheService.class, START);
        other.switchToFile("shared.dat");
        // Merging must bring the entry into shared.dat, delete saved.dat from app storage and
        // leave shared.dat registered.
        other.mergeAndDeleteFile("saved.dat");
        assertTrue(host.waitFor(() -> other.isCached(uri), 20000));
        assertTrue(host.waitFor(() -> !app.getFileStreamPath("saved.dat").exists(), 20000));
        assertNotNull(AudioCacheService.getCache("shared.dat"));
    }
}
