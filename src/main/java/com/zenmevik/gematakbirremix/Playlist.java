/*
 * Holds a playlist's tracks and settings as public fields and works out play order for
 * AudioService. playOrder gives either the plain index order or shuffleOrder; advance, previous
 * and getFirstIndex all walk it and find the current track in it with indexOf. Playlists come from
 * PlaylistBuilder for a screen's settings, from PlaylistExpander for the track arrays, or from a
 * PlaylistStore, whose JSON the store's constructor writes and the Playlist(PlaylistStore,
 * Context) constructor reads back. The store and the expander keep a volatile state so another
 * thread can cancel them mid-work.
 */
package com.zenmevik.gematakbirremix;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a repeat mode and a playback mode. In shuffle
 * mode the tracks play in shuffleOrder, a permutation of the track indices.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaybackMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * MANUAL is a user's next; AUTOMATIC is the end of a track.
     */
    public enum AdvanceType {
        MANUAL,
        AUTOMATIC
    }

    /**
     * How the playlist came to be built: AUTOMATIC when the screen built it on its own.
     */
    public enum LoadSource {
        AUTOMATIC
    }

    /**
     * With origin it decides matches; AudioService compares it with the id a PLAY names.
     */
    public String playlistId;
    public LoadSource loadSource;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
    /**
     * The preference name the repeat mode is kept under, when the playlist has one of its own.
     */
    public String repeatSetting;
    /**
     * The assets folder that holds the bundled tracks; null or "" for the assets' root.
     */
    public String folder;
    /**
     * Where the tracks come from (a PlaylistBuilder.TrackSource name).
     */
    public String sourceKey;
    /**
     * The class name of the screen that built the playlist.
     */
    public String sourceName;
    /**
     * The screen the playlist belongs to: with the id, what makes two playlists the same one.
     */
    public String origin;
    public String extraInfo;
    public String dataPath;
    public String srcUri;
    public String titleText;
    /**
     * Replaced as a whole by the builder and the expander; a track's position here is its index
     * everywhere else.
     */
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Null until shuffled or loaded; playOrder rebuilds it whenever its size differs from items,
     * so in shuffle mode a change in track count reshuffles on the next move.
     */
    public List<Integer> shuffleOrder;
    /**
     * Written by AudioService.setState and setPlaylist, read by isPlayingAt.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track; setCurrentIndex stores any value unchecked, so readers test it
     * with isValidIndex.
     */
    private int currentIndex = -1;

    Playlist() {

    }

    /**
     * Rebuilds a saved playlist from a loaded store.
     */
    public Playlist(PlaylistStore store, Context context) throws IOException {

        try {

            JSONObject json = store.json;
            // org.json removes a key when it is put with a null value, so a field saved as null is
            // absent from the file and the null fallback here restores it.
            playlistId = json.optString("id", null);
            // An unknown enum name throws IllegalArgumentException, which the catch turns into
            // IOException just like broken JSON.
            loadSource = json.has("loadSource") ? LoadSource.valueOf(json.getString("loadSource")) : null;
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playbackMode = PlaybackMode.valueOf(json.getString("playbackMode"));
            repeatSetting = json.optString("repeatSetting", null);
            folder = json.optString("folder", null);
            sourceKey = json.optString("sourceKey", null);
            sourceName = json.optString("sourceName", null);
            origin = json.optString("origin", null);
            extraInfo = json.optString("extraInfo", null);
            dataPath = json.optString("dataPath", null);
            srcUri = json.optString("srcUri", null);
            titleText = json.optString("titleText", null);
            JSONArray tracks = json.getJSONArray("items");
            for (int i = 0; i < tracks.length(); i++) {

                JSONObject track = tracks.getJSONObject(i);
                // uri and type are required and throw when missing; title, description, artist,
                // album and year fall back to optString's empty string.
                AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                        track.optString("description"), track.getString("type"));
                item.artist = track.optString("artist");
                item.album = track.optString("album");
                item.year = track.optString("year");
                items.add(item);
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {

                shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {

                    shuffleOrder.add(order.getInt(i));
                }
            }
            // A missing index means no current track.
            currentIndex = json.optInt("currentIndex", -1);
        } catch (JSONException | IllegalArgumentException e) {

            // Callers see every parsing problem as one IOException with the cause attached.
            throw new IOException("Broken playlist: " + e.getMessage(), e);
        }
    }

    /**
     * Nothing needs preparing: the fields compare as they are.
     */
    public static void prepareCompare() {

    }

    /**
     * The screen's playlist can be expanded from the track arrays, and so refreshed and saved,
     * when the arrays hold tracks.
     */
    public static boolean isExpandable(Context context) {

        // Only the length of the files array is checked; the other arrays may be shorter, which
        // makeTracks allows.
        return context.getResources().getStringArray(R.array.Audio528860_track_files).length > 0;
    }

    /**
     * The same playlist: the same id and the same origin.
     */
    public boolean matches(Playlist other) {

        // Null counts as equal to null, so two playlists that both lack an id and an origin match.
        return (other != null) && ObjectUtils.areEqual(playlistId, other.playlistId) &&
                ObjectUtils.areEqual(origin, other.origin);
    }

    public int size() {

        return items.size();
    }

    public boolean isValidIndex(int index) {

        return (index >= 0) && (index < items.size());
    }

    public AudioItem getItem(int index) {

        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {

        return currentIndex;
    }

    public void setCurrentIndex(int index) {

        currentIndex = index;
    }

    public AudioItem getCurrentItem() {

        return getItem(currentIndex);
    }

    public String getTrackUri(int index) {

        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * True when the track at the index is the current one and is playing or paused.
     */
    public boolean isPlayingAt(int index) {

        // Preparing counts as well, so a track that is still loading also shows as playing.
        return (index == currentIndex) && isValidIndex(index) &&
                ((playbackState == AudioService.PlaybackState.Playing) ||
                        (playbackState == AudioService.PlaybackState.Paused) ||
                        (playbackState == AudioService.PlaybackState.Preparing));
    }

    /**
     * A new random order of all tracks.
     */
    public void shuffle() {

        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {

            shuffleOrder.add(i);
        }
        // Uses Collections.shuffle's default random source, so each call gives a new order.
        Collections.shuffle(shuffleOrder);
    }

    /**
     * The track indices in the order they play.
     */
    private List<Integer> playOrder() {

        // A missing shuffleOrder, or one whose size differs from items, is rebuilt before use, so
        // shuffle mode never walks a different number of indices than there are tracks.
        if ((playbackMode == PlaybackMode.SHUFFLE) &&
                ((shuffleOrder == null) || (shuffleOrder.size() != items.size()))) {

            shuffle();
        }
        if (playbackMode == PlaybackMode.SHUFFLE) {

            // The stored list itself is returned; callers here only read it.
            return shuffleOrder;
        }
        // Sequential order is built anew on every call: 0, 1, …, size-1.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {

            order.add(i);
        }
        return order;
    }

    /**
     * The index of the first track in play order, -1 for an empty playlist.
     */
    public int getFirstIndex() {

        // In shuffle mode this can create shuffleOrder as a side effect.
        return items.isEmpty() ? -1 : playOrder().get(0);
    }

    /**
     * Moves to the next track in play order. At the end of a track, repeating one track stays on
     * it; past the last track, repeating all tracks starts again, and otherwise the playlist
     * stops (false, the current track unchanged). A user's next always moves, from the last track
     * to the first.
     */
    public boolean advance(AdvanceType type) {

        if (items.isEmpty()) {

            return false;
        }
        // ONE_TRACK repeats only at the end of a track and only with a valid current track; a
        // user's next still moves on.
        if ((type == AdvanceType.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {

            return true;
        }
        List<Integer> order = playOrder();
        // indexOf gives -1 for no current track, which makes position 0, the first track in order.
        // Example: order [2, 0, 1] and current 0 give position 2, so current becomes 1; from
        // current 1 the position is past the end and wraps to 2 for ALL_TRACKS or a MANUAL next.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {

            // Past the end, an automatic advance goes on only with ALL_TRACKS; otherwise false is
            // returned before currentIndex is touched.
            if ((type == AdvanceType.AUTOMATIC) && (repeatMode != RepeatMode.ALL_TRACKS)) {

                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the track before the current one in play order, from the first to the last; with
     * no current track, to the first.
     */
    public void previous() {

        if (items.isEmpty()) {

            return;
        }
        List<Integer> order = playOrder();
        // Example: order [2, 0, 1] with current 2 is position 0, which wraps to the last position
        // and gives 1; no current track gives position 0, the first track.
        int position = order.indexOf(currentIndex);
        if (position < 0) {

            position = 0;
        } else {

            position = (position == 0) ? order.size() - 1 : position - 1;
        }
        currentIndex = order.get(position);
    }

    /**
     * Makes the tracks from the four parallel arrays; a missing title, description or type
     * counts as empty, and an empty type as a bundled asset.
     */
    static List<AudioItem> makeTracks(String[] files, String[] titles, String[] descriptions, String[] types) {

        List<AudioItem> tracks = new ArrayList<>();
        if (files != null) {

            for (int i = 0; i < files.length; i++) {

                // A type is taken only when the types array reaches this index and the entry is
                // not empty: types {"stream", ""} for three files give stream, asset, asset.
                String type = ((types != null) && (i < types.length) && !types[i].isEmpty()) ? types[i] : AudioItem.TYPE_ASSET;
                // The file name becomes the item's uri; AudioService joins it to the folder when
                // it plays an asset.
                tracks.add(new AudioItem(files[i],
                        ((titles != null) && (i < titles.length)) ? titles[i] : "",
                        ((descriptions != null) && (i < descriptions.length)) ? descriptions[i] : "",
                        type));
            }
        }
        return tracks;
    }

    /**
     * Builds a playlist from the screen's settings and, when set, its track arrays.
     */
    public static class PlaylistBuilder {

        public enum TrackSource {
            RESOURCES
        }

        public String id;
        public TrackSource trackSource;
        public LoadSource loadSource;
        public PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityName;
        private List<AudioItem> tracks = new ArrayList<>();

        public PlaylistBuilder(Context context) {

        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {

            // Converted at once into new items, so later changes to the arrays do not reach the
            // builder.
            tracks = makeTracks(files, titles, descriptions, types);
        }

        public Playlist build() {

            Playlist playlist = new Playlist();
            playlist.playlistId = id;
            playlist.loadSource = loadSource;
            playlist.playbackMode = playbackMode;
            playlist.repeatMode = repeatMode;
            playlist.sourceKey = (trackSource != null) ? trackSource.name() : null;
            playlist.sourceName = activityName;
            // origin and sourceName both take the activity name, so matches compares id and
            // building screen.
            playlist.origin = activityName;
            // A new list, so the built playlist does not share its tracks list with the builder.
            playlist.items = new ArrayList<>(tracks);
            if (playbackMode == PlaybackMode.SHUFFLE) {

                // A shuffle playlist gets its order at build time.
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * A playlist as saved: JSON with the time it was saved. The manager's worker thread loads and
     * writes it; another thread may set state to CANCELLED meanwhile.
     */
    public static class PlaylistStore {

        public enum StoreState {
            NEW,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            CANCELLED,
            FAILED
        }

        /**
         * volatile so that a cancel set on another thread is seen by the read loop in load.
         */
        public volatile StoreState state = StoreState.NEW;
        public long savedAt;
        /**
         * Filled by the constructor that takes a playlist, or by load; the Playlist(PlaylistStore,
         * Context) constructor reads it.
         */
        private JSONObject json;

        public PlaylistStore() {

        }

        public PlaylistStore(Playlist playlist) {

            try {

                // The enum names and currentIndex are saved too, so a restored playlist comes back
                // on the same track with the same modes.
                json = new JSONObject()
                        .put("id", playlist.playlistId)
                        .put("loadSource", (playlist.loadSource != null) ? playlist.loadSource.name() : null)
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("playbackMode", playlist.playbackMode.name())
                        .put("repeatSetting", playlist.repeatSetting)
                        .put("folder", playlist.folder)
                        .put("sourceKey", playlist.sourceKey)
                        .put("sourceName", playlist.sourceName)
                        .put("origin", playlist.origin)
                        .put("extraInfo", playlist.extraInfo)
                        .put("dataPath", playlist.dataPath)
                        .put("srcUri", playlist.srcUri)
                        .put("titleText", playlist.titleText)
                        .put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {

                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                json.put("items", tracks);
                if (playlist.shuffleOrder != null) {

                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
            } catch (JSONException e) {

                // JSONException is checked; it is rethrown unchecked so this constructor declares
                // no exception.
                throw new IllegalStateException(e);
            }
        }

        /**
         * True when the store ended without finishing its work: it was cancelled.
         */
        public boolean isFinished() {

            return state == StoreState.CANCELLED;
        }

        /**
         * Writes the playlist with the current time as its save time.
         */
        public void write(DataOutputStream out) throws IOException {

            try {

                // The save time is taken before the bytes go out, so it is set even when the write
                // then fails.
                savedAt = System.currentTimeMillis();
                // The file holds {"savedAt": ms, "playlist": {…}}, the layout load expects.
                JSONObject file = new JSONObject().put("savedAt", savedAt).put("playlist", json);
                // UTF-8 bytes with no length prefix; load reads until the end of the stream.
                out.write(file.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {

                throw new IOException(e);
            }
        }

        /**
         * Reads the app file; a missing file throws FileNotFoundException, a broken one
         * IOException.
         */
        public void load(Context context, String filename) throws IOException {

            state = StoreState.LOADING;
            try (InputStream in = context.openFileInput(filename)) {

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // The cancel check runs after each read; a cancel stops further reads and leaves
                // json and savedAt unchanged, with state CANCELLED.
                while (((count = in.read(buffer)) > 0) && (state != StoreState.CANCELLED)) {

                    bytes.write(buffer, 0, count);
                }
                if (state == StoreState.CANCELLED) {

                    return;
                }
                // Decoded as UTF-8, the encoding write uses.
                JSONObject file = new JSONObject(bytes.toString("UTF-8"));
                savedAt = file.getLong("savedAt");
                json = file.getJSONObject("playlist");
                state = StoreState.LOADED;
            } catch (JSONException e) {

                // FAILED is set only for broken JSON; an I/O error while reading passes through as
                // IOException with state still LOADING.
                state = StoreState.FAILED;
                throw new IOException("Broken playlist file " + filename, e);
            }
        }
    }

    /**
     * Builds a playlist from the track arrays; another thread may cancel it while it runs.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {
            STARTED,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        /**
         * volatile because cancel() may run on another thread than build().
         */
        public volatile ExpanderState state = ExpanderState.STARTED;
        public String dataPath;
        public String origin;
        public String srcUri;
        public String titleText;
        private final String playlistId;
        private final String extraInfo;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public PlaylistExpander(String playlistId, String extraInfo) {

            this.playlistId = playlistId;
            this.extraInfo = extraInfo;
        }

        public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {

            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public void cancel() {

            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {

            return state == ExpanderState.CANCELLED;
        }

        /**
         * The expanded playlist, or null when it was cancelled.
         */
        public Playlist build() {

            // Checked before and after the tracks are made, so a cancel that lands during
            // makeTracks still yields null.
            if (isCancelled()) {

                return null;
            }
            state = ExpanderState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.extraInfo = extraInfo;
            playlist.dataPath = dataPath;
            playlist.origin = origin;
            playlist.srcUri = srcUri;
            playlist.titleText = titleText;
            // An expanded playlist always names RESOURCES as its track source.
            playlist.sourceKey = PlaylistBuilder.TrackSource.RESOURCES.name();
            playlist.items = makeTracks(files, titles, descriptions, types);
            if (isCancelled()) {

                return null;
            }
            // Reached only when no cancel was seen; a cancelled build leaves the state CANCELLED.
            state = ExpanderState.FINISHED;
            return playlist;
        }
    }
}
