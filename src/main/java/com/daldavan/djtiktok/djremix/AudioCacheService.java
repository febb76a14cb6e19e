/*
 * Keeps the app's audio cache, a map from source URIs to downloaded files that is saved under a
 * named cache file, as an Android service that clients start with action intents or bind to
 * through the AudioCacheManager methods. Saving, loading, downloading and cross-file updates are
 * handed to the AudioCacheSaver, AudioCacheLoader, FileDownloader and AudioCacheUpdater services.
 * Their results come back as local broadcasts to the four inner receivers, which update the
 * current map and the in-flight state and re-announce each outcome as an AudioCache broadcast.
 * Maps are kept in a static registry by file name, and one status listener stamps every change so
 * that automatic saves happen only after a change. The service stays in the foreground while
 * downloads are counted, and when the count reaches zero it saves the changed map and leaves the
 * foreground.
 */
package com.daldavan.djtiktok.djremix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheManager
{
    /**
     * Shared by every instance and not cleared by onDestroy. It is created on the first
     * registration and holds one map per file name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the cache file the current map belongs to, set by switchToCache. SAVE_CACHE and
     * LOAD_CACHE fall back to it when their intent has no name, and each download is tagged with
     * it. Downloader broadcasts carrying the same name are applied to the current map.
     */
    String currentFileName = "";
    /**
     * Name of the save in flight, or empty. startSaver skips a second save of this name. The saver
     * receiver acts only on results for it, so a result for an older save that was replaced is
     * dropped.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or empty. loadCache skips a repeat of it, and loader CANCELLED,
     * FILE_NOT_FOUND and ERROR results are reported only when they name it.
     */
    private String loadingFileName;
    /**
     * A non-empty name is loaded once the save in flight ends with any result. It is cleared when
     * that file's load starts or completes.
     */
    private String queuedFileName = "";
    private long lastChangeTime;
    private long lastSaveTime;
    private long savingStartTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Optional. When non-null it receives each status change after the STATUS_CHANGE broadcast has
     * gone out.
     */
    private AudioCacheManager.StatusListener statusListener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs with a download in flight. The set is created lazily and set back to null whenever it
     * empties, so null and empty both mean none; isPendingDownload handles both.
     */
    private Set<String> pendingDownloads;
    /**
     * Never left below zero, because every decrement clamps it back to 0.
     */
    private int activeDownloadCount;
    /**
     * Given to every map this service creates or adopts. It turns a map's deletion results into a
     * DELETED broadcast, or an ERROR broadcast with a localized message naming the file.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleteResult(String fromUri, String filePath, boolean bSuccess)
        {
            if (bSuccess)
            {
                broadcastDeleted(fromUri, filePath);
            }
            else
            {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Field initializers run top to bottom, so deleteListener must stay declared above this field
     * or a null listener is passed. cacheStatusListener is declared below and is still null here,
     * which is why onCreate attaches it. The map is replaced by switchToCache and by merge loads,
     * and is null after onDestroy.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    /**
     * Sets lastChangeTime so isChangedSinceSave sees the change, then broadcasts STATUS_CHANGE
     * with the status name and the URI. The broadcast uses localBroadcastManager, which is
     * assigned in onCreate, the same method that attaches this listener to the first map.
     */
    private AudioCacheManager.StatusListener cacheStatusListener = new AudioCacheManager.StatusListener()
    {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.CacheStatus status)
        {
            lastChangeTime = System.currentTimeMillis();
            final Intent broadcastIntent = new Intent();

            broadcastIntent.setAction("com.daldavan.djtiktok.djremix.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.daldavan.djtiktok.djremix.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.daldavan.djtiktok.djremix.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            if (statusListener != null)
            {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Capacity given to every AudioCacheMap this service builds.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    private void showForegroundNotification(Notification notification)
    {
        // Each call counts one more active download. The count is lowered when a pending or
        // current-file download finishes, is cancelled or fails, or when the request starts none.
        activeDownloadCount++;
        // Every call uses the same notification id, so a second download replaces the shown
        // notification instead of adding another.
        startForeground(R.id.audio_download_notification, notification);
    }

    private void hideForegroundNotification()
    {
        // Lowers the count for a request that started no download, and leaves the foreground
        // once no download is counted.
        activeDownloadCount--;
        if (activeDownloadCount <= 0)
        {
            activeDownloadCount = 0;
            // Passing true also removes the notification.
            stopForeground(true);
        }
    }

    /**
     * Null or empty names are ignored. A non-null map replaces whatever was registered under the
     * name, and a null map removes the entry.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            if (cacheRegistry == null)
            {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheRegistry != null)
            {
                if (map != null)
                {
                    cacheRegistry.put(filename, map);
                }
                else
                {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Stores a true flag under the key "notfound_" plus the file name, in private preferences
     * named after this class. apply writes it in the background. Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if ((fileName != null) && (fileName.length() > 0))
        {
            SharedPreferences sharedPrefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                Context.MODE_PRIVATE);
            if (sharedPrefs != null)
            {
                SharedPreferences.Editor prefEditor = sharedPrefs.edit();
                if (prefEditor != null)
                {
                    prefEditor.putBoolean("notfound_" + fileName, true);
                    prefEditor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a save of the same name already in flight. A
     * save of a different name takes over savingFileName, so only the newest save's result is
     * matched. The map is registered under the name before the saver starts, and the start time is
     * kept for isChangedSinceSave.
     */
    private void startSaver(String fileName, AudioCacheMap map)
    {
        if ((fileName != null) && (fileName.length() > 0))
        {
            if ((map != null) && (!fileName.equals(savingFileName)))
            {
                // Start the service which saves the cache map to a file
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(fileName, map);
                saveIntent.putExtra("com.daldavan.djtiktok.djremix.extra.FILENAME", fileName);
                savingFileName = fileName;
                savingStartTime = System.currentTimeMillis();
                // ContextCompat starts it as a foreground service on Android O and later, and as a
                // plain service before that.
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName)
    {
        AudioCacheMap map = null;

        if ((fileName != null) && (fileName.length() > 0) && (cacheRegistry != null))
        {
            map = cacheRegistry.get(fileName);
        }
        return map;
    }

    /**
     * Saves only after a change. With an empty currentFileName, startSaver ignores the request.
     */
    private void saveCurrentCache()
    {
        if (isChangedSinceSave())
        {
            startSaver(currentFileName, cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.daldavan.djtiktok.djremix.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.daldavan.djtiktok.djremix.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.daldavan.djtiktok.djremix.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private boolean isChangedSinceSave()
    {
        // Both times come from System.currentTimeMillis(). Changes are status changes and
        // completed loads. lastSaveTime moves only on a matching SAVED broadcast, to the time that
        // save started, so a change made while it ran, and a cancelled or failed save, leave the
        // map counted as changed.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused, so settings made by one caller persist: the content text and the
     * progress bar set for one download stay until they are overwritten. The channel id matches
     * the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adding a URI that is already present keeps a single entry.
     */
    private void addPendingDownload(String fromUri)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Unlike saveCurrentCache, this does not check for changes. startSaver still skips a save of
     * the same name that is already running.
     */
    final void saveCache(String fileName)
    {
        startSaver(fileName, cacheMap);
    }

    /**
     * The item setters below do nothing once onDestroy has cleared the map.
     */
    @Override
    public final void setItemSize(String fromUri, int fileSize)
    {
        if (cacheMap != null)
        {
            cacheMap.setSize(fromUri, fileSize);
        }
    }

    @Override
    public final void setItemSizeAndStatus(String fromUri, int fileSize, CacheItem.CacheStatus newStatus)
    {
        if (cacheMap != null)
        {
            cacheMap.setSizeAndStatus(fromUri, fileSize, newStatus);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.CacheStatus newStatus)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(fromUri, newStatus);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.daldavan.djtiktok.djremix.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.daldavan.djtiktok.djremix.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.daldavan.djtiktok.djremix.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Makes the map for fileName current. If none is registered, an empty interim map is
     * registered and a load is started. When the loader's LOADED arrives, the receiver calls this
     * again with mergeCache true and adopts whatever map is then registered. If that is a
     * different object, the interim map is handed to merge instead of being dropped. If a map is
     * already registered, it gets this service's listeners and, when asked, absorbs the previous
     * current map.
     */
    final void switchToCache(String fileName, boolean mergeCache)
    {
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null)
        {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            registerCacheMap(fileName, cacheMap);
            loadCache(fileName);
        }
        else
        {
            map.deleteListener = deleteListener;
            map.statusListener = cacheStatusListener;
            if ((mergeCache) && (cacheMap != null) && (map != cacheMap))
            {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // Set in both branches, and only after the map is in place. Downloader broadcasts are
        // matched against this name.
        currentFileName = fileName;
    }

    // Returns true if the download started, is already pending or the file is already cached.
    public final boolean downloadAudio(String fromUri, boolean overwrite, boolean autoplay,
        PendingIntent autoplayIntent)
    {
        // A URI already in flight returns true without touching the notification or the count.
        if (isPendingDownload(fromUri))
        {
            return true;
        }
        final Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
        // The count is raised before any check. Every path below that starts no download therefore
        // calls hideForegroundNotification to undo it. A started download keeps the count raised
        // until a downloader or updater result lowers it.
        showForegroundNotification(notification);

        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0))
        {
            // With overwrite false, a cached entry whose file still exists is marked READY and
            // reported as ALREADY_IN_CACHE. If the file is gone, the request falls through and
            // downloads it again.
            if ((!overwrite) && (cacheMap.isCached(fromUri)))
            {
                String toPath = cacheMap.getPath(fromUri);
                if (new File(toPath).exists())
                {
                    // It is already in the cache so broadcast that.
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    hideForegroundNotification();

                    return true;
                }
            }
            // Without connectivity the request is refused and false is returned.
            if (ConnectivityChecker.isAvailable())
            {
                // The status change reaches cacheStatusListener, which stamps the change time and
                // broadcasts STATUS_CHANGE.
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                // Make sure the directory is created
                new File(cacheMap.getDirectory()).mkdirs();
                // The new path is stored in the map first and then read back from it for the
                // intent.
                String toPath = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, toPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.daldavan.djtiktok.djremix.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.daldavan.djtiktok.djremix.extra.TO_PATH", cacheMap.getPath(fromUri));
                downloadIntent.putExtra("com.daldavan.djtiktok.djremix.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.daldavan.djtiktok.djremix.extra.AUTOPLAY", autoplay);
                // The cache file name travels with the download. The downloader receiver uses it
                // to tell whether the result belongs to the current map or must be handed to the
                // updater for another file.
                downloadIntent.putExtra("com.daldavan.djtiktok.djremix.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.daldavan.djtiktok.djremix.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                {
                    downloadIntent.putExtra("com.daldavan.djtiktok.djremix.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.daldavan.djtiktok.djremix.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.daldavan.djtiktok.djremix.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableMimeTypes);
                startService(downloadIntent);
                // Recording the URI as pending makes a repeat request return early. It also makes
                // the later DOWNLOADING broadcast skip counting the URI a second time.
                addPendingDownload(fromUri);

                return true;
            }
            hideForegroundNotification();
            return false;
        }
        hideForegroundNotification();
        return false;
    }

    /**
     * Returns an empty string once the map is cleared.
     */
    public final String getCacheDirectory()
    {
        String cacheDirectory = "";

        if (cacheMap != null)
        {
            cacheDirectory = cacheMap.getDirectory();
        }
        return cacheDirectory;
    }

    // Start the service which loads the cache map unless that file is already being loaded
    final void loadCache(String fileName)
    {
        if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(loadingFileName)))
        {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.daldavan.djtiktok.djremix.extra.FILENAME", fileName);
            // Set before the start, so repeat requests are dropped until a LOADED, CANCELLED,
            // FILE_NOT_FOUND or ERROR result for this name clears it.
            loadingFileName = fileName;
            startService(loadIntent);
            // A queued file whose load starts now leaves the queue.
            if (fileName.equals(queuedFileName))
            {
                queuedFileName = "";
            }
        }
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.daldavan.djtiktok.djremix.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.daldavan.djtiktok.djremix.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.daldavan.djtiktok.djremix.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, for failures reported without detail.
     */
    final void broadcastError()
    {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.daldavan.djtiktok.djremix.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.daldavan.djtiktok.djremix.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String fileName, String errorMessage)
    {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.daldavan.djtiktok.djremix.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.daldavan.djtiktok.djremix.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.daldavan.djtiktok.djremix.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public final void setItemExists(String fromUri, boolean exists)
    {
        if (cacheMap != null)
        {
            cacheMap.setExists(fromUri, exists);
        }
    }

    /**
     * Handles both a null set and a null URI by returning false.
     */
    final boolean isPendingDownload(String fromUri)
    {
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /**
     * A plain download, with no overwrite and no autoplay.
     */
    @Override
    public final boolean download(String fromUri)
    {
        return downloadAudio(fromUri, false, false, null);
    }

    /**
     * Returns true whenever the URI is cached, even when its path is empty or its file is already
     * gone. The outcome of the deletion itself arrives later as a DELETED or ERROR broadcast.
     * Returns false for a null or empty URI, a cleared map, no connectivity, or an entry that is
     * not cached.
     */
    @Override
    public final boolean deleteCache(String fromUri)
    {
        boolean bResult = false;
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0))
        {
            if (ConnectivityChecker.isAvailable())
            {
                if (cacheMap.isCached(fromUri))
                {
                    bResult = true;
                    String toPath = cacheMap.getPath(fromUri);
                    if ((toPath != null) && (toPath.length() > 0))
                    {
                        if (new File(toPath).exists())
                        {
                            // The file is deleted off the calling thread. The map is updated only
                            // once the deletion succeeds, even after the service is destroyed.
                            final AudioCacheMap map = cacheMap;
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                            {
                                @Override
                                public void onComplete(boolean result)
                                {
                                    if (result)
                                    {
                                        map.setExists(fromUri, false);
                                        map.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(fromUri, toPath);
                                    }
                                    else
                                    {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                    }
                                }
                            }).execute(toPath);
                        }
                        else
                        {
                            // The file is already gone, so the entry is only marked as not
                            // existing and READY, without a DELETED broadcast.
                            cacheMap.setExists(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        }
                    }
                }
            }
        }
        return bResult;
    }

    /**
     * The getters below fall back to an empty item, false, or an empty string once onDestroy has
     * cleared the map.
     */
    @Override
    public final CacheItem getCacheItem(String fromUri)
    {
        return ((cacheMap != null) ? cacheMap.getItem(fromUri) : CacheItem.empty());
    }

    @Override
    public final boolean hasItem(String fromUri)
    {
        return ((cacheMap != null) ? cacheMap.contains(fromUri) : false);
    }

    @Override
    public final boolean isCached(String fromUri)
    {
        return ((cacheMap != null) ? cacheMap.isCached(fromUri) : false);
    }

    @Override
    public final String getCachePath(String fromUri)
    {
        return ((cacheMap != null) ? cacheMap.getPath(fromUri) : "");
    }

    @Override
    public final String getItemFileName(String fromUri)
    {
        return ((cacheMap != null) ? cacheMap.getFileName(fromUri) : "");
    }

    final void broadcastLoaded(String fileName)
    {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.daldavan.djtiktok.djremix.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.daldavan.djtiktok.djremix.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent for both cancelled loads and cancelled saves, with the file name as the only detail.
     */
    final void broadcastCancelled(String fileName)
    {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("com.daldavan.djtiktok.djremix.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.daldavan.djtiktok.djremix.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Each bind gets a new binder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Assigned before anything below can broadcast. Every broadcast and receiver registration
        // in this class goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. This low-importance channel is
        // hidden on the lock screen and shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer normally leaves a map here. An EMPTY placeholder is replaced by a
        // fresh map.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
        {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Attached here because cacheStatusListener is still null when the field initializer
        // builds the first map.
        cacheMap.statusListener = cacheStatusListener;
        // Each receiver is registered once, with LocalBroadcastManager, so only broadcasts sent
        // inside this process reach it. Results from downloads, saves and loads are handled only
        // while these registrations last.
        if (downloaderReceiver == null)
        {
            final IntentFilter filterDownloaderBroadcasts =
                new IntentFilter("com.daldavan.djtiktok.djremix.FileDownloader.broadcast.DOWNLOADED");
            filterDownloaderBroadcasts.addAction("com.daldavan.djtiktok.djremix.FileDownloader.broadcast.DOWNLOADING");
            filterDownloaderBroadcasts.addAction("com.daldavan.djtiktok.djremix.FileDownloader.broadcast.PROGRESS");
            filterDownloaderBroadcasts.addAction("com.daldavan.djtiktok.djremix.FileDownloader.broadcast.CANCELLED");
            filterDownloaderBroadcasts.addAction("com.daldavan.djtiktok.djremix.FileDownloader.broadcast.ERROR");
            filterDownloaderBroadcasts.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filterDownloaderBroadcasts);
            }
        }
        if (saverReceiver == null)
        {
            final IntentFilter saverIntentFilter =
                new IntentFilter("com.daldavan.djtiktok.djremix.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.daldavan.djtiktok.djremix.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.daldavan.djtiktok.djremix.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // Starts with no save tracked, so only results for saves this instance starts are
                // matched.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            final IntentFilter loaderIntentFilter =
                new IntentFilter("com.daldavan.djtiktok.djremix.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.daldavan.djtiktok.djremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.daldavan.djtiktok.djremix.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.daldavan.djtiktok.djremix.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null)
        {
            final IntentFilter filterUpdaterBroadcasts =
                new IntentFilter("com.daldavan.djtiktok.djremix.AudioCacheUpdater.broadcast.SAVED");
            filterUpdaterBroadcasts.addAction("com.daldavan.djtiktok.djremix.AudioCacheUpdater.broadcast.CANCELLED");
            filterUpdaterBroadcasts.addAction("com.daldavan.djtiktok.djremix.AudioCacheUpdater.broadcast.ERROR");
            filterUpdaterBroadcasts.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filterUpdaterBroadcasts);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no late result can touch the map while it is being
     * released.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName before saveCurrentCache lets the final save start even while
            // a save of the same name is still running. The final save's result goes unheard,
            // because the receiver is already gone.
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // The map stays in the static registry under its name. A later instance calling
        // switchToCache with that name adopts it instead of loading it again.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * START_NOT_STICKY keeps the system from restarting the service with a null intent after it is
     * killed. START and SET_ITEM only start the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String intentAction = intent.getAction();
        if (intentAction.equals("com.daldavan.djtiktok.djremix.AudioCache.action.START"))
        {
        }
        else if (intentAction.equals("com.daldavan.djtiktok.djremix.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.FILENAME");
            // An empty or missing name falls back to currentFileName. If both are empty,
            // startSaver ignores the request.
            if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null)
                && (currentFileName.length() > 0))
            {
                fileName = currentFileName;
            }
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE saves even an unchanged
            // map.
            if ((!intent.getBooleanExtra("com.daldavan.djtiktok.djremix.extra.ONLY_IF_CHANGED", false))
                || (isChangedSinceSave()))
            {
                saveCache(fileName);
            }
        }
        else if (intentAction.equals("com.daldavan.djtiktok.djremix.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null)
                && (currentFileName.length() > 0))
            {
                fileName = currentFileName;
            }
            // Same fallback as SAVE_CACHE. loadCache ignores an empty name or a load of the same
            // file already running.
            loadCache(fileName);
        }
        else if (intentAction.equals("com.daldavan.djtiktok.djremix.AudioCache.action.SET_ITEM"))
        {
        }
        else if (intentAction.equals("com.daldavan.djtiktok.djremix.AudioCache.action.DOWNLOAD"))
        {
            // The result is dropped, so a refused request produces no broadcast.
            downloadAudio(intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.FROM_URI"),
                intent.getBooleanExtra("com.daldavan.djtiktok.djremix.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.daldavan.djtiktok.djremix.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.daldavan.djtiktok.djremix.extra.AUTOPLAY_INTENT"));
        }
        else if (intentAction.equals("com.daldavan.djtiktok.djremix.AudioCache.action.DELETE"))
        {
            deleteCache(intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads made for a cache file other
     * than the current one. Each result names the URI under KEY, and SAVED also carries the file
     * under PATH. These are the same extras the downloader receiver sets when it hands the
     * download over.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.daldavan.djtiktok.djremix.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    String toPath = intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.PATH");
                    if (intent.getBooleanExtra("com.daldavan.djtiktok.djremix.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent =
                            intent.getParcelableExtra("com.daldavan.djtiktok.djremix.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }
                    // Example: a download starts while file A is current, so its URI is pending
                    // and counted. The user then switches to file B, whose map lacks the URI. The
                    // downloader's DOWNLOADED skips the current map and hands the URI to the
                    // updater, leaving it pending, so this SAVED removes it and lowers the count.
                    if (isPendingDownload(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;

                            // Save the current cache map once no downloads remain.
                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // Not pending here: either the downloader receiver already released it or
                        // it was never counted, so only the broadcast is sent.
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.daldavan.djtiktok.djremix.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    // Cancelled and failed updates only release the pending URI and its count. No
                    // AudioCache broadcast is sent and the current map is left untouched.
                    if (isPendingDownload(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;

                            // Save the current cache map once no downloads remain.
                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.daldavan.djtiktok.djremix.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (isPendingDownload(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;

                            // Save the current cache map once no downloads remain.
                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. With MERGE_AND_DELETE, the loaded file is folded into the
     * current cache. Otherwise the result completes a load started by loadCache or switchToCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.daldavan.djtiktok.djremix.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0))
                {
                    if (intent.getBooleanExtra("com.daldavan.djtiktok.djremix.extra.MERGE_AND_DELETE", false))
                    {
                        boolean bLoaded = false;

                        // Merge the current cache into the loaded one, make it current and delete the loaded file.
                        // The merge runs only when the loaded file is not the current one.
                        // Merging a file into itself would delete the current cache file.
                        if (!fileName.equals(currentFileName))
                        {
                            // Example: with current file main and loaded file old, the map for old
                            // absorbs main's entries, is registered under main, and becomes
                            // current. The old file is then deleted, notfound_old is stored, and
                            // old leaves the registry.
                            AudioCacheMap map = getCacheMap(fileName);
                            if (map != null)
                            {
                                map.deleteListener = deleteListener;
                                map.statusListener = cacheStatusListener;
                                // The merge is skipped when the loaded map is already the current
                                // one.
                                if ((map != cacheMap) && (cacheMap != null))
                                {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                // Registering under currentFileName replaces the current file's
                                // entry, so later lookups by that name get the merged map. The
                                // change stamp below makes the next automatic save write it.
                                registerCacheMap(currentFileName, cacheMap);
                                File file = getFileStreamPath(fileName);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public void onComplete(boolean result)
                                        {
                                            // The result of deleting the merged file is ignored.
                                        }
                                    }).execute(filePath);
                                }
                                // Recorded even when the file did not exist.
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheRegistry != null)
                                {
                                    cacheRegistry.remove(fileName);
                                }
                                bLoaded = true;
                            }
                        }
                        // A merge result that names the current file, or whose map is not
                        // registered, changes nothing and sends no broadcast.
                        if (bLoaded)
                        {
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);
                        }
                    }
                    else
                    {
                        // A LOADED broadcast without merge is applied only if its file is still
                        // the current one. Results for a file switched away from only end its
                        // load.
                        if (fileName.equals(currentFileName))
                        {
                            // When loadingFileName still holds this name, any load that
                            // switchToCache tries to start for an unregistered map is skipped as a
                            // repeat, because the name is cleared only afterwards.
                            switchToCache(fileName, true);

                            if (fileName.equals(queuedFileName))
                            {
                                queuedFileName = "";
                            }
                            // Counts the loaded map as changed, so the next automatic save writes
                            // the merged result.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);

                            loadingFileName = "";
                        }
                        else if (fileName.equals(loadingFileName))
                        {
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.daldavan.djtiktok.djremix.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.FILENAME");
                // A cancel for a load that is no longer tracked is dropped.
                if ((fileName != null) && (fileName.equals(loadingFileName)))
                {
                    broadcastCancelled(fileName);

                    loadingFileName = "";
                }
            }
            else if ("com.daldavan.djtiktok.djremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.FILENAME");
                // A missing file during a merge is only recorded as not found. For a normal load
                // it is reported as a generic ERROR without the file name.
                if (intent.getBooleanExtra("com.daldavan.djtiktok.djremix.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else
                {
                    if ((fileName != null) && (fileName.equals(loadingFileName)))
                    {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }
            else if ("com.daldavan.djtiktok.djremix.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.FILENAME");
                // Errors during a merge load are ignored.
                if (!intent.getBooleanExtra("com.daldavan.djtiktok.djremix.extra.MERGE_AND_DELETE", false))
                {
                    if ((fileName != null) && (fileName.equals(loadingFileName)))
                    {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only results for the name in savingFileName count. Each of
     * the three outcomes ends that save and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.daldavan.djtiktok.djremix.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFileName)))
                {
                    // Example: a save starts at time 1000, and a status change at 1500 sets
                    // lastChangeTime. When SAVED arrives, lastSaveTime becomes 1000, still below
                    // 1500, so the map stays counted as changed and the next automatic save writes
                    // it again.
                    lastSaveTime = savingStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.daldavan.djtiktok.djremix.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.daldavan.djtiktok.djremix.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    // Cleared before the queued load starts, so a later save of the same name is
                    // no longer blocked.
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0))
                    {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.daldavan.djtiktok.djremix.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String fileName = intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFileName)))
                {
                    // Re-announced with the same CANCELLED action used for loads.
                    broadcastCancelled(fileName);

                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0))
                    {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.daldavan.djtiktok.djremix.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String fileName = intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFileName)))
                {
                    // Reported as a generic ERROR without the file name.
                    broadcastError();

                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0))
                    {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. Each result carries the cache file the download was made
     * for. A result is applied to the current map when that name matches currentFileName or the
     * map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.AUDIO_CACHE_FILENAME");
            // False when the broadcast carries no cache file name, so such results are applied
            // only to URIs the current map already holds.
            boolean bCacheFilenameMatches = ((fileName != null) && (fileName.equals(currentFileName)));

            if ("com.daldavan.djtiktok.djremix.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                // Track the download as pending
                String fromUri = intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.FROM_URI");
                // DOWNLOADING also adds the URI to the pending set, and counts it as active, so
                // downloads queued elsewhere are tracked here.
                if ((fromUri != null) && (fromUri.length() > 0) &&
                    ((bCacheFilenameMatches) || (cacheMap.contains(fromUri))))
                {
                    String toPath = intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // downloadAudio already counted the URIs it started, so only downloads not yet
                    // pending are counted here.
                    if (!isPendingDownload(fromUri))
                    {
                        activeDownloadCount++;
                    }
                    addPendingDownload(fromUri);
                    final Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction("com.daldavan.djtiktok.djremix.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.daldavan.djtiktok.djremix.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.daldavan.djtiktok.djremix.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            if ("com.daldavan.djtiktok.djremix.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    // A download for another file whose URI the current map also holds updates the
                    // current map here, and is still handed to the updater below.
                    if ((bCacheFilenameMatches) || (cacheMap.contains(fromUri)))
                    {
                        String toPath = intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.TO_PATH");
                        // The entry is marked as existing and DOWNLOADED. The status change stamps
                        // the change time through cacheStatusListener.
                        cacheMap.setExists(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.daldavan.djtiktok.djremix.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.daldavan.djtiktok.djremix.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch(PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        // Computed before the URI is removed below, since afterwards
                        // isPendingDownload would be false. A matching file name counts as tracked
                        // even when the URI is not pending, and the clamp at zero absorbs that
                        // case.
                        boolean bFromList = ((bCacheFilenameMatches) || (isPendingDownload(fromUri)));
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is broadcast whether or not the download was counted.
                        broadcastDownloaded(fromUri, toPath);

                        if (bFromList)
                        {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0)
                            {
                                activeDownloadCount = 0;

                                // Save the current cache map once no downloads remain.
                                saveCurrentCache();

                                stopForeground(true);
                            }
                        }
                    }

                    // A download for another cache file is handed to the updater, which records it in that file.
                    if (!bCacheFilenameMatches)
                    {
                        // Handed over only when the file name, URI and path are all non-empty.
                        // Otherwise the result is dropped for the other file.
                        String toPath = intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.TO_PATH");
                        if ((fileName != null && !fileName.isEmpty()) &&
                            (fromUri != null && !fromUri.isEmpty()) &&
                            (toPath != null && !toPath.isEmpty()) )
                        {
                            Intent updaterIntent = new Intent(
                                "com.daldavan.djtiktok.djremix.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                            if ( intent != null )
                            {
                                // All of the downloader's extras are copied first, autoplay ones
                                // included. The three puts below then set the names the updater
                                // receiver reads back.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.daldavan.djtiktok.djremix.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.daldavan.djtiktok.djremix.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.daldavan.djtiktok.djremix.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                updaterIntent);
                        }
                    }
                }
            }
            else if ("com.daldavan.djtiktok.djremix.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                    ((bCacheFilenameMatches) || (cacheMap.contains(fromUri))))
                {
                    long progressBytes = intent.getLongExtra("com.daldavan.djtiktok.djremix.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.daldavan.djtiktok.djremix.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.TO_PATH");
                    // Keeps only the last path segment, trying '/' before '\'. For example,
                    // "/data/cache/a.mp3" shows as "a.mp3", and a path with neither separator is
                    // shown whole.
                    String downloadFileName = "";
                    if (toPath != null)
                    {
                        downloadFileName = toPath;
                        int slashPos = downloadFileName.lastIndexOf('/');
                        if (slashPos < 0)
                        {
                            slashPos = downloadFileName.lastIndexOf('\\');
                        }
                        if (slashPos >= 0)
                        {
                            downloadFileName = downloadFileName.substring(slashPos + 1);
                        }
                    }
                    final Notification notification = getNotificationBuilder()
                        .setContentText(downloadFileName)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                    // Notifying with the foreground notification's id updates that same
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.daldavan.djtiktok.djremix.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                    ((bCacheFilenameMatches) || (cacheMap.contains(fromUri))))
                {
                    // Cancelled and failed downloads get their status set in the map. They then
                    // release the pending URI and the count the same way DOWNLOADED does.
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                    if ((bCacheFilenameMatches) || (isPendingDownload(fromUri)))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;

                            // Save the current cache map once no downloads remain.
                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.daldavan.djtiktok.djremix.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) &&
                    ((bCacheFilenameMatches) || (cacheMap.contains(fromUri))))
                {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                    // A non-empty message is passed on with the URI as FILE. Otherwise a generic
                    // ERROR is sent.
                    String error = intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.ERROR_MESSAGE");
                    if ((error != null) && (error.length() > 0))
                    {
                        final Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction("com.daldavan.djtiktok.djremix.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.daldavan.djtiktok.djremix.extra.ERROR_MESSAGE", error);
                        broadcastIntent.putExtra("com.daldavan.djtiktok.djremix.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        broadcastError();
                    }

                    if ((bCacheFilenameMatches) || (isPendingDownload(fromUri)))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;

                            // Save the current cache map once no downloads remain.
                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
