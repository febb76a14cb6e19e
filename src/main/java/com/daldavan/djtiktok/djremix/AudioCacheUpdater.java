package com.daldavan.djtiktok.djremix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: takes the map of
 * AUDIO_CACHE_FILENAME (registered, else read from its file, else new), marks KEY as downloaded at
 * PATH and writes the file. Broadcasts SAVED or ERROR carrying the extras it was given.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildWorkerNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (!"com.daldavan.djtiktok.djremix.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            return;
        }
        String fileName = intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.KEY");
        String result = "ERROR";
        try
        {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null)
            {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try
                {
                    map.readFrom(this, fileName);
                }
                catch (FileNotFoundException e)
                {
                    // A cache file not written yet starts as a new map.
                }
            }
            map.setPath(key, intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.PATH"));
            map.setExists(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.writeTo(this, fileName);
            result = "SAVED";
        }
        catch (IOException e)
        {
        }
        Intent broadcastIntent = new Intent("com.daldavan.djtiktok.djremix.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
