package com.daldavan.djtiktok.djremix;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache items keyed by URI, least recently used first. Past its capacity the least recently
 * used item is dropped and its file deleted. The service's main thread and the workers' threads
 * use a map at once, so its methods are synchronized.
 *
 * Its file form (written by AudioCacheSaver and AudioCacheUpdater, read by AudioCacheLoader) is
 * JSON: {"items": [{"uri", "path", "size", "status", "exists"}, ...]}, least recently used first.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleteResult(String uri, String filePath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile AudioCacheManager.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    // The item of the URI, made when the URI is new.
    private CacheItem item(String uri)
    {
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            item.uri = uri;
            items.put(uri, item);
            dropPastCapacity();
        }
        return item;
    }

    private void dropPastCapacity()
    {
        Iterator<CacheItem> eldest = items.values().iterator();
        while ((items.size() > capacity) && (eldest.hasNext()))
        {
            CacheItem item = eldest.next();
            eldest.remove();
            File file = new File(item.path);
            if ((item.path.length() > 0) && (file.exists()))
            {
                boolean deleted = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null)
                {
                    listener.onDeleteResult(item.uri, item.path, deleted);
                }
            }
        }
    }

    private void changeStatus(CacheItem item, CacheItem.CacheStatus status)
    {
        if (item.status != status)
        {
            item.status = status;
            AudioCacheManager.StatusListener listener = statusListener;
            if (listener != null)
            {
                listener.onStatusChanged(item.uri, status);
            }
        }
    }

    public synchronized void setSize(String uri, int size)
    {
        item(uri).size = size;
    }

    public synchronized void setSizeAndStatus(String uri, int size, CacheItem.CacheStatus status)
    {
        CacheItem item = item(uri);
        item.size = size;
        changeStatus(item, status);
    }

    public synchronized void setStatus(String uri, CacheItem.CacheStatus status)
    {
        changeStatus(item(uri), status);
    }

    public synchronized void setExists(String uri, boolean exists)
    {
        item(uri).exists = exists;
    }

    public synchronized void setPath(String uri, String path)
    {
        item(uri).path = path;
    }

    public synchronized String getPath(String uri)
    {
        CacheItem item = items.get(uri);
        return ((item != null) ? item.path : "");
    }

    public synchronized String getFileName(String uri)
    {
        return new File(getPath(uri)).getName();
    }

    /**
     * A path in the download folder named after the URI's last path segment, that no other item
     * of this map uses: "song.mp3", else "song_1.mp3", "song_2.mp3"...
     */
    public synchronized String createPath(String uri)
    {
        String name = Uri.parse(uri).getLastPathSegment();
        if ((name == null) || (name.length() == 0))
        {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String stem = ((dot > 0) ? name.substring(0, dot) : name);
        String extension = ((dot > 0) ? name.substring(dot) : "");
        String path = new File(getDirectory(), name).getPath();
        for (int count = 1; isPathUsed(uri, path); count++)
        {
            path = new File(getDirectory(), stem + "_" + count + extension).getPath();
        }
        return path;
    }

    private boolean isPathUsed(String uri, String path)
    {
        for (CacheItem item : items.values())
        {
            if ((path.equals(item.path)) && (!uri.equals(item.uri)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The folder audio is downloaded to: the device's shared music folder.
     */
    public String getDirectory()
    {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
    }

    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        return ((item != null) ? item : CacheItem.empty());
    }

    public synchronized boolean contains(String uri)
    {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri)
    {
        CacheItem item = items.get(uri);
        return ((item != null) && (item.exists));
    }

    /**
     * Puts the other map's items into this one. On the same URI the other's item wins.
     */
    public void merge(AudioCacheMap other)
    {
        List<CacheItem> otherItems;
        synchronized (other)
        {
            otherItems = new ArrayList<CacheItem>(other.items.values());
        }
        synchronized (this)
        {
            for (CacheItem item : otherItems)
            {
                items.put(item.uri, item);
            }
            dropPastCapacity();
        }
    }

    /**
     * Writes this map to the app's private file of that name.
     */
    public synchronized void writeTo(Context context, String fileName) throws IOException
    {
        try
        {
            JSONArray array = new JSONArray();
            for (CacheItem item : items.values())
            {
                array.put(new JSONObject()
                    .put("uri", item.uri)
                    .put("path", item.path)
                    .put("size", item.size)
                    .put("status", item.status.name())
                    .put("exists", item.exists));
            }
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try
            {
                out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
            }
            finally
            {
                out.close();
            }
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
    }

    /**
     * Puts the items of the app's private file of that name into this map. A missing file throws
     * FileNotFoundException.
     */
    public synchronized void readFrom(Context context, String fileName) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(fileName);
        try
        {
            byte[] buffer = new byte[8192];
            for (int count = in.read(buffer); count >= 0; count = in.read(buffer))
            {
                bytes.write(buffer, 0, count);
            }
        }
        finally
        {
            in.close();
        }
        try
        {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            for (int index = 0; index < array.length(); index++)
            {
                JSONObject object = array.getJSONObject(index);
                CacheItem item = item(object.getString("uri"));
                item.path = object.getString("path");
                item.size = object.getInt("size");
                item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
                item.exists = object.getBoolean("exists");
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException(e);
        }
    }
}
