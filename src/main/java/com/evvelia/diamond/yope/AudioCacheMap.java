/*
 * Keeps one CacheItem per key in insertion order. Every setter creates or stamps the entry through
 * entry() under the lock, then calls trim, which evicts unprotected entries past capacity and
 * deletes their files. Listeners are called only after the lock is released. writeTo and readFrom
 * persist the entries behind a version number, and mergeFrom combines two maps by change time. The
 * file directory is static and shared by every map.
 */
package com.evvelia.diamond.yope;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one entry per track URI, holding its status, whether its downloaded file is
 * kept (pinned), and that file inside the cache directory. Past its capacity the map drops its
 * oldest unpinned entry and deletes that entry's file. Safe to use from several threads.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String filePath, boolean result);
    }

    /**
     * With capacity 0, any entry set on this map is trimmed at once unless it is pinned,
     * DOWNLOADING or QUEUED.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Written as the first int; readFrom rejects any other value.
     */
    private static final int FILE_VERSION = 1;
    private static String cacheDirectory = "";

    /**
     * Both listeners are read once into a local before use, so a concurrent change between the
     * null check and the call can't leave a null.
     */
    public volatile AudioCacheListener.Listener statusListener;
    public volatile DeleteListener deleteListener;

    private final int capacity;
    /**
     * LinkedHashMap keeps first-insertion order, and re-putting or stamping a key does not move
     * it, so trim evicts by when a key first arrived, not by when it last changed.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Where every map keeps its downloaded files; set once by the cache service.
     */
    static void setCacheDirectory(String directory) {
        cacheDirectory = directory;
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    public synchronized boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * A pinned entry, or one whose download finished.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = key == null ? null : items.get(key);
        // A pinned entry counts as cached even while its download has not finished.
        return item != null && (item.pinned || item.state == CacheItem.CacheState.DOWNLOADED);
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    /**
     * A copy of the entry, or the empty item for an unknown key.
     */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        // The copy keeps callers' edits from reaching the map.
        return item == null ? CacheItem.empty() : item.copy();
    }

    public void setItemStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            // A null key returns here, so neither trim nor the listener runs.
            if (key == null) {
                return;
            }
            entry(key).state = state;
        }
        // Trim and the listener run outside the synchronized block; the listener sees the new
        // state after any eviction it caused.
        trim();
        AudioCacheListener.Listener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public void setItemStatusAndSize(String key, int size, CacheItem.CacheState state) {
        // Size and status are two separate locked steps, each followed by its own trim.
        setFileSize(key, size);
        setItemStatus(key, state);
    }

    public void setItemPinned(String key, boolean pinned) {
        synchronized (this) {
            if (key != null) {
                entry(key).pinned = pinned;
            }
        }
        trim();
    }

    public void setFileSize(String key, int size) {
        synchronized (this) {
            if (key != null) {
                entry(key).fileSize = size;
            }
        }
        trim();
    }

    /**
     * A new path in the cache directory for the key's file: the address's last segment, behind a
     * hash of the whole address so that equal names from different places don't collide.
     */
    public String generateFilePath(String key) {
        String name = key.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // %08x on an int always gives exactly eight digits, including for a negative hash.
        return new File(getCacheDirectory(), String.format("%08x_%s", key.hashCode(), name)).getPath();
    }

    /**
     * The file is kept by name, inside the cache directory.
     */
    public void setFilePath(String key, String path) {
        synchronized (this) {
            if (key != null) {
                // Only the last name is kept, so the file must sit in the cache directory for
                // getFilePath to find it; a null path clears the name.
                entry(key).fileName = path == null ? "" : new File(path).getName();
            }
        }
        trim();
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = key == null ? null : items.get(key);
        // No entry or no stored name gives "", never a bare directory path.
        if (item == null || item.fileName.isEmpty()) {
            return "";
        }
        return new File(getCacheDirectory(), item.fileName).getPath();
    }

    /**
     * The key whose file is at this path, or "" for none.
     */
    public synchronized String getFileKey(String path) {
        if (path != null) {
            String name = new File(path).getName();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                // The path's directory is ignored and only names are compared; an empty name
                // matches nothing, and the first match in insertion order wins.
                if (!name.isEmpty() && name.equals(entry.getValue().fileName)) {
                    return entry.getKey();
                }
            }
        }
        return "";
    }

    /**
     * Takes the other map's entries; where both have a key, the entry changed last wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> theirs;
        // The other map is copied under its own lock and merged under this one, so the two locks
        // are never held together and two maps merging into each other can't deadlock.
        synchronized (other) {
            theirs = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // A tie keeps this map's entry. Example: mine changed at 100 and theirs at 200
                // gives their copy. Copied entries keep their own change times, and new keys go to
                // the end of the order.
                if (mine == null || mine.changed < entry.getValue().changed) {
                    items.put(entry.getKey(), entry.getValue().copy());
                }
            }
        }
        trim();
    }

    /** The entry for the key, made if needed; its change time is stamped. */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        // Wall-clock milliseconds; mergeFrom compares these stamps across maps.
        item.changed = System.currentTimeMillis();
        return item;
    }

    /**
     * Drops the oldest unpinned entries past the capacity, deleting their files.
     */
    private void trim() {
        ArrayList<String[]> deleted = new ArrayList<>();
        synchronized (this) {
            // Fast path: nothing to evict.
            if (items.size() <= capacity) {
                return;
            }
            // Iterates over a copy of the keys because entries are removed during the loop.
            ArrayList<String> keys = new ArrayList<>(items.keySet());
            for (String key : keys) {
                if (items.size() <= capacity) {
                    break;
                }
                CacheItem item = items.get(key);
                // Pinned, DOWNLOADING and QUEUED entries are skipped, so the map can stay over
                // capacity. Example, capacity 2: A pinned, B DOWNLOADED, C newer; B goes, size is
                // 2, and C stays.
                if (!item.pinned && item.state != CacheItem.CacheState.DOWNLOADING && item.state != CacheItem.CacheState.QUEUED) {
                    String path = getFilePath(key);
                    items.remove(key);
                    if (!path.isEmpty() && new File(path).exists()) {
                        // Key, path and the delete result are recorded so they can be reported
                        // after the lock is released; entries without an existing file are dropped
                        // silently.
                        deleted.add(new String[]{key, path, String.valueOf(new File(path).delete())});
                    }
                }
            }
        }
        DeleteListener listener = deleteListener;
        for (String[] result : deleted) {
            if (listener != null) {
                listener.onDeleteResult(result[0], result[1], Boolean.parseBoolean(result[2]));
            }
        }
    }

    /**
     * Layout: version, count, then for each entry its key, state name, pinned flag, file name,
     * size and change time. writeUTF throws for strings above 65535 encoded bytes.
     */
    public synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(FILE_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.pinned);
            out.writeUTF(item.fileName);
            out.writeInt(item.fileSize);
            out.writeLong(item.changed);
        }
        // The stream is flushed but not closed; the caller owns it.
        out.flush();
    }

    public static AudioCacheMap readFrom(InputStream stream, int capacity) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown audio cache file version");
        }
        // Entries are put directly, without stamping or trimming, so saved change times survive
        // and a map read over capacity shrinks only at its next setter call; no delete listener is
        // set.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        for (int i = in.readInt(); i > 0; i--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            try {
                // An unknown state name becomes an IOException, so callers see it like any other
                // read failure.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.pinned = in.readBoolean();
            item.fileName = in.readUTF();
            item.fileSize = in.readInt();
            item.changed = in.readLong();
            map.items.put(key, item);
        }
        return map;
    }
}
