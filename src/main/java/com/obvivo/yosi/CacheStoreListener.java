/*
 * Called by AudioCacheMap.setStatus only when an item's stored status actually changes.
 */
package com.obvivo.yosi;

import com.obvivo.yosi.CacheItem.CacheItemStatus;

/**
 * Hears each change of an item's status in a CacheStore.
 */
interface CacheStoreListener {

    void onStatusChanged(String fromUri, CacheItemStatus status);
}
