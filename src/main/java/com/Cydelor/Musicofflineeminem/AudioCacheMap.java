package com.Cydelor.Musicofflineeminem;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's entries, keyed by track URI. The service changes it on the main thread
 * while CacheSyncTask and the saver read or change it on worker threads, hence the concurrent map.
 */
public class AudioCacheMap {

    public interface RemovalListener {
        /** fileName is the entry's key; deleted tells whether the file at filePath is gone. */
        void onRemoved(String fileName, String filePath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public AudioCacheController.StatusListener statusListener;
    public RemovalListener removalListener;

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(RemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    /** Null for a null key or one the map doesn't hold. */
    private CacheItem find(String key) {
        return (key == null) ? null : items.get(key);
    }

    /** The key's entry, made when absent; putIfAbsent keeps two threads from making one each. */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            CacheItem created = new CacheItem();
            item = items.putIfAbsent(key, created);
            if (item == null) {
                item = created;
            }
        }
        return item;
    }

    public boolean contains(String key) {
        return find(key) != null;
    }

    /** CacheItem.empty() when the key is absent; callers must not change that shared item. */
    public CacheItem getItem(String key) {
        CacheItem item = find(key);
        return (item == null) ? CacheItem.empty() : item;
    }

    public boolean isCached(String key) {
        CacheItem item = find(key);
        return (item != null) && item.present;
    }

    public void setCached(String key, boolean cached) {
        if (key != null) {
            obtain(key).present = cached;
        }
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /** statusListener hears only of a status that differs from the entry's current one. */
    public void setStatus(String key, CacheItem.Status status) {
        if (key == null) {
            return;
        }
        CacheItem item = obtain(key);
        if (item.status != status) {
            item.status = status;
            AudioCacheController.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    public void setProgress(String key, int progressPercent) {
        if (key != null) {
            obtain(key).progress = progressPercent;
        }
    }

    /**
     * The Music folder of the app's external files, or its internal files folder when there is
     * no external storage; "" outside a running application.
     */
    public String getDirectory() {
        Context app = NetworkUtil.application();
        if (app == null) {
            return "";
        }
        File dir = app.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        return ((dir != null) ? dir : app.getFilesDir()).getAbsolutePath();
    }

    /**
     * A name that is the same for the same URI: its hash, so tracks whose URIs end alike don't
     * share a file, then its last path segment made safe for a file name.
     */
    public String makeFileName(String uri) {
        String last = Uri.parse(uri).getLastPathSegment();
        String name = (last == null) ? "" : last.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 100) {
            name = name.substring(name.length() - 100);
        }
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    /**
     * A different name replaces the entry's file: the old file is deleted and removalListener
     * told.
     */
    public void setFileName(String key, String fileName) {
        if (key == null) {
            return;
        }
        CacheItem item = obtain(key);
        String oldName = item.fileName;
        item.fileName = fileName;
        if ((oldName != null) && (oldName.length() > 0) && !oldName.equals(fileName)) {
            File old = new File(getDirectory(), oldName);
            if (old.exists()) {
                boolean deleted = old.delete();
                RemovalListener listener = removalListener;
                if (listener != null) {
                    listener.onRemoved(key, old.getAbsolutePath(), deleted);
                }
            }
        }
    }

    /**
     * The path of the entry's file for a key the map holds; otherwise the argument is taken as a
     * file name in getDirectory(). "" when there is no file name.
     */
    public String getFilePath(String keyOrFileName) {
        CacheItem item = find(keyOrFileName);
        String name = (item != null) ? item.fileName : keyOrFileName;
        if ((name == null) || (name.length() == 0) || (name.indexOf('/') >= 0)) {
            return "";
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /** Takes in all of other's entries; where both hold a key, other's entry wins. */
    public void merge(AudioCacheMap other) {
        if ((other != null) && (other != this)) {
            items.putAll(other.items);
        }
    }

    void write(DataOutput out) throws IOException {
        // a copy, so the count matches the entries even while the map changes
        Map<String, CacheItem> copy = new HashMap<>(items);
        out.writeInt(copy.size());
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF((item.fileName == null) ? "" : item.fileName);
            out.writeBoolean(item.present);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    void read(DataInput in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.fileName = in.readUTF();
            item.present = in.readBoolean();
            try {
                item.status = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.progress = in.readInt();
            items.put(key, item);
        }
    }
}
