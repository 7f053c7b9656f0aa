/*
 * Parcelable description of a playlist track. The type is fixed at construction and decides both
 * isAsset/isStream and the StreamInfo live flag. Artist, album and year start empty and are set
 * afterwards. Identity comes in three forms: equals compares uri, title, description and type;
 * hashCode uses uri and type; isSameTrack compares only the normalized uri, ignoring case.
 */
package com.zenmevik.gematakbirremix;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The kind comes from the track types array: a bundled asset ("asset"),
 * a stream URL ("url") or a live stream ("live").
 */
public class AudioItem implements Parcelable {

    static final String TYPE_ASSET = "asset";
    static final String TYPE_URL = "url";
    static final String TYPE_LIVE = "live";

    /**
     * The shared instance returned by empty(). Its public fields can be assigned, and any change
     * reaches every holder.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TYPE_ASSET);

    public String title;
    public String artist = "";
    public String album = "";
    public String year = "";
    public String uri;
    public String description;
    /**
     * The kind of track: TYPE_ASSET, TYPE_URL or TYPE_LIVE.
     */
    public final String type;
    /**
     * Derived from type in the constructor, so it always agrees with the final type field.
     */
    public final StreamInfo streamInfo;

    /**
     * Tells a live stream, whose length is unknown and which cannot be stored, from other tracks.
     */
    public static final class StreamInfo {

        private final boolean live;

        StreamInfo(boolean live) {

            this.live = live;
        }

        public boolean isLive() {

            return live;
        }
    }

    public AudioItem(String uri, String title, String description, String type) {

        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type falls back to asset, so type is never null, which equals and hashCode rely
        // on.
        this.type = (type != null) ? type : TYPE_ASSET;
        // Only "live" sets the flag; a "url" track counts as a stream but not as live.
        this.streamInfo = new StreamInfo(TYPE_LIVE.equals(this.type));
    }

    public static AudioItem empty() {

        return EMPTY;
    }

    /**
     * A bundled track's file name means nothing outside the app; a stream's address does.
     */
    public boolean isUriShown() {

        return isStream();
    }

    public boolean isStream() {

        // Any type other than "asset" counts as a stream, including an unknown string.
        return !isAsset();
    }

    public boolean isAsset() {

        return TYPE_ASSET.equals(type);
    }

    /**
     * Trims the uri and drops one trailing slash, so that two spellings of one address compare
     * equal. A null uri gives "".
     */
    public static String normalizeUri(String uri) {

        // Example: " radio/stream/ " gives "radio/stream". Only one slash is removed, so "a//"
        // gives "a/".
        String result = (uri != null) ? uri.trim() : "";
        if (result.endsWith("/")) {

            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Both null, or both with the same normalized uri (ignoring case).
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {

        if ((a == null) || (b == null)) {

            // True only when both are null.
            return a == b;
        }
        // Example: the uris "Stream/" and "stream" count as the same track.
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {

            return true;
        }
        if (!(o instanceof AudioItem)) {

            return false;
        }
        AudioItem other = (AudioItem) o;
        // Artist, album and year are not compared.
        return ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(title, other.title) &&
                ObjectUtils.areEqual(description, other.description) && type.equals(other.type);
    }

    @Override
    public int hashCode() {

        // This uses only uri and type, both of which equals also compares, so equal items hash
        // alike.
        return ((uri != null) ? uri.hashCode() : 0) * 31 + type.hashCode();
    }

    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The order must match the reads in createFromParcel: the four constructor values first,
        // then artist, album and year.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        // StreamInfo is not written, because the constructor rebuilds it from type.
        dest.writeString(type);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {

        @Override
        public AudioItem createFromParcel(Parcel in) {

            // Java evaluates arguments left to right, so the four reads happen in the written
            // order: uri, title, description, type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {

            return new AudioItem[size];
        }
    };
}
