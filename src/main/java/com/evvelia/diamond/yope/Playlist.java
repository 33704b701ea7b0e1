/*
 * Keeps an ordered track list with a current index, both guarded by the instance lock, plus repeat
 * and shuffle modes that decide how selectNext and selectPrevious move. PlaylistBuilder assembles
 * tracks from resource arrays, fetching RSS feeds for feed entries, and build hands the collected
 * tracks to a new Playlist. PlaylistLoader saves a playlist as JSON through a temporary file and
 * reads it back; readFrom must succeed before its build is called. All shuffles share one static
 * Random, which is guarded by the class lock.
 */
package com.evvelia.diamond.yope;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks a player plays, in playing order, with the current track and the repeat and
 * shuffle modes. Its id is the class name of the player that owns it, and asset tracks lie in its
 * asset folder.
 */
public class Playlist {
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /** MANUAL: the listener asked for the next track; COMPLETED: the last one ended. */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * Replaced by refreshSharedState and read by shuffle, both while holding the Playlist.class
     * lock.
     */
    private static Random random = new Random();

    public String playlistId = "";
    public String assetFolder = "";
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    /**
     * Volatile, so a mode written without the lock is seen by selectNext and selectPrevious on
     * other threads.
     */
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String description;
    public String imageUrl;
    public String author;
    public String link;

    private final List<AudioItem> items;
    /**
     * -1 for an empty list and a valid index otherwise; setCurrentIndex rejects anything else.
     */
    private int currentIndex;

