/*
 * Drives AudioService through its action intents and direct calls under Robolectric, with
 * ShadowMediaPlayer playing one-minute sources and a Broadcasts receiver recording every state,
 * track, position, text and error broadcast. Each test hands the service a list from playlist(),
 * starts actions with send(), which pumps the ServiceHost so the service has answered before the
 * assertions, and moves playback time by idling the main looper. The last tests cover the
 * Playlist's own shuffle and its JSON save and read-back, and a PLAY that arrives with a load
 * intent instead of a list.
 */
package com.evvelia.diamond.yope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The service's action, broadcast and extra names are built from these prefixes; a name that
     * differs from the service's exact string goes unanswered or unrecorded.
     */
    private static final String ACTION = "com.evvelia.diamond.yope.audio.action.";
    private static final String BROADCAST = "com.evvelia.diamond.yope.broadcast.";
    private static final String EXTRA = "com.evvelia.diamond.yope.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Built as a field, so the receiver is registered before any test code runs and records the
     * very first Preparing state.
     */
    private final Broadcasts broadcasts = new Broadcasts(BROADCAST + "STATE_CHANGED", BROADCAST + "TRACK_CHANGED",
            BROADCAST + "POSITION_CHANGED", BROADCAST + "NOW_PLAYING_TEXT_CHANGED", BROADCAST + "ERROR");
    /**
     * Tests call methods on this instance while send() reaches the service through startService,
     * and the assertions expect both to be one running service.
     */
    private final AudioService service = host.bindable(AudioService.class, ACTION + "START");

    /** Remote tracks of a minute each, owned by the dashboard. */
    static Playlist playlist(int count) {
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://127.0.0.1/track" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "file";
            // Registers a 60000 ms duration for each URI, the length that the 61-second idles and
            // the seek arithmetic below rely on.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        return new Playlist.PlaylistBuilder(MainActivity.class.getName(), "").addTracks(files, titles, titles, types).build();
    }

    private void send(String action, int index) {
        // An index of -1 is sent for actions that take none, such as PAUSE and STOP.
        app.startService(new Intent(ACTION + action, null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index));
        host.pump();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            // Keeps only STATE_CHANGED broadcasts, in arrival order, so a test can compare the
            // whole sequence of states.
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(EXTRA + "STATE"));
            }
        }
        return states;
    }

    @Test
    public void playsPausesResumesAndStops() {
        service.setPlaylist(playlist(3));
        send("PLAY", 1);
        // Comparing the full list proves that no state other than these two was broadcast for the
        // first PLAY.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertTrue(broadcasts.has(BROADCAST + "TRACK_CHANGED"));
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals("Track 1", broadcasts.last(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        send("PAUSE", -1);
        assertTrue(service.isPaused());
        send("PLAY", 1);
        assertTrue(service.isPlaying());
        send("STOP", -1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatAndShuffleModes() {
        Playlist playlist = playlist(3);
        service.setPlaylist(playlist);
        send("PLAY", 0);
        send("NEXT", -1);
        assertEquals("Track 1", service.getNowPlayingText());
        send("PREVIOUS", -1);
        assertEquals("Track 0", service.getNowPlayingText());

        // Track 2 is the last of three; once its 60 seconds run out, with the playlist's repeat
        // mode still at its initial value, the service is expected to stop.
        send("PLAY", 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(service.isStopped());
        // Set on the Playlist object the service was given, not through the service, so the
        // assertion below expects the service to read the mode from that instance and wrap from
        // Track 2 to Track 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send("PLAY", 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("Track 0", service.getNowPlayingText());
        // Set through the service while Track 0 plays; a minute later Track 0 must still be the
        // one playing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("Track 0", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        Playlist big = playlist(20);
        List<String> before = new ArrayList<>();
        for (int i = 0; i < big.size(); i++) {
            before.add(big.getUri(i));
        }
        // With twenty tracks an unchanged order after shuffle is a one in 20! chance; the set and
        // size checks prove no track was lost or duplicated.
        big.shuffle();
        List<String> after = new ArrayList<>();
        for (int i = 0; i < big.size(); i++) {
            after.add(big.getUri(i));
        }
        assertNotEquals(before, after);
        assertEquals(new HashSet<>(before), new HashSet<>(after));
        assertEquals(20, after.size());
    }

    @Test
    public void seekMovesThePosition() {
        service.setPlaylist(playlist(1));
        send("PLAY", 0);
        // 45000 ms into the 60000 ms track; the POSITION_CHANGED broadcast carries this target as
        // SEEK_POSITION.
        service.seekTo(45000);
        host.pump();
        assertEquals(45000, broadcasts.last(BROADCAST + "POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", 0));
        // Ten more seconds of playback move the position from 45000 to 55000 ms, which formats as
        // 0:55.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("0:55", TimeFormatter.format(service.getCurrentPosition()));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("0:00", TimeFormatter.format(0));
    }

    @Test
    public void aTrackThatFailsGivesAnError() {
        Playlist playlist = playlist(1);
        // Preparing this URI now fails with an IOException; the ERROR broadcast must carry its
        // message and the service must end stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(0)), new IOException("Connection refused"));
        service.setPlaylist(playlist);
        send("PLAY", 0);
        assertEquals("Connection refused", broadcasts.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void theNotificationShowsTheTitleAndOpensThePlayer() {
        service.setPlaylist(playlist(2));
        send("PLAY", 1);
        // The notification last passed to startForeground; its content intent must target the
        // class name given to the playlist builder.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track 1", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void aSavedPlaylistReadsBackWithItsAge() throws Exception {
        Playlist playlist = playlist(3);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Index and repeat mode are set before writing so the read-back proves both are stored,
        // not just the tracks.
        playlist.setCurrentIndex(2);
        new Playlist.PlaylistLoader(playlist).write(app, "saved.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.readFrom(app, "saved.json");
        Playlist read = loader.build(app);
        assertTrue(read.hasSameOrder(playlist));
        assertTrue(read.isSamePlaylist(playlist));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(2, read.getCurrentIndex());
        assertEquals("Track 1", read.getItem(1).title);
        assertTrue(Math.abs(System.currentTimeMillis() - loader.lastModified) < 60000);
    }

    @Test
    public void playWithALoadIntentPlaysOnceTheManagerLoadedTheList() throws Exception {
        Playlist saved = playlist(3);
        new Playlist.PlaylistLoader(saved).write(app, "autoplay.json");
        Intent load = Audioplayer_1587016471_6fae660a5d_PlaylistManager.createLoadIntent(app, "autoplay.json");
        // No setPlaylist here: the service gets only a playlist id and a PendingIntent for the
        // manager's load intent, and must play index 2 once that load delivers the list.
        app.startService(new Intent(ACTION + "PLAY", null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", saved.playlistId)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
        assertTrue(host.waitFor(() -> service.isPlaying(), 20000));
        assertEquals("Track 2", service.getNowPlayingText());
        assertTrue(service.getPlaylist().isSamePlaylist(saved));
    }
}
