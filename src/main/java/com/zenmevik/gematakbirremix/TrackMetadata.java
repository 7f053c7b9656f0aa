/*
 * Holds a track's title, artist, album and year tags in an immutable object, each as its raw
 * string or null.
 */
package com.zenmevik.gematakbirremix;

/**
 * The tags read from a track file. A field is null when the file has no such tag.
 */
final class TrackMetadata {

    final String title;
    final String artist;
    final String album;
    final String year;

    TrackMetadata(String title, String artist, String album, String year) {

        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