    Playlist(List<AudioItem> items) {
        // Copies the caller's list, so later changes to that list do not reach the playlist.
        this.items = new ArrayList<>(items);
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Draws the next shuffles from a newly seeded generator.
     */
    public static synchronized void refreshSharedState() {
        // Being static synchronized, this locks Playlist.class, the same monitor shuffle holds
        // while it uses the generator.
        random = new Random();
    }

    /**
     * True when a track type names a feed, whose episodes become tracks on EXPAND.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        // Stops at the shorter of the two arrays; entries beyond it are never checked.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i], files[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    public synchronized int size() {
        return items.size();
    }

    public boolean isSamePlaylist(Playlist other) {
        // An empty id never matches, not even when a playlist is compared with itself.
        return other != null && playlistId.length() > 0 && playlistId.equals(other.playlistId);
    }

    public boolean isIdentical(Object other) {
        // Compares references, unlike isSamePlaylist, which compares ids.
        return other == this;
    }

    public synchronized boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Order counts: the same tracks in another order give false.
            if (!items.get(i).isSameTrack(other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index outside the list. */
    public synchronized AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized String getUri(int index) {
        // Gives an empty string, not null, for a bad index.
        return isValidIndex(index) ? items.get(index).uri : "";
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int index) {
        // Invalid indexes are ignored without notice, so the current track stays as it was.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public synchronized boolean isCurrentIndex(int index) {
        // False on an empty list, where both index and currentIndex may be -1.
        return index == currentIndex && isValidIndex(index);
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public synchronized int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by isSameTrack and returns the first hit, so a repeated track is found at
            // its earliest position.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // An exact, case-sensitive match on the uri string, unlike indexOf.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. ONE_TRACK stays on a track that completed, ALL_TRACKS wraps round,
     * and OFF stops at the end: false then, with the current track unchanged.
     */
    public synchronized boolean selectNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // A MANUAL skip under ONE_TRACK is not held here and moves on as it would under OFF.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED) {
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // With 3 tracks and the index at 2, ALL_TRACKS goes to 0, while OFF and ONE_TRACK return
        // false and stay at 2.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track; ALL_TRACKS wraps from the first to the last.
     */
    public synchronized boolean selectPrevious() {
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        // The isEmpty check keeps an empty list from wrapping to size() - 1, which would be -1 yet
        // report success.
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /**
     * Puts the tracks in a new random order; the current track stays current.
     */
    public synchronized void shuffle() {
        // Remembers the current item by reference before the order changes.
        AudioItem current = getCurrentItem();
        // The class lock keeps refreshSharedState from swapping the generator while the shuffle
        // runs.
        synchronized (Playlist.class) {
            Collections.shuffle(items, random);
        }
        if (current != null) {
            // List.indexOf compares by equals, so among equal duplicates the index lands on the
            // first one.
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Builds a playlist from a player's resource arrays of files, titles, descriptions and track
     * types. A feed entry is expanded into the episodes it lists; that is network work, which
     * cancel() stops.
     */
    public static class PlaylistBuilder {
        /**
         * Used as both the connect timeout and the read timeout, in ms.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String name = "";
        public String ownerClassName = "";
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String imageUrl;
        public String author;
        public String link;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel and the status checks may run on a different thread from the one
         * adding tracks.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        /**
         * Ignores the context; name and owner stay empty unless they are set afterwards.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String ownerClassName, String name) {
            this.ownerClassName = ownerClassName;
            this.name = name;
        }

        public PlaylistBuilder loadFromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes), res.getStringArray(descriptionsRes),
                    res.getStringArray(typesRes));
        }

        /**
         * A feed that cannot be read is left out, and the other tracks stay.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                // Cancel is checked before each entry, and tracks already added are kept.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // Shorter title, description or type arrays give empty text, or a null type
                    // name, for the missing entries; the files array decides the count.
                    String title = i < titles.length ? titles[i] : "";
                    String description = i < descriptions.length ? descriptions[i] : "";
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(i < types.length ? types[i] : null, files[i]);
                    if (type == AudioItem.TrackType.FEED) {
                        try {
                            // The episodes take the feed entry's place, in the feed's order; the
                            // entry's own title and description are not used.
                            items.addAll(readFeed(files[i]));
                        } catch (IOException | XmlPullParserException e) {
                            e.printStackTrace();
                        }
                    } else {
                        items.add(new AudioItem(files[i], title, description, type));
                    }
                }
            } finally {
                // Cleared even when an unchecked error escapes, so isRunning cannot stay true.
                running = false;
            }
            // Items build up across calls, so a second call appends its tracks after the first
            // set.
            return this;
        }

        /** The episodes of an RSS feed: each item's title, description and enclosure. */
        private List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // With a null encoding, the parser works the encoding out from the document
                // itself.
                parser.setInput(in, null);
                String title = "";
                String text = "";
                String enclosure = null;
                String summary = "";
                // A cancel ends parsing early, and the episodes found so far are still returned.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        // Text is gathered from the latest start tag on, so </title> sees the
                        // title's own text rather than that of earlier elements.
                        text = "";
                        if ("item".equals(parser.getName())) {
                            // Each item starts with no title, summary or enclosure, so values from
                            // the channel header or the previous item do not carry over.
                            title = "";
                            summary = "";
                            enclosure = null;
                        } else if ("enclosure".equals(parser.getName())) {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        text += parser.getText();
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("title".equals(parser.getName())) {
                            title = text.trim();
                        } else if ("description".equals(parser.getName())) {
                            summary = text.trim();
                        } else if ("item".equals(parser.getName()) && enclosure != null) {
                            episodes.add(new AudioItem(enclosure, title, summary, AudioItem.TrackType.FILE));
                        }
                    }
                }
            } finally {
                // Releases the connection whether parsing finishes, fails or is cancelled.
                connection.disconnect();
            }
            return episodes;
        }

        public Playlist build() {
            // The constructor copies the list, so tracks added after build do not change this
            // playlist.
            Playlist playlist = new Playlist(items);
            // A null owner or name becomes an empty string, and an empty id makes isSamePlaylist
            // always false.
            playlist.playlistId = ownerClassName == null ? "" : ownerClassName;
            playlist.assetFolder = name == null ? "" : name;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            return playlist;
        }

        public boolean isRunning() {
            return running;
        }

        /** Made, but not yet adding tracks. */
        public boolean isPending() {
            // Turns false as soon as addTracks starts or cancel is called, and stays false.
            return !started && !cancelled;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Writes a playlist as JSON to the app's internal file of the given name, with the time it was
     * written, and reads it back.
     */
    public static class PlaylistLoader {
        public enum StoreState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /** Set to CANCELLED from another thread to stop a read. */
        public volatile StoreState state = StoreState.PENDING;
        /** When the file read was written, in ms. */
        public long lastModified;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file.
         */
        public void readFrom(Context context, String filename) throws IOException {
            // If the loader is already cancelled, this does nothing and the state stays CANCELLED;
            // otherwise the state becomes RUNNING.
            if (!begin()) {
                return;
            }
            // getFileStreamPath resolves the name inside the app's private files directory.
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                state = StoreState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            try (InputStream in = new FileInputStream(file)) {
                // The buffer is sized from the file length up front; if a read returns -1 the loop
                // ends early and only the bytes read are parsed.
                byte[] bytes = new byte[(int) file.length()];
                int read = 0;
                // Checking the state lets a cancel from another thread stop the read between
                // chunks.
                while (read < bytes.length && state != StoreState.CANCELLED) {
                    int count = in.read(bytes, read, bytes.length - read);
                    if (count < 0) {
                        break;
                    }
                    read += count;
                }
                json = new JSONObject(new String(bytes, 0, read, StandardCharsets.UTF_8));
                // The time comes from the savedAt value written by toJson, not from the file's
                // modification date.
                lastModified = json.getLong("savedAt");
                end(StoreState.DONE);
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * The playlist of the file read by readFrom.
         */
        public Playlist build(Context context) throws IOException {
            try {
                // json is null unless readFrom succeeded; the NullPointerException that follows is
                // caught below and reported as an IOException.
                JSONObject list = json.getJSONObject("playlist");
                JSONArray tracks = list.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // A missing title or description reads as an empty string, while a missing uri
                    // or type, or an unknown type name, fails the whole build.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"), track.optString("description"),
                            AudioItem.TrackType.valueOf(track.getString("type")));
                    // JSONObject.put drops a key whose value is null, so a null artist, album or
                    // year comes back through optString as an empty string.
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.year = track.optString("year");
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                result.playlistId = list.getString("id");
                result.assetFolder = list.optString("assetFolder");
                result.source = PlaylistSource.valueOf(list.getString("source"));
                result.shuffleMode = ShuffleMode.valueOf(list.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(list.getString("repeatMode"));
                // A saved index out of range is ignored, which leaves the first track current, or
                // -1 when the list is empty.
                result.setCurrentIndex(list.getInt("currentIndex"));
                // The null default keeps these fields null when toJson left them out.
                result.description = list.optString("description", null);
                result.imageUrl = list.optString("imageUrl", null);
                result.author = list.optString("author", null);
                result.link = list.optString("link", null);
                return result;
            } catch (JSONException | IllegalArgumentException | NullPointerException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Writes through a temporary file, so a failed write leaves the old file as it was.
         */
        public void write(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            File file = context.getFileStreamPath(filename);
            // The temporary file sits beside the target, so renameTo moves it within the same
            // directory.
            File temp = new File(file.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(temp)) {
                out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            }
            // Only a complete write reaches the rename; if the rename fails, the temporary file is
            // removed and the state becomes FAILED.
            if (!temp.renameTo(file)) {
                temp.delete();
                state = StoreState.FAILED;
                throw new IOException("Unable to write " + file);
            }
            end(StoreState.DONE);
        }

        /**
         * Needs a loader made with a playlist; null fields such as description are dropped by put
         * and are absent from the file.
         */
        private JSONObject toJson() throws JSONException {
            JSONArray tracks = new JSONArray();
            // Locks the playlist as its synchronized methods do, so the track list cannot be
            // shuffled while it is copied.
            synchronized (playlist) {
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("type", item.trackType.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
            }
            JSONObject list = new JSONObject().put("id", playlist.playlistId).put("assetFolder", playlist.assetFolder)
                    .put("source", playlist.source.name()).put("shuffleMode", playlist.shuffleMode.name())
                    .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.getCurrentIndex())
                    .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                    .put("author", playlist.author).put("link", playlist.link).put("items", tracks);
            // savedAt is the time the JSON was built, in ms, and readFrom hands it back as
            // lastModified.
            return new JSONObject().put("savedAt", System.currentTimeMillis()).put("playlist", list);
        }

        private synchronized boolean begin() {
            // A loader cancelled before it starts never runs; any other earlier state, even DONE
            // or FAILED, is replaced by RUNNING.
            if (state == StoreState.CANCELLED) {
                return false;
            }
            state = StoreState.RUNNING;
            return true;
        }

        /**
         * Keeps CANCELLED as it is, so a cancel that arrives during an operation is not hidden by
         * DONE.
         */
        private synchronized void end(StoreState result) {
            if (state != StoreState.CANCELLED) {
                state = result;
            }
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean isFailed() {
            return state == StoreState.FAILED;
        }
    }
}
