/*
 * Runs downloads one at a time on the IntentService worker thread, while cancels arrive on the
 * main thread; the two meet only in cancelTimes, a concurrent map of URI to cancel time.
 * onHandleIntent checks that map before starting and before every read, and streams into a .part
 * file. It reports each stage with a local broadcast that copies the request's extras, so
 * receivers can tell which request it concerns.
 */
package com.zenmevik.gematakbirremix;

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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per request intent (no action) from FROM_URI to TO_PATH over HTTP(S). The
 * data goes to TO_PATH + ".part", which is renamed to TO_PATH on success and deleted otherwise.
 * Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR, each with all extras of the
 * request. The CANCEL action (extra FROM_URI) is handled in onStartCommand: it stops the running
 * download of that URI and drops its queued requests.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.zenmevik.gematakbirremix.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.zenmevik.gematakbirremix.FileDownloader.broadcast.";
    private static final String EXTRA = "com.zenmevik.gematakbirremix.extra.";
    /**
     * PROGRESS is sent once at least 65,536 bytes have arrived since the last report.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * The time of the latest cancel per URI. A request whose TIMESTAMP is not later than the
     * cancel time of its URI is cancelled, so requests made after a cancel still run.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * The name is given to IntentService for its worker thread.
     */
    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives, so a cancel reaches a running download.
        // The cancel intent itself is queued too and does nothing in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null)
            {
                // A cancel without TIMESTAMP uses the current time and so cancels every request
                // stamped up to now; a later cancel of the same URI replaces the earlier time.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // Every intent, cancels included, goes on to IntentService, which queues it and stops the
        // service when the queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp)
    {
        Long cancelTime = cancelTimes.get(fromUri);
        // Example: a cancel stored at 1000 cancels requests stamped 900 or 1000, while one stamped
        // 1001 runs. A request without TIMESTAMP reads 0, so any cancel of its URI made before it
        // ran cancels it.
        return cancelTime != null && timestamp <= cancelTime;
    }

    /** Sends broadcast action name with the request's extras and extra values. */
    private void broadcast(Intent request, String name, Intent extra)
    {
        Intent broadcast = new Intent(BROADCAST + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras are copied first and the extra values after, so an extra with the same
        // name overrides the request's.
        broadcast.putExtras(request);
        if (extra != null)
        {
            broadcast.putExtras(extra);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void broadcastProgress(Intent request, long bytes, long total)
    {
        Intent extra = new Intent();
        extra.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
        extra.putExtra(EXTRA + "TOTAL_BYTES", total);
        broadcast(request, "PROGRESS", extra);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Only requests without an action are downloads.
        if (intent == null || intent.getAction() != null)
        {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(fromUri, timestamp))
        {
            // A request cancelled while still queued sends CANCELLED without DOWNLOADING and never
            // opens a connection.
            broadcast(intent, "CANCELLED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);

        File part = new File(toPath + ".part");
        // Stays CANCELLED when the copy loop stops on a cancel; success and failure overwrite it.
        String result = "CANCELLED";
        String errorMessage = null;
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; a status of 400 or more becomes an IOException,
            // so it ends in ERROR with the status and message text.
            int status = connection.getResponseCode();
            if (status >= 400)
            {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null)
            {
                // Parameters after ";" and letter case are dropped before the check: "Text/HTML;
                // charset=UTF-8" becomes "text/html", so the list has to hold lower-case base
                // types.
                String baseType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(baseType))
                {
                    throw new IOException("Unacceptable content type " + baseType);
                }
            }
            // An unknown length is sent as 0
            long total = Math.max(connection.getContentLength(), 0);
            long bytes = 0;
            long reported = 0;
            boolean cancelled = false;
            // Both streams close before the rename, so the .part file is complete and no longer
            // open when it is renamed.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
            {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel state is checked before every read
                while (!(cancelled = isCancelled(fromUri, timestamp)) && (count = in.read(buffer)) != -1)
                {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // Counted from the last report, not in fixed blocks: with full 8192-byte reads
                    // that is every eighth read, at 65,536, 131,072 and so on. Bytes after the
                    // last step get no PROGRESS; only DOWNLOADED follows.
                    if (bytes - reported >= PROGRESS_STEP)
                    {
                        reported = bytes;
                        broadcastProgress(intent, bytes, total);
                    }
                }
            }
            if (!cancelled)
            {
                // The final name appears only after the whole file is written, so TO_PATH never
                // holds a partial download.
                if (!part.renameTo(new File(toPath)))
                {
                    throw new IOException("Unable to rename " + part + " to " + toPath);
                }
                result = "DOWNLOADED";
            }
        }
        catch (IOException | RuntimeException ex)
        {
            // Network, HTTP status, content type, file and rename failures all end here with their
            // message.
            result = "ERROR";
            errorMessage = ex.getMessage() != null ? ex.getMessage() : ex.toString();
        }
        finally
        {
            if (connection != null)
            {
                // Disconnects in every outcome: success, cancel and error.
                connection.disconnect();
            }
        }
        if (!"DOWNLOADED".equals(result))
        {
            // Cancelled and failed downloads remove only the .part file; any file already at
            // TO_PATH is left as it was.
            part.delete();
        }
        Intent extra = null;
        if (errorMessage != null)
        {
            extra = new Intent();
            extra.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        // One final broadcast for each started download, DOWNLOADED, CANCELLED or ERROR, with
        // ERROR_MESSAGE only for errors.
        broadcast(intent, result, extra);
    }
}
