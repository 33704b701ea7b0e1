/*
 * Runs the jobs every audio player screen shares against a real screen, whose class each subclass
 * gives through player(). Before each test a MockWebServer serves an RSS feed of the current
 * number of episodes, AudioService and AudioCacheService are made bindable through ServiceHost,
 * and every media source reports 60 seconds. Each test calls open(), which waits until the list
 * holds expectedTracks() rows and the playlist manager is no longer busy; row(), choose() and
 * select() then drive the screen while host.pump(), advance() and waitFor() let services and
 * timers answer. Resource, action and preference names derive from the player's simple name.
 */
package com.evvelia.diamond.yope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.Socket;
import java.time.Duration;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import shoutcast.ShoutcastServer;

/**
 * The jobs every audio player screen does, run through the real screen. The players' feeds are
 * served on loopback port 8001 and their live streams by the stand-in SHOUTcast server on 8000,
 * as their track arrays say; the MediaPlayer shadow is the device.
 */
public abstract class PlayerScreenTest {
    private static final String PKG = "com.evvelia.diamond.yope";

    protected abstract Class<? extends Activity> player();

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceHost host = new ServiceHost();
    private final MockWebServer web = new MockWebServer();
    /**
     * Volatile because the MockWebServer dispatcher reads it on its own thread while tests change
     * it; zero makes every feed request a 404.
     */
    private volatile int episodes = 2;
    /**
     * Delay before the feed body is sent, so a refresh can be caught while still in progress.
     */
    private volatile long feedDelayMillis;
    /**
     * The service the screen binds to, as registered with ServiceHost; tests read playback state
     * from it directly.
     */
    private AudioService audio;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    private String prefix() {
        // Prefix of the manager's actions and broadcasts; without its trailing dot it is also the
        // name of the preferences file holding the manager's STATUS.
        return PKG + "." + player().getSimpleName() + ".PlaylistManager.";
    }

    private String[] array(String suffix) {
        // Looks up the string array named after the player by identifier; a missing name yields id
        // 0, and getStringArray then throws.
        return app.getResources().getStringArray(app.getResources().getIdentifier(player().getSimpleName() + suffix, "array", PKG));
    }

    /** The feed lists its newest episodes; each is a remote file. */
    private String feed() {
        StringBuilder items = new StringBuilder();
        // Newest first: with episodes at 2 the feed lists Episode 2 then Episode 1, each with a
        // remote enclosure on port 8001.
        for (int i = episodes; i > 0; i--) {
            items.append("<item><title>Episode ").append(i).append("</title><description>Show ").append(i)
                    .append("</description><enclosure url=\"http://127.0.0.1:8001/podcast/episode").append(i)
                    .append(".mp3\" type=\"audio/mpeg\"/></item>");
        }
        return "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Yope Podcast</title>" + items + "</channel></rss>";
    }

