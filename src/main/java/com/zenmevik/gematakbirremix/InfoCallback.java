/*
 * Declares the callback through which a MetadataTask hands over the tags it read.
 */
package com.zenmevik.gematakbirremix;

/**
 * Receives the tags a MetadataTask read, on the main thread.
 */
interface InfoCallback {

    void onResult(TrackMetadata metadata);
}
