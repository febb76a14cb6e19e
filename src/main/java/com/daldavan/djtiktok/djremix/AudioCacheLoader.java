/*
 * Runs on the IntentService worker thread, one request at a time: it reads the named private cache
 * file into a fresh AudioCacheMap, registers that map only when the read succeeds, and always ends
 * with one local broadcast whose action suffix names the outcome.
 */
package com.daldavan.djtiktok.djremix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and registers it under that name
 * (AudioCacheService.registerCacheMap). Broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME
 * and the MERGE_AND_DELETE it was given.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.FILENAME");
        String result = "LOADED";
        try
        {
            // The map has no delete listener, and readFrom adds items through the capacity check,
            // so a file holding more items than the default size drops its least recently used
            // ones and deletes their files without telling anyone.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.readFrom(this, fileName);
            AudioCacheService.registerCacheMap(fileName, map);
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.daldavan.djtiktok.djremix.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.daldavan.djtiktok.djremix.extra.FILENAME", fileName);
        broadcastIntent.putExtra("com.daldavan.djtiktok.djremix.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.daldavan.djtiktok.djremix.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