    @Before
    public void startServers() throws Exception {
        // Every request, whatever its path, gets the same feed, so all of a player's feed entries
        // receive these episodes.
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (episodes == 0) {
                    return new MockResponse().setResponseCode(404);
                }
                return new MockResponse().setHeader("Content-Type", "application/rss+xml").setBody(feed())
                        .setBodyDelay(feedDelayMillis, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
        });
        web.start(8001);
        // AudioService answers both START and PLAY; the instance kept here is the one every test
        // checks.
        audio = host.bindable(AudioService.class, PKG + ".audio.action.START", PKG + ".audio.action.PLAY");
        host.bindable(AudioCacheService.class, PKG + ".AudioCache.action.START");
        // Every data source reports 60000 ms, which is why the screen shows a total of 1:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServers() throws Exception {
        web.shutdown();
    }

    /** The tracks the screen shows once its feed is expanded. */
    private int expectedTracks() {
        int count = episodes;
        for (String type : array("_track_types")) {
            // Feed entries are replaced by their episodes and every other entry counts once; an
            // array with one feed and two other entries, with 2 episodes, gives 2 + 2 = 4 rows.
            count += "feed".equals(type) ? 0 : 1;
        }
        return count;
    }

    private void open() {
        controller = Robolectric.buildActivity(player()).setup();
        activity = controller.get();
        // Waits up to 20000 ms for the expanded list and for the manager's STATUS to stop ending
        // in ING; a status that still ends in ING counts as busy.
        assertTrue(host.waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == expectedTracks()
                && !prefs(prefix().substring(0, prefix().length() - 1)).getString("STATUS", "").endsWith("ING"), 20000));
    }

    private android.content.SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, 0);
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private View row(int position) {
        RecyclerView list = list();
        // Exact 720 by 5000 specs lay out every row up to that height; a child index equals the
        // adapter position only while no row has scrolled off, so lists must fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 5000);
        return list.getChildAt(position);
    }

    private AudioItem track(int position) {
        return (AudioItem) ((AudioListAdapter) list().getAdapter()).getItem(position);
    }

    /** The first track of the type, or -1. */
    private int find(AudioItem.TrackType type) {
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            if (track(i).trackType == type) {
                return i;
            }
        }
        // -1 lets a test skip track types the player has none of.
        return -1;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Pumped so the service has handled the control's intent before the assertions.
        host.pump();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void advance(int millis) {
        // Runs main-looper tasks due within the given time, then lets services answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    private Menu toolbarMenu() {
        // Idled first so a pending menu inflation has run before the toolbar's menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private void select(int itemId) {
        MenuItem item = toolbarMenu().findItem(itemId);
        // If the toolbar menu lacks the id, a bare RoboMenuItem carries it to
        // onOptionsItemSelected instead.
        activity.onOptionsItemSelected(item != null ? item : new RoboMenuItem(itemId));
        host.pump();
    }

    private void contextMenu(int position, int titleId) {
        choose(position, titleId);
        host.pump();
    }

    /** A long press on the row, then a tap on the context menu's entry with this title. */
    private void choose(int position, int titleId) {
        row(position).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = menu.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are matched by their displayed text against the string resource, not by
            // position, so the menu's order does not matter.
            if (entries.getAdapter().getItem(i).toString().equals(app.getString(titleId))) {
                entries.performItemClick(entries.getAdapter().getView(i, null, entries), i, i);
                return;
            }
        }
        // Fails the test when the long-press menu has no entry with that title.
        throw new AssertionError("No context menu entry " + app.getString(titleId));
    }

    private Intent startedActivity() {
        // Consumes the oldest queued activity start, so a call whose result is ignored clears one
        // earlier start.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowIt() {
        open();
        int episode = find(AudioItem.TrackType.FILE);
        row(episode).performClick();
        host.pump();
        assertEquals(track(episode).title, audio.getNowPlayingText());
        assertTrue(audio.isPlaying());
        // Playing hides the play button and shows pause.
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(track(episode).title, text(R.id.track_title));
        // The 60000 ms duration formats as 1:00; five seconds later the position reads 0:05 and
        // the seek bar's progress, in milliseconds, divides to 5.
        assertEquals("1:00", text(R.id.time_total));
        advance(5000);
        assertEquals("0:05", text(R.id.time_current));
        assertEquals(5, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() / 1000);
        click(R.id.pause);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // While paused the current time blinks: hidden after 500 ms, shown again after another 500
        // ms.
        advance(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        advance(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void theControlsPauseResumeSkipSeekAndStop() {
        open();
        row(0).performClick();
        host.pump();
        click(R.id.pause);
        assertTrue(audio.isPaused());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(track(0).title, audio.getNowPlayingText());
        click(R.id.next);
        assertEquals(track(1).title, audio.getNowPlayingText());
        click(R.id.prev);
        assertEquals(track(0).title, audio.getNowPlayingText());
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 30000 ms would, so the service seeks there and the
        // time reads 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.pump();
        assertEquals(30000, audio.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
        select(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatToggleAndPersist() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((android.widget.ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

        // Destroying and reopening the screen checks that both modes were saved and come back on
        // the new screen's menu and repeat icon.
        controller.pause().stop().destroy();
        open();
        activity.onPrepareOptionsMenu(toolbarMenu());
        assertTrue(toolbarMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbarMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((android.widget.ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        select(R.id.shuffle_mode_off);
        select(R.id.repeat_mode_all);
        // The modes are stored under PLAYLIST_MODE and REPEAT_MODE in the AudioActivity
        // preferences, the same file for every player screen.
        assertEquals("SEQUENTIAL", prefs(PKG + ".AudioActivity").getString("PLAYLIST_MODE", ""));
        assertEquals("ALL_TRACKS", prefs(PKG + ".AudioActivity").getString("REPEAT_MODE", ""));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
    }

    @Test
    public void shareSendsTheNowPlayingTextAndRefreshExpandsTheFeed() {
        open();
        int episode = find(AudioItem.TrackType.FILE);
        row(episode).performClick();
        host.pump();
        // Clears any activity start left from the tap so the next one read is the share.
        startedActivity();
        select(R.id.share);
        Intent share = startedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the formatted listening_to string for the title, a space, then the
        // track's URI.
        assertEquals(app.getString(R.string.listening_to, track(episode).title) + " " + track(episode).uri,
                share.getStringExtra(Intent.EXTRA_TEXT));

        episodes = 3;
        // A third episode and a 500 ms delay keep the refresh running long enough to see its
        // action view expanded; it must collapse once the list grows.
        feedDelayMillis = 500;
        MenuItem refresh = toolbarMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        host.pump();
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(host.waitFor(() -> list().getAdapter().getItemCount() == expectedTracks(), 20000));
        assertFalse(refresh.isActionViewExpanded());
        // With 3 episodes the newest sits three rows from the end, which assumes the feed's
        // episodes are the last rows.
        assertEquals("Episode 3", track(expectedTracks() - 3).title);
    }

    @Test
    public void theContextMenuShowsTrackInfoSetsSoundsAndShares() throws Exception {
        open();
        int live = find(AudioItem.TrackType.STREAM);
        if (live >= 0) {
            // Starts a ShoutcastServer on port 8000; the socket below connects as one listener, so
            // the info must report one current listener.
            ShoutcastServer server = new ShoutcastServer(8000, TrackInfoTest.tone(app), "audio/wav", "Yope Live", 32, 128).start();
            try (Socket listener = TrackInfoTest.listen(8000)) {
                assertTrue(trackInfo(live, R.id.shoutcast_text).contains(app.getString(R.string.metadata_current_listeners, 1, 1)));
            } finally {
                server.stop();
            }
        }
        int asset = find(AudioItem.TrackType.ASSET);
        if (asset >= 0) {
            // Asset descriptors become data sources keyed by their offset, so metadata added under
            // the same descriptor below is found when the screen reads the asset.
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
            String folder = audio.getPlaylist().assetFolder;
            // An empty asset folder means the track's URI is already the asset path.
            AssetFileDescriptor fd = app.getAssets().openFd(folder.isEmpty() ? track(asset).uri : folder + "/" + track(asset).uri);
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Yope Radio");
            assertEquals("Yope Radio", trackInfo(asset, R.id.artist_text));
            // Turned while the info is read: the new screen shows its progress dialog (id 3) again,
            // as Android restores it, before its list is back. Robolectric restores no dialogs.
            controller.pause().stop().destroy();
            open();
            choose(asset, R.string.audio_context_menu_track_info);
            Bundle state = new Bundle();
            controller.pause().saveInstanceState(state).stop().destroy();
            controller = Robolectric.buildActivity(player()).create(state).start();
            activity = controller.get();
            activity.showDialog(3);
            controller.postCreate(state).resume();
            // The info dialog must still arrive on the rebuilt screen.
            assertTrue(host.waitFor(this::infoShown, 20000));
            controller.pause().stop().destroy();
            open();
        }
        int remote = find(AudioItem.TrackType.FILE);
        // A remote track's metadata is keyed by its URI string.
        ShadowMediaMetadataRetriever.addMetadata(track(remote).uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        assertEquals("Band", trackInfo(remote, R.id.artist_text));

        Broadcasts sounds = new Broadcasts(PKG + ".SetRingtoneService.RINGTONE_SET");
        contextMenu(remote, R.string.audio_context_menu_alarm_sound);
        // Setting an alarm sound first asks for external storage write permission; granting it
        // below must start SetRingtoneService with the track and TYPE_ALARM.
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent ringtone = shadowOf(app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
        assertEquals(track(remote).uri, ((AudioItem) ringtone.getParcelableExtra(PKG + ".SetRingtoneService.AUDIO_ITEM")).uri);
        assertEquals(android.media.RingtoneManager.TYPE_ALARM, ringtone.getIntExtra(PKG + ".SetRingtoneService.RINGTONE_TYPE", 0));
        // Waited for on a receiver made for this test and registered before the menu entry was
        // chosen.
        assertTrue(host.waitFor(() -> sounds.has(PKG + ".SetRingtoneService.RINGTONE_SET"), 20000));

        // Clears the earlier start so the next one read is the share.
        startedActivity();
        contextMenu(remote, R.string.audio_context_menu_share);
        assertTrue(startedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(track(remote).title));
    }

    /**
     * The info dialog's text after the track's context menu entry, past the progress dialog. Each
     * asks a new screen: Robolectric's showDialog prepares a dialog only when it first makes it.
     */
    private String trackInfo(int position, int textId) {
        controller.pause().stop().destroy();
        open();
        contextMenu(position, R.string.audio_context_menu_track_info);
        String title = track(position).title;
        assertTrue(host.waitFor(this::infoShown, 20000));
        android.app.Dialog info = ShadowDialog.getLatestDialog();
        // The title text may hold more lines; only its first must equal the track title.
        assertEquals(title, ((TextView) info.findViewById(R.id.title_text)).getText().toString().split("\n")[0]);
        return ((TextView) info.findViewById(textId)).getText().toString();
    }

    private boolean infoShown() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing support-library AlertDialog counts, so the wait goes on while the
        // progress dialog, of another type, is up.
        return dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing();
    }

    @Test
    public void aNewScreenLeavesRunningPlaybackAlone() {
        open();
        int last = expectedTracks() - 1;
        row(last).performClick();
        host.pump();
        controller.pause().stop().destroy();
        // The list is in before the service answers: the bind is refused until the next start.
        shadowOf(app).declareActionUnbindable(PKG + ".audio.action.START");
        open();
        // Clearing the list lets the restart below bind, after the list has already loaded.
        shadowOf(org.robolectric.shadows.ShadowInstrumentation.getInstrumentation()).getUnbindableActions().clear();
        controller.pause().stop().restart().start().resume();
        host.pump();
        // Reopening and rebinding must leave the last track playing, neither restarted nor
        // stopped.
        assertTrue(audio.isPlaying());
        assertEquals(track(last).title, audio.getNowPlayingText());
    }

    @Test
    public void theManagerLoadsExpandsSavesAndCancels() {
        Broadcasts broadcasts = new Broadcasts(prefix() + "broadcast.PLAYLIST_LOADED", prefix() + "broadcast.PLAYLIST_NOT_LOADED",
                prefix() + "broadcast.PLAYLIST_EXPANDED", prefix() + "broadcast.PLAYLIST_SAVED", prefix() + "broadcast.ERROR");
        String status = prefix().substring(0, prefix().length() - 1);
        open();
        // The first open is expected to report NOT_LOADED and EXPANDED, then save to the player's
        // _playlist.json file.
        assertTrue(broadcasts.has(prefix() + "broadcast.PLAYLIST_NOT_LOADED"));
        assertTrue(broadcasts.has(prefix() + "broadcast.PLAYLIST_EXPANDED"));
        assertTrue(host.waitFor(() -> broadcasts.has(prefix() + "broadcast.PLAYLIST_SAVED"), 20000));
        assertEquals("SAVED", prefs(status).getString("STATUS", ""));
        String file = player().getSimpleName() + "_playlist.json";
        assertTrue(app.getFileStreamPath(file).exists());

        broadcasts.received.clear();
        // A max age far above the saved list's age, so this load succeeds.
        app.startService(load(86400000L));
        assertTrue(host.waitFor(() -> broadcasts.has(prefix() + "broadcast.PLAYLIST_LOADED"), 20000));
        // The screen saves the loaded list again; the list is stale once its age passes 1 ms.
        assertTrue(host.waitFor(() -> broadcasts.has(prefix() + "broadcast.PLAYLIST_SAVED"), 20000));
        long savedAt = System.currentTimeMillis();
        // Waits until the clock is more than 1 ms past the save, so the next load, with a 1 ms
        // limit, must find the list stale.
        assertTrue(host.waitFor(() -> System.currentTimeMillis() > savedAt + 1, 1000));
        broadcasts.received.clear();
        app.startService(load(1));
        assertTrue(host.waitFor(() -> broadcasts.has(prefix() + "broadcast.PLAYLIST_NOT_LOADED"), 20000));
        assertEquals("STALE", broadcasts.last(prefix() + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(PKG + ".PlaylistManager.extra.STATUS"));
        assertTrue(host.waitFor(() -> broadcasts.has(prefix() + "broadcast.PLAYLIST_SAVED"), 20000));

        broadcasts.received.clear();
        // A 1000 ms feed delay keeps the expand in progress; the cancel is sent only once the
        // server has seen the refresh's request.
        feedDelayMillis = 1000;
        int requests = web.getRequestCount();
        select(R.id.refresh);
        assertTrue(host.waitFor(() -> web.getRequestCount() > requests, 20000));
        app.startService(new Intent(prefix() + "action.CANCEL", null, app, managerClass()));
        assertTrue(host.waitFor(() -> broadcasts.has(prefix() + "broadcast.ERROR"), 20000));
        // The first ERROR broadcast and the stored STATUS both name the cancelled expand.
        assertEquals("CANCELLED_EXPANDING", broadcasts.received.stream().filter(i -> i.getAction().endsWith("ERROR")).findFirst().get()
                .getStringExtra(PKG + ".PlaylistManager.extra.STATUS"));
        assertEquals("CANCELLED_EXPANDING", prefs(status).getString("STATUS", ""));

        controller.pause().stop();
        // Stopping the screen is expected to save again, returning STATUS to SAVED.
        assertTrue(host.waitFor(() -> "SAVED".equals(prefs(status).getString("STATUS", "")), 20000));
        int saved = list().getAdapter().getItemCount();
        // With episodes at 0 the feed answers 404, so the list after restart can only come from
        // the saved file, and its row count must match.
        episodes = 0;
        broadcasts.received.clear();
        controller.restart().start().resume();
        assertTrue(host.waitFor(() -> broadcasts.has(prefix() + "broadcast.PLAYLIST_LOADED"), 20000));
        assertEquals(saved, list().getAdapter().getItemCount());
        assertNotNull(track(find(AudioItem.TrackType.FILE)));

        // An expand queued behind a cancel ends as cancelled, once; the save queued after it says
        // when it is done.
        broadcasts.received.clear();
        // A bare service instance is driven through onStartCommand with start ids 1, 2 and 3, so
        // the three commands queue in that order without the app's startService.
        android.app.Service manager = Robolectric.buildService(managerClass().asSubclass(android.app.Service.class)).create().get();
        manager.onStartCommand(new Intent(prefix() + "action.CANCEL", null, app, managerClass()), 0, 1);
        manager.onStartCommand(new Intent(prefix() + "action.EXPAND", null, app, managerClass()), 0, 2);
        manager.onStartCommand(new Intent(prefix() + "action.SAVE", null, app, managerClass())
                .putExtra(PKG + ".PlaylistManager.extra.FILENAME", "queued.json"), 0, 3);
        assertTrue(host.waitFor(() -> broadcasts.received.stream().anyMatch(i -> i.getAction().endsWith("PLAYLIST_SAVED")
                && "queued.json".equals(i.getStringExtra(PKG + ".PlaylistManager.extra.FILENAME"))), 20000));
        // Exactly one ERROR: the cancelled expand reports once, and the save after it still runs
        // and names queued.json.
        assertEquals(1, broadcasts.received.stream().filter(i -> i.getAction().endsWith("ERROR")).count());
    }

    private Class<?> managerClass() {
        try {
            // The manager class is the player's full name plus _PlaylistManager; a player without
            // one fails the test with IllegalStateException.
            return Class.forName(player().getName() + "_PlaylistManager");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private Intent load(long maxAge) {
        // LOAD for the player's saved file; MAX_AGE_MILLISECS is the oldest the file may be and
        // still count as loaded.
        return new Intent(prefix() + "action.LOAD", null, app, managerClass())
                .putExtra(PKG + ".PlaylistManager.extra.FILENAME", player().getSimpleName() + "_playlist.json")
                .putExtra(PKG + ".PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    }
}
