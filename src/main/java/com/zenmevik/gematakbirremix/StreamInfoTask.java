/*
 * doInBackground runs on a worker thread and builds the status page URL from the stream's host and
 * port. It stores the stream uri and any error code in fields that onPostExecute later reads on
 * the main thread. readPage limits how much is read, and parse turns the page body into numbers
 * and a title. errorCode stays 0 on success, and every code is negative, which is how
 * onPostExecute tells success from failure. The fields are never reset, so a second run on the
 * same instance would see the first run's error code.
 */
package com.zenmevik.gematakbirremix;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Fetches a live stream's SHOUTCAST v1 status page, http://host:port/7.html, and turns it into
 * TrackDetails; execute() takes the stream uri. When done, on the main thread, a failure is first
 * reported to onError with the stream uri and one of the ERROR_ codes, and then onLoaded always
 * runs, with TrackDetails.empty() after a failure, so the info dialog still opens.
 */
final class StreamInfoTask extends TrackInfoLoader<String, TrackDetails> {

    /**
     * The server answered with an HTTP error status: it has no status page.
     */
    static final int ERROR_HTTP_STATUS = -1;
    /**
     * The server could not be reached or the connection broke; a later try may work.
     */
    static final int ERROR_CONNECTION = -2;
    /**
     * The server sent a page that is not a SHOUTCAST status page, such as an HTML error page.
     */
    static final int ERROR_NOT_STATUS_PAGE = -3;

    /**
     * Applied separately to connecting and to reading, so an unreachable host fails after about
     * five seconds.
     */
    private static final int TIMEOUT_MILLIS = 5000;
    /**
     * A status page is a few hundred bytes. Reading stops past this, so a server that answers
     * with its audio stream instead of the page is not read forever.
     */
    private static final int MAX_PAGE_BYTES = 8192;

    /**
     * Told the result of the load on the main thread.
     */
    interface LoadCallback {

        void onLoaded(TrackDetails details);

        void onError(String streamUri, int errorCode);
    }

    private final LoadCallback callback;
    private String streamUri;
    /**
     * Written in doInBackground and read in onPostExecute. It is 0 unless one of the negative
     * ERROR_ codes was set.
     */
    private int errorCode;

    StreamInfoTask(LoadCallback callback) {

        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... uris) {

        streamUri = uris[0];
        Uri stream = Uri.parse(streamUri);
        // getPort returns -1 when the uri names no port, so a uri without a port queries port 80,
        // while one at port 8000 queries 8000.
        int port = (stream.getPort() != -1) ? stream.getPort() : 80;
        HttpURLConnection connection = null;
        try {

            // Only the host and port of the stream are kept. Its path is dropped, and the page is
            // always fetched over plain http.
            URL url = new URL("http", stream.getHost(), port, "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTCAST serves the page only to browser-like agents; others get the audio.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode also throws IOException when the host cannot be reached, and that
            // case is reported as ERROR_CONNECTION.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {

                errorCode = ERROR_HTTP_STATUS;
                return null;
            }
            // Any 200 body reaches parse, and pages that are not status pages come back as null
            // there.
            TrackDetails details = parse(readPage(connection.getInputStream()));
            if (details == null) {

                errorCode = ERROR_NOT_STATUS_PAGE;
            }
            return details;
        } catch (IOException e) {

            errorCode = ERROR_CONNECTION;
            return null;
        } finally {

            if (connection != null) {

                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {

        if (errorCode != 0) {

            callback.onError(streamUri, errorCode);
        }
        callback.onLoaded((details != null) ? details : TrackDetails.empty());
    }

    /**
     * Reads the page as UTF-8, at most MAX_PAGE_BYTES of it.
     */
    private static String readPage(InputStream in) throws IOException {

        try {

            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // The size check runs before each read, so the page can exceed MAX_PAGE_BYTES by up to
            // one buffer: 8191 bytes plus a full 1024-byte read gives 9215.
            while ((page.size() < MAX_PAGE_BYTES) && ((count = in.read(buffer)) != -1)) {

                page.write(buffer, 0, count);
            }
            // A multibyte character cut at the limit decodes as a replacement character, which at
            // worst affects the tail of the title.
            return new String(page.toByteArray(), StandardCharsets.UTF_8);
        } finally {

            in.close();
        }
    }

    /**
     * Parses a status page whose body is
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
     * The song title is everything after the sixth comma, so it may contain commas. Returns null
     * for a page that does not fit.
     */
    static TrackDetails parse(String html) {

        // The lowercase copy is used only to find the tags without regard to case. The substring
        // below is taken from the original so the title keeps its case.
        String lower = html.toLowerCase(Locale.US);
        int start = lower.indexOf("<body>");
        int end = lower.lastIndexOf("</body>");
        // end < start also rejects a closing tag that comes before the opening one. A missing
        // closing tag gives -1, which fails this check.
        if ((start < 0) || (end < start)) {

            return null;
        }
        // A limit of 7 keeps any further commas in the last value; for example, the body
        // "5,1,9,100,7,128,Artist - Song, Live" gives the title "Artist - Song, Live".
        String[] values = html.substring(start + "<body>".length(), end).split(",", 7);
        // Fewer than six commas means the body cannot be a status page.
        if (values.length < 7) {

            return null;
        }
        try {

            int currentListeners = Integer.parseInt(values[0].trim());
            // The page order differs from the constructor's, which takes the stream status first
            // and then the current, unique, peak and max listener counts.
            int online = Integer.parseInt(values[1].trim());
            int peakListeners = Integer.parseInt(values[2].trim());
            int maxListeners = Integer.parseInt(values[3].trim());
            int uniqueListeners = Integer.parseInt(values[4].trim());
            int bitrate = Integer.parseInt(values[5].trim());
            return new TrackDetails(online, currentListeners, uniqueListeners, peakListeners,
                    maxListeners, bitrate, values[6].trim());
        } catch (NumberFormatException e) {

            // A single non-integer field among the first six rejects the whole page, which ends up
            // as ERROR_NOT_STATUS_PAGE.
            return null;
        }
    }
}
