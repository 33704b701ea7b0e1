/*
 * Exercises the app's background info tasks and its ringtone service against local servers and
 * Robolectric shadows. Each task reports to a callback that appends to results, and each check
 * waits through ServiceHost.waitFor, which pumps the main looper so callbacks delivered there run.
 * A Shoutcast server and MockWebServer supply live stats, error pages and downloadable audio,
 * shadowed metadata supplies tags, and the ringtone service is started with intents and answers
 * with broadcasts recorded by Broadcasts. The tone asset is both the served stream and the
 * expected bytes of every sound that is set.
 */
package com.evvelia.diamond.yope;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import shoutcast.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    static final String TONE_FOLDER = "Audioplayer_1587016471_6fae660a5d/playlist_1";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test instance gets a new host, so services and their static state start fresh for each
     * test.
     */
    private final ServiceHost host = new ServiceHost();
    /**
     * Collects every callback in order: strings for errors and tags, ListenerStats for loaded
     * stats.
     */
    private final List<Object> results = new ArrayList<>();

    private final ShoutcastInfoTask.Callback statsCallback = new ShoutcastInfoTask.Callback() {
        @Override
        public void onLoaded(ListenerStats stats) {
            results.add(stats);
        }

        @Override
        public void onError(String html, int errorCode) {
            // Flattens the error to one string, such as the page address followed by " -3", so
            // tests can compare it whole.
            results.add(html + " " + errorCode);
        }
    };

    private final TrackInfoListener tagsListener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            // A track tagged with only an artist appears as "Band//", as the tags test expects,
            // and a null result appears as "none".
            results.add(trackInfo == null ? "none" : trackInfo.artist + "/" + trackInfo.album + "/" + trackInfo.year);
        }
    };

    /** Opens a listener's stream connection and reads past its headers. */
    static Socket listen(int port) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        OutputStream out = socket.getOutputStream();
        out.write("GET /stream HTTP/1.0\r\n\r\n".getBytes());
        out.flush();
        InputStream in = socket.getInputStream();
        // Tracks how much of the blank line ending the headers has been read: even positions
        // expect CR, odd ones expect LF, and any other byte restarts at 0.
        for (int matched = 0; matched < 4; ) {
            matched = in.read() == "\r\n\r\n".charAt(matched % 2 == 0 ? 0 : 1) ? matched + 1 : 0;
        }
        return socket;
    }

    static byte[] tone(Application app) throws Exception {
        try (InputStream in = app.getAssets().open(TONE_FOLDER + "/tone.wav")) {
            return okio.Okio.buffer(okio.Okio.source(in)).readByteArray();
        }
    }

    private Object fetch(String uri) {
        results.clear();
        new ShoutcastInfoTask(statsCallback).execute(uri);
        // Waits for a ListenerStats as the last entry, because the error path reports an error
        // string before its stats, as the second half of the stats test shows.
        assertTrue(host.waitFor(() -> !results.isEmpty() && results.get(results.size() - 1) instanceof ListenerStats, 20000));
        // The first entry is the stats on success or the error string on failure.
        return results.get(0);
    }

    @Test
    public void liveStreamStatsComeFromTheServerAndBadPagesTakeTheErrorPath() throws Exception {
        ShoutcastServer server = new ShoutcastServer(0, tone(app), "audio/wav", "Yope Live", 32, 128).start();
        // Two connections from one address, so the expected counts are current 2, unique 1 and
        // peak 2.
        try (Socket first = listen(server.getPort()); Socket second = listen(server.getPort())) {
            ListenerStats stats = (ListenerStats) fetch("http://127.0.0.1:" + server.getPort() + "/stream");
            assertEquals(2, stats.currentListeners);
            assertEquals(1, stats.uniqueListeners);
            assertEquals(2, stats.peakListeners);
            // Max listeners 32, bitrate 128 and the title come straight from the server's
            // constructor arguments.
            assertEquals(32, stats.maxListeners);
            assertEquals(128, stats.bitrate);
            assertEquals(1, stats.serverStatus);
            assertEquals("Yope Live", stats.getServerTitle());
        } finally {
            server.stop();
        }

        MockWebServer web = new MockWebServer();
        web.enqueue(new MockResponse().setResponseCode(404).setHeader("Content-Type", "text/html").setBody("<html><body>Not found</body></html>"));
        String page = web.url("/stream").toString();
        // A 404 HTML page gives code -3, and the error string carries the requested address rather
        // than the page body.
        assertEquals(page + " -3", fetch(page));
        assertSame(ListenerStats.empty(), results.get(1));
        web.shutdown();
        // An address whose connection fails gives code -1.
        assertEquals("http://127.0.0.1:1/stream -1", fetch("http://127.0.0.1:1/stream"));
    }

    @Test
    public void assetAndRemoteTagsAreReadAndUnreadableGivesNull() throws Exception {
        AssetFileDescriptor fd = app.getAssets().openFd(TONE_FOLDER + "/tone.wav");
        // Keyed by descriptor, offset and length, so the metadata matches the asset slice opened
        // through fd.
        DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Yope Radio");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Station sounds");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        new AssetInfoTask(tagsListener).execute(fd);
        // Each task is awaited before the next one starts, so results keep the order asserted at
        // the end.
        assertTrue(host.waitFor(() -> results.size() == 1, 20000));

        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        new RemoteInfoTask(tagsListener).execute("http://127.0.0.1/song.mp3");
        assertTrue(host.waitFor(() -> results.size() == 2, 20000));
        // No metadata is registered for this URL, so the listener receives null and records
        // "none".
        new RemoteInfoTask(tagsListener).execute("http://127.0.0.1/untagged.mp3");
        assertTrue(host.waitFor(() -> results.size() == 3, 20000));
        assertEquals("[Yope Radio/Station sounds/2026, Band//, none]", results.toString());
    }

    /** Sets the track as the type's sound: the sound's address, or null after an ERROR. */
    private Uri setSound(Broadcasts broadcasts, AudioItem item, int type) {
        broadcasts.received.clear();
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra("com.evvelia.diamond.yope.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.evvelia.diamond.yope.SetRingtoneService.AUDIO_FOLDER", TONE_FOLDER)
                .putExtra("com.evvelia.diamond.yope.SetRingtoneService.RINGTONE_TYPE", type));
        assertTrue(host.waitFor(() -> !broadcasts.received.isEmpty(), 20000));
        Intent set = broadcasts.last("com.evvelia.diamond.yope.SetRingtoneService.RINGTONE_SET");
        return set == null ? null : Uri.parse(set.getStringExtra("com.evvelia.diamond.yope.SetRingtoneService.RINGTONE_URI"));
    }

    private void assertSound(int type, Uri sound) throws Exception {
        // The type's default must point at the returned address, and the bytes behind it must
        // equal the tone asset, which shows a full copy was stored.
        assertEquals(RingtoneManager.getActualDefaultRingtoneUri(app, type), sound);
        try (InputStream copy = app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(tone(app), okio.Okio.buffer(okio.Okio.source(copy)).readByteArray());
        }
    }

    @Test
    public void setsAssetAndRemoteTracksAsTheRingtoneNotificationAndAlarmSounds() throws Exception {
        Broadcasts broadcasts = new Broadcasts("com.evvelia.diamond.yope.SetRingtoneService.RINGTONE_SET",
                "com.evvelia.diamond.yope.SetRingtoneService.ERROR");
        AudioItem tone = new AudioItem("tone.wav", "Station tone", "", AudioItem.TrackType.ASSET);
        // One asset is set in turn as the ringtone, notification and alarm sound, and each is
        // checked on its own.
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertSound(type, setSound(broadcasts, tone, type));
        }
        // An asset name that is not in the folder makes the service answer ERROR, so no address is
        // returned.
        assertNull(setSound(broadcasts, new AudioItem("gone.wav", "Gone", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE));

        // A remote track that the cache doesn't hold is fetched from its address.
        MockWebServer web = new MockWebServer();
        // The served body is the tone's bytes, so assertSound can compare the stored copy against
        // the asset.
        web.enqueue(new MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(new okio.Buffer().write(tone(app))));
        AudioItem foghorn = new AudioItem(web.url("/shows/foghorn.mp3").toString(), "Foghorn", "", AudioItem.TrackType.FILE);
        assertSound(RingtoneManager.TYPE_ALARM, setSound(broadcasts, foghorn, RingtoneManager.TYPE_ALARM));
        web.shutdown();
        // A remote address that can't be fetched ends in ERROR, so no sound is returned.
        assertNull(setSound(broadcasts, new AudioItem("http://127.0.0.1:1/foghorn.mp3", "Foghorn", "", AudioItem.TrackType.FILE),
                RingtoneManager.TYPE_ALARM));
    }
}
