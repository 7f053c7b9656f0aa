/*
 * Wraps MediaMetadataRetriever in a background task whose outcome picks one of three callbacks.
 * doInBackground reads four tags from the source that the subclass's setDataSource attaches, and
 * records in failed that the source could not be opened. onPostExecute then checks failed first,
 * then a null result, and otherwise calls onResult.
 */
package com.zenmevik.gematakbirremix;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a track's title, artist, album and year with MediaMetadataRetriever off the main thread.
 * Exactly one of the three callbacks runs afterwards on the main thread: onResult with the tags,
 * onNoMetadata when the file was read but carries none of them, or onFailure when it could not be
 * read at all. Subclasses only say where the data comes from.
 */
abstract class MetadataTask<Params> extends TrackInfoLoader<Params, TrackMetadata> {

    private final InfoCallback onResult;
    private final Runnable onNoMetadata;
    private final Runnable onFailure;
    /**
     * Written on the background thread and read in onPostExecute; it tells an unreadable source
     * from a readable one without tags, since both return null.
     */
    private boolean failed;

    MetadataTask(InfoCallback onResult, Runnable onNoMetadata, Runnable onFailure) {

        this.onResult = onResult;
        this.onNoMetadata = onNoMetadata;
        this.onFailure = onFailure;
    }

    /**
     * Points the retriever at the track given to execute().
     */
    abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws IOException;

    /**
     * Returns the tags, or null with failed set when the source could not be read, or null when
     * it has no tags.
     */
    @Override
    protected TrackMetadata doInBackground(Params... sources) {

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {

            // Only the first source given to execute is read.
            setDataSource(retriever, sources[0]);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A file with any one of the four tags counts as having metadata; the missing tags
            // stay null in TrackMetadata.
            if ((title == null) && (artist == null) && (album == null) && (year == null)) {

                return null;
            }
            return new TrackMetadata(title, artist, album, year);
        } catch (IOException | RuntimeException e) {

            // setDataSource throws IllegalArgumentException/RuntimeException for a source it
            // cannot open.
            failed = true;
            return null;
        } finally {

            try {

                // Released in every outcome, success, no tags or failure.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {

        if (failed) {

            // failed is checked first because a failure also returns null and would otherwise look
            // like a file without tags.
            onFailure.run();
        } else if (metadata == null) {

            onNoMetadata.run();
        } else {

            onResult.onResult(metadata);
        }
    }
}
