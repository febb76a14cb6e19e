/*
 * Runs as a foreground IntentService: onStartCommand puts up the shared worker notification on the
 * calling thread, then the worker thread writes the named registered map to its private file and
 * reports SAVED or ERROR by local broadcast. AudioCacheUpdater also uses buildWorkerNotification
 * and shows it under its own id.
 */
package com.daldavan.djtiktok.djremix;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the app's private
 * file of that name, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * This differs from AudioCacheUpdater's id 3, so the two workers' notifications don't replace
     * each other.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The notification a cache worker started with startForegroundService shows while it works.
     */
    static Notification buildWorkerNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setOngoing(true)
            .setShowWhen(false)
            .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startForeground(NOTIFICATION_ID, buildWorkerNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.FILENAME");
        // With no map registered under the name, nothing is written and ERROR is sent.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (map != null)
        {
            try
            {
                // writeTo holds the map's lock, so edits from other threads wait until the JSON is
                // built and written.
                map.writeTo(this, fileName);
                result = "SAVED";
            }
            catch (IOException e)
            {
            }
        }
        Intent broadcastIntent = new Intent("com.daldavan.djtiktok.djremix.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.daldavan.djtiktok.djremix.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
