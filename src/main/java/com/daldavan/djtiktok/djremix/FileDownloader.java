/*
 * Runs queued download requests one at a time on the IntentService worker thread, while
 * onStartCommand also sees cancel requests early on the main thread. The two threads share
 * cancelledUris: onStartCommand adds a URI as soon as its cancel arrives, the worker checks it
 * before starting and between chunks, and drops it when the queued cancel intent itself comes up.
 * Every outcome is a local broadcast built by answer, so receivers can match it to their request
 * by its extras.
 */
package com.daldavan.djtiktok.djremix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, replacing what is there. Each
 * step is broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR, CANCELLED) with the extras of the
 * request it answers.
 */
public class FileDownloader extends IntentService
{
    /**
     * URIs whose cancel request arrived. A cancel covers the download that runs and those queued
     * before it, and is dropped once the worker reaches the cancel request itself.
     */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private LocalBroadcastManager localBroadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel requests are handled here, on the calling thread, because the worker would only
        // reach them after the downloads they are meant to stop.
        if ((intent != null) && ("com.daldavan.djtiktok.djremix.FileDownloader.action.CANCEL".equals(intent.getAction())))
        {
            String fromUri = intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.FROM_URI");
            if (fromUri != null)
            {
                // The URI is added before super queues the intent, so a download already running
                // stops at its next chunk.
                cancelledUris.add(fromUri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fromUri = intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.daldavan.djtiktok.djremix.extra.TO_PATH");
        // A request without FROM_URI does nothing; a cancel request reaching the worker ends the
        // cancel, so requests for the same URI queued after it download normally.
        if ((fromUri == null) || ("com.daldavan.djtiktok.djremix.FileDownloader.action.CANCEL".equals(intent.getAction())))
        {
            if (fromUri != null)
            {
                cancelledUris.remove(fromUri);
            }
        }
        else if (cancelledUris.contains(fromUri))
        {
            // This request was queued before the cancel, so it is answered without connecting, and
            // the file at TO_PATH is not touched.
            localBroadcastManager.sendBroadcast(answer(intent, "CANCELLED"));
        }
        else if (toPath != null)
        {
            // Reached only with TO_PATH set; a request lacking it gets no broadcast at all.
            localBroadcastManager.sendBroadcast(answer(intent, "DOWNLOADING"));
            download(intent, fromUri, new File(toPath));
        }
    }

    private void download(Intent request, String fromUri, File file)
    {
        HttpURLConnection connection = null;
        // This becomes true just before the output file is opened, and only failures from then on
        // delete the file, so an HTTP or connect error leaves an existing file at the path in
        // place.
        boolean writing = false;
        try
        {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            String acceptHeader = request.getStringExtra("com.daldavan.djtiktok.djremix.extra.ACCEPT_HEADER");
            if (acceptHeader != null)
            {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            // Integer division keeps the class of the status: 200 or 206 gives 2 and passes, while
            // 304 gives 3 and 404 gives 4, and both are reported as errors.
            if ((responseCode / 100) != 2)
            {
                sendError(request, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes =
                request.getStringArrayListExtra("com.daldavan.djtiktok.djremix.extra.UNACCEPTABLE_MIME_TYPES");
            // The type is cut at the first semicolon, trimmed and lower-cased: "Audio/MPEG;
            // charset=x" becomes "audio/mpeg", so list entries match only when written in lower
            // case.
            if ((contentType != null) && (unacceptableMimeTypes != null) &&
                (unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))))
            {
                sendError(request, "Unacceptable content type " + contentType);
                return;
            }
            // getContentLength returns -1 when the length is unknown, and that -1 is sent as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            writing = true;
            OutputStream out = new FileOutputStream(file);
            try
            {
                byte[] buffer = new byte[16384];
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer))
                {
                    // The check comes after each read and before writing, so the chunk just read
                    // is discarded and a cancel takes effect within one read.
                    cancelled = cancelledUris.contains(fromUri);
                    if (cancelled)
                    {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // There is one PROGRESS broadcast per chunk: a 40000-byte body read in full
                    // 16384-byte chunks reports 16384, 32768 and 40000, and shorter reads give
                    // more, smaller steps.
                    Intent progressIntent = answer(request, "PROGRESS");
                    progressIntent.putExtra("com.daldavan.djtiktok.djremix.extra.PROGRESS_BYTES", progressBytes);
                    progressIntent.putExtra("com.daldavan.djtiktok.djremix.extra.TOTAL_BYTES", totalBytes);
                    localBroadcastManager.sendBroadcast(progressIntent);
                }
            }
            finally
            {
                out.close();
                in.close();
            }
            if (cancelled)
            {
                // The partial file is removed.
                file.delete();
                localBroadcastManager.sendBroadcast(answer(request, "CANCELLED"));
            }
            else
            {
                localBroadcastManager.sendBroadcast(answer(request, "DOWNLOADED"));
            }
        }
        catch (IOException e)
        {
            if (writing)
            {
                file.delete();
            }
            // The message is the exception's toString, its class name followed by its message.
            sendError(request, e.toString());
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private void sendError(Intent request, String errorMessage)
    {
        Intent errorIntent = answer(request, "ERROR");
        errorIntent.putExtra("com.daldavan.djtiktok.djremix.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    // A broadcast of that step, carrying every extra of the request it answers.
    private static Intent answer(Intent request, String step)
    {
        // putExtras copies every extra of the request, FROM_URI and TO_PATH included, so receivers
        // can match the answer, and the action ends with the step name.
        Intent broadcastIntent = new Intent("com.daldavan.djtiktok.djremix.FileDownloader.broadcast." + step);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(request);
        return broadcastIntent;
    }
}
