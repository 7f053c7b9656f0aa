/*
 * Holds an immutable snapshot of a stream's server statistics, with one shared all-zero instance
 * that marks "no details".
 */
package com.zenmevik.gematakbirremix;

/**
 * A live stream's status as its SHOUTCAST server reports it. online is 1 while the server has a
 * source feeding the stream, 0 otherwise; bitrate is in kbit/s.
 */
final class TrackDetails {

    /**
     * All counters are 0 and the title is empty. Because empty() returns this one object, a
     * separately built all-zero TrackDetails fails a reference check against it.
     */
    private static final TrackDetails EMPTY = new TrackDetails(0, 0, 0, 0, 0, 0, "");

    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;
    private final String nowPlaying;

    TrackDetails(int online, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String nowPlaying) {

        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        // Null is stored as "", so getNowPlaying never returns null.
        this.nowPlaying = (nowPlaying != null) ? nowPlaying : "";
    }

    /**
     * The shared "no details" instance; callers compare against it by reference.
     */
    static TrackDetails empty() {

        return EMPTY;
    }

    /**
     * The current song title, "" when the server names none.
     */
    String getNowPlaying() {

        return nowPlaying;
    }
}
