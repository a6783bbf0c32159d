/*
 * Cache state by URI. In AudioCacheMap, getters answer an unknown URI with an empty item's
 * defaults, setters create the item they need, and setStatus tells the listener only about real
 * changes.
 */
package com.obvivo.yosi;

import com.obvivo.yosi.CacheItem.CacheItemStatus;

/**
 * Reads and writes the cache items kept by URI. AudioCacheService fronts one, AudioCacheMap holds
 * them.
 */
interface CacheStore {

    CacheItem getItem(String fromUri);

    String getCacheDirectory();

    void setListener(CacheStoreListener listener);

    void setProgress(String fromUri, int progress);

    void setItemStatus(String fromUri, int progress, CacheItemStatus status);

    void setStatus(String fromUri, CacheItemStatus status);

    void setFilePath(String fromUri, String filePath);

    void setDownloaded(String fromUri, boolean downloaded);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    CacheItemStatus getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    String buildFilePath(String fromUri);
}
