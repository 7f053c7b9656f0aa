/*
 * Plugs an asset file descriptor into MetadataTask's retriever. The base class runs the read and
 * reports through the three callbacks, while this subclass only points the retriever at the
 * asset's bytes.
 */
package com.zenmevik.gematakbirremix;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset track; execute() takes the descriptor from
 * getAssets().openFd(path), which this task closes when done. See MetadataTask for the callbacks.
 */
final class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {

    AssetInfoTask(InfoCallback onResult, Runnable onNoMetadata, Runnable onFailure) {

        super(onResult, onNoMetadata, onFailure);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws IOException {

        try {

            // An asset lies inside the package file, so the offset and length pick out its bytes
            // rather than the whole descriptor.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {

            // The retriever has read what it needs once setDataSource returns.
            fd.close();
        }
    }
}
