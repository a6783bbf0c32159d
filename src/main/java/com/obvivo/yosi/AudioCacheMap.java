/*
 * Keeps the cache state of each URI in a HashMap. An item is created on the first write for a URI,
 * while reading an unknown URI gives a fresh empty item that is not stored. A status change is
 * told to the listener, if one is set. The map travels through intents and files as a Parcel:
 * writeToParcel writes a count and then five values per item, and CREATOR reads them back in the
 * same order.
 */
package com.obvivo.yosi;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.obvivo.yosi.CacheItem.CacheItemStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items by URI. It is public because Android reads the CREATOR of a Parcelable by
 * reflection when the map travels in an intent.
 */
public final class AudioCacheMap implements CacheStore, Parcelable {

    /**
     * Stands for "no cache"; AudioCacheService replaces it with a new map.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Reads what writeToParcel wrote. An unknown status name makes valueOf throw
     * IllegalArgumentException, which AudioCacheLoader catches as a RuntimeException and answers
     * with ERROR.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                // Fields are assigned directly rather than through setStatus, so no status change
                // is told while the map is rebuilt.
                CacheItem item = map.item(in.readString());
                item.filePath = in.readString();
                item.status = CacheItemStatus.valueOf(in.readString());
                item.progress = in.readInt();
                item.downloaded = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    final HashMap<String, CacheItem> items = new HashMap<>();
    // Not parceled: a loaded map gets its listener from the service.
    CacheStoreListener listener;

    /**
     * The item for the URI, made when it is missing, as every setter needs.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // The empty item is not put in the map, so changing it has no effect on the store, and
        // hasItem stays false.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        // AppInitializer.init must have set the registry's context before this is called.
        return new File(AppRegistry.Holder.INSTANCE.context.getFilesDir(), "audio_cache").getPath();
    }

    @Override
    public void setListener(CacheStoreListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    @Override
    public void setItemStatus(String fromUri, int progress, CacheItemStatus status) {
        // Progress is set before the status, so a listener told of the change already reads the
        // new progress.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheItemStatus status) {
        CacheItem item = item(fromUri);
        // Only a change is told, so a repeated status does not broadcast again.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public void setFilePath(String fromUri, String filePath) {
        item(fromUri).filePath = filePath;
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    @Override
    public boolean hasItem(String fromUri) {
        // True only for URIs that have been written to, unlike getItem, which answers for every
        // URI.
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    @Override
    public CacheItemStatus getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    @Override
    public String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    @Override
    public String getFileName(String fromUri) {
        // For an unknown URI the path is empty, and so is the name.
        return new File(getFilePath(fromUri)).getName();
    }

    /**
     * The UUID made from the URI keeps names of different URIs apart; the last segment keeps the
     * file's extension.
     */
    @Override
    public String buildFilePath(String fromUri) {
        // For example, a URI ending in /song.mp3 gives a name made of a name-based UUID, an
        // underscore and song.mp3, placed in the audio_cache directory under the app's files. The
        // same URI always gives the same path.
        String name = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)) + "_"
                + Uri.parse(fromUri).getLastPathSegment();
        return new File(getCacheDirectory(), name).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Status is stored by its name, so reordering the enum keeps saved maps readable but
        // renaming a constant does not; the listener is not written.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.filePath);
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }
}
