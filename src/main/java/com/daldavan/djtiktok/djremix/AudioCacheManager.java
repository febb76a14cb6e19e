package com.daldavan.djtiktok.djremix;

/**
 * What a client bound to AudioCacheService reaches through ServiceBinder.getService(): the cache
 * items by URI, and the download and delete requests.
 */
public interface AudioCacheManager
{
    interface StatusListener
    {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }

    void setItemSize(String fromUri, int fileSize);

    void setItemSizeAndStatus(String fromUri, int fileSize, CacheItem.CacheStatus newStatus);

    void setItemStatus(String fromUri, CacheItem.CacheStatus newStatus);

    void setItemExists(String fromUri, boolean exists);

    boolean download(String fromUri);

    boolean deleteCache(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    String getCachePath(String fromUri);

    String getItemFileName(String fromUri);
}
