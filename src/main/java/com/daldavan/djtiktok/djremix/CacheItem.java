package com.daldavan.djtiktok.djremix;

/**
 * One cached audio file: the URI it comes from, the path it is stored at, its size, its status and
 * whether its file exists.
 */
public class CacheItem
{
    public enum CacheStatus
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String uri = "";
    public String path = "";
    public int size;
    public CacheStatus status = CacheStatus.READY;
    public boolean exists;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
