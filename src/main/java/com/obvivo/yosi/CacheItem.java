/*
 * Mutable state for one URI, which AudioCacheMap owns and changes in place.
 */
package com.obvivo.yosi;

/**
 * One cached file: where it is, how far its download got and whether it is complete.
 */
final class CacheItem {

    enum CacheItemStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    /**
     * A fresh item, also what the getters of a CacheStore give for an unknown URI.
     */
    static CacheItem empty() {
        // Returns a new object on each call, so no two callers share one.
        return new CacheItem();
    }

    String filePath = "";
    CacheItemStatus status = CacheItemStatus.NONE;
    int progress;
    boolean downloaded;
}
