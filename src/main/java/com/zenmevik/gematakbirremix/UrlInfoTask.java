/*
 * Points the metadata retriever at a remote URL, so the shared MetadataTask logic can read that
 * track's tags.
 */
package com.zenmevik.gematakbirremix;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track streamed from a URL; execute() takes the URL. See MetadataTask for
 * the callbacks.
 */
final class UrlInfoTask extends MetadataTask<String> {

    UrlInfoTask(InfoCallback onResult, Runnable onNoMetadata, Runnable onFailure) {

        super(onResult, onNoMetadata, onFailure);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {

        // The header map is empty, so the request carries no extra headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
