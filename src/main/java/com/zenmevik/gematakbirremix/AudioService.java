/*
 * Runs playback as a started service: onStartCommand turns PLAY, PAUSE, STOP, PREV and NEXT
 * intents into calls on one MediaPlayer. playTrack builds a new player for every track, and
 * releasePlayer frees the old one before that. The player's prepared, completion and error
 * callbacks come back here and move state; setState mirrors the state into the playlist's
 * playbackState and broadcasts it locally. The static instance lets the playlist manager push
 * loaded or expanded playlists in through onPlaylistLoaded, which posts them to the main thread. A
 * PLAY for a playlist that is not yet in memory waits in pendingPlaylistId and pendingTrackIndex
 * until that hand-over arrives.
 */
package com.zenmevik.gematakbirremix;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with a MediaPlayer: bundled assets through the asset manager (under
 * the playlist's folder when it has one), downloaded copies of stream tracks from their files,
 * and other streams from their URLs. It reports its state through local broadcasts and moves to
 * the next track at the end of one, following the playlist's repeat and playback modes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The service's own state, copied into Playlist.playbackState and sent by name in
     * STATE_CHANGED broadcasts; Stopped is what the service holds before any PLAY.
     */
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    /**
     * Action, broadcast and extra names are built by appending a suffix to these prefixes, so
     * senders and receivers must agree on the suffixes, for example ACTION_PREFIX + "PLAY" from
     * getPlayAction.
     */
    private static final String ACTION_PREFIX = "com.zenmevik.gematakbirremix.audio.action.";
    private static final String BROADCAST_PREFIX = "com.zenmevik.gematakbirremix.broadcast.";
    private static final String EXTRA_PREFIX = "com.zenmevik.gematakbirremix.extra.";

    /**
     * The running service, which a playlist loaded or expanded elsewhere is handed to.
     */
    private static AudioService instance;

    /**
     * The index a playlist handed over with setPlaylist starts from when PLAY names no track; in
     * shuffle mode play starts from the first track of the shuffle order.
     */
    int startIndex;

    /**
     * The service writes this playlist's currentIndex and playbackState, and setPlaylist stores
     * the reference it is given, so the caller's object is the one that changes.
     */
    private Playlist playlist;
    /**
     * Null whenever no track is loaded: releasePlayer nulls it, and each track gets a new player.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Cleared through setResumeFlag; onPlay reads it once and sets it back to true, so a cleared
     * flag affects only the next PLAY.
     */
    private boolean resumeFlag = true;
    /**
     * Set by playTrack only when the track's data source is its remote URI, not an asset or a
     * cached file.
     */
    private boolean streaming;
    /**
     * A track to play once the playlist with this id has been loaded, -1 for none.
     */
    private int pendingTrackIndex = -1;
    /**
     * Holds the id a PLAY asked for while that playlist loads; takePlaylist compares each incoming
     * playlist with it and clears it when that playlist arrives.
     */
    private String pendingPlaylistId;
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate() {

        super.onCreate();
        // Fetched once because every state and track broadcast goes through broadcast(), which
        // uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Published so the static onPlaylistLoaded can reach the running service; onDestroy clears
        // it only while it still points here.
        instance = this;
    }

    @Override
    public void onDestroy() {

        // Frees the MediaPlayer before the service goes away.
        releasePlayer();
        if (instance == this) {

            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {

        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each comparison puts the constant first, so a null intent or action matches nothing and
        // falls through to the return.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {

            onPlay(intent);
        } else if (getPauseAction().equals(action)) {

            pause();
        } else if (getStopAction().equals(action)) {

            stop();
        } else if (getPrevAction().equals(action)) {

            // Without a playlist PREV does nothing; previous() moves on any non-empty playlist and
            // wraps from the first track to the last.
            if (playlist != null) {

                playlist.previous();
                changeTrack();
            }
        } else if (getNextAction().equals(action)) {

            // A MANUAL advance returns false only for an empty playlist, so NEXT moves on,
            // wrapping from the last track to the first, whatever the repeat mode.
            if ((playlist != null) && playlist.advance(Playlist.AdvanceType.MANUAL)) {

                changeTrack();
            }
        }
        // Not sticky: a killed process does not get the service restarted with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * PLAY resumes a paused track when it names that track (unless the resume flag was cleared),
     * and otherwise plays the named track, or the startIndex one. A PLAY for another playlist (a
     * download that finished, say) first takes that playlist from the playlist manager, or asks
     * the manager to load it and plays once it is loaded.
     */
    private void onPlay(Intent intent) {

        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        // Only a PLAY that names a playlist other than the one held (or any playlist while none is
        // held) goes through this hand-over; a PLAY with no id plays from the current playlist.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.playlistId))) {

            // When the manager's current playlist has the wanted id it is taken directly, with no
            // reload.
            Playlist managed = Audio528860_PlaylistManager.getCurrentPlaylist();
            if ((managed != null) && playlistId.equals(managed.playlistId)) {

                setPlaylist(managed);
            } else {

                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {

                    // The id and track are stored before the load starts so takePlaylist can play
                    // them when the manager hands the playlist over.
                    pendingPlaylistId = playlistId;
                    pendingTrackIndex = index;
                    try {

                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {

                        // A cancelled load intent will never deliver the playlist, so nothing is
                        // left waiting for it.
                        pendingPlaylistId = null;
                    }
                }
                // Returns in both cases: with a load under way, play starts later in takePlaylist;
                // without a load intent the PLAY is dropped.
                return;
            }
        }
        // A missing or empty playlist has nothing to play.
        if ((playlist == null) || (playlist.size() == 0)) {

            return;
        }
        // The flag is read and reset before any branch, so a cleared flag lasts for this one PLAY
        // whichever path follows.
        boolean resume = resumeFlag;
        resumeFlag = true;
        if (!playlist.isValidIndex(index)) {

            // When the intent names no valid track: the current track first, then startIndex in
            // sequential mode, else the first track in play order. Example: currentIndex -1 and
            // startIndex 3 in a 5-track sequential playlist give 3; in shuffle mode the same
            // values give shuffleOrder's first entry.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex()
                    : ((playlist.isValidIndex(startIndex) && (playlist.playbackMode == Playlist.PlaybackMode.SEQUENTIAL))
                    ? startIndex : playlist.getFirstIndex());
        }
        // Resumes only when the paused track is the one asked for; every other case, Preparing and
        // Playing included, starts the chosen track again through playTrack.
        if (resume && (state == PlaybackState.Paused) && (index == playlist.getCurrentIndex())) {

            player.start();
            setState(PlaybackState.Playing);
        } else {

            playTrack(index);
        }
    }

    /**
     * Hands a playlist loaded or expanded by the playlist manager to the running service: it
     * replaces the service's own copy of the same playlist, keeping the current track, or is
     * played when a PLAY was waiting for it.
     */
    static void onPlaylistLoaded(final Playlist loaded) {

        // Read once into a local, so the posted task acts on the service that was running at call
        // time even if instance changes before it runs.
        final AudioService service = instance;
        if ((service == null) || (loaded == null) || (loaded.size() == 0)) {

            return;
        }
        // Posted to the main looper so takePlaylist runs on the main thread, where onStartCommand
        // also runs, whatever thread the caller is on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {

                service.takePlaylist(loaded);
            }
        });
    }

    /**
     * An expanded playlist is handed over exactly like a loaded one.
     */
    static void onPlaylistExpanded(Playlist expanded) {

        onPlaylistLoaded(expanded);
    }

    private void takePlaylist(Playlist loaded) {

        // A waiting PLAY comes first: its playlist is taken and the requested track played, or the
        // first in play order when the stored index is invalid (-1 when the PLAY named no track).
        if ((pendingPlaylistId != null) && pendingPlaylistId.equals(loaded.playlistId)) {

            pendingPlaylistId = null;
            setPlaylist(loaded);
            playTrack(loaded.isValidIndex(pendingTrackIndex) ? pendingTrackIndex : loaded.getFirstIndex());
        } else if ((playlist != null) && (playlist != loaded) && playlist.matches(loaded)) {

            // Otherwise the loaded playlist replaces the held one only when they are different
            // objects that match by id and origin; unrelated playlists are ignored. The current
            // track is looked up with AudioItem.isSameTrack so the new copy points at the same
            // track; with no match the loaded playlist keeps its own currentIndex.
            AudioItem current = getCurrentItem();
            for (int i = 0; i < loaded.size(); i++) {

                if (AudioItem.isSameTrack(current, loaded.getItem(i))) {

                    loaded.setCurrentIndex(i);
                    break;
                }
            }
            // Only the playlist reference changes; the player goes on with its track untouched.
            setPlaylist(loaded);
        }
    }

    /**
     * After previous or next: plays the new current track when a track was loaded; with none,
     * only the selection moved, and the state is told again so the list shows it.
     */
    private void changeTrack() {

        // With no track loaded, previous and next only move the selection; sending the unchanged
        // state again lets listeners redraw with the new current index.
        if (hasTrack()) {

            playTrack(playlist.getCurrentIndex());
        } else {

            setState(state);
        }
    }

    /**
     * Starts the track at the index from its beginning.
     */
    private void playTrack(int index) {

        // Invalid indices, including -1 from getFirstIndex on an empty list, are ignored and leave
        // the current player as it is.
        if ((playlist == null) || !playlist.isValidIndex(index)) {

            return;
        }
        // The old player is released first so only one player exists at a time.
        releasePlayer();
        // Set before loading so that getCurrentItem, and so onError, already refer to this track
        // if preparing fails.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {

            String cachedPath = getCachedPath(item);
            // Reset for every track; only the last branch sets it to true.
            streaming = false;
            if (item.isAsset()) {

                // Asset paths are relative to the playlist's folder when it is set: folder
                // "sounds" and uri "a.mp3" give "sounds/a.mp3"; without a folder the uri is used
                // as it is.
                String path = ((playlist.folder != null) && !playlist.folder.isEmpty())
                        ? playlist.folder + "/" + item.uri : item.uri;
                // openFd gives an offset and a length inside the package file, so all three go to
                // the player; the descriptor is closed once setDataSource returns, which
                // MediaPlayer allows.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {

                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else if (cachedPath != null) {

                // Only stream tracks can use a cached copy, since getCachedPath returns null for
                // any other track.
                player.setDataSource(cachedPath);
            } else {

                streaming = true;
                player.setDataSource(item.uri);
            }
            // Preparing, the track change and the new title are all broadcast before prepareAsync,
            // so listeners hear of them before onPrepared or onError.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
            broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", item.title));
            // Returns at once: onPrepared starts playback later, or onError reports a failure.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {

            // A missing asset, an unreadable path or a bad URI ends here: the player is released,
            // the state becomes Stopped and ERROR is broadcast.
            fail(item);
        }
    }

    /**
     * The downloaded copy of a stream track, when the audio cache holds one that exists.
     */
    private String getCachedPath(AudioItem item) {

        // The cache map may be null; then every track plays from its own source.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if ((cache != null) && item.isStream() && cache.isCached(item.uri)) {

            String path = cache.getPath(item.uri);
            // An entry whose file no longer exists counts as not cached, so the track streams
            // instead.
            if ((path != null) && new File(path).exists()) {

                return path;
            }
        }
        return null;
    }

    /**
     * Shared by setup errors and playback errors: it leaves no player and the state Stopped, and
     * broadcasts ERROR with the track's title in the message.
     */
    private void fail(AudioItem item) {

        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track, item.title)));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        // Only prepareAsync from playTrack leads here, so playback starts as soon as the data is
        // ready.
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

        // At the end of a track the playlist decides: ONE_TRACK keeps the index, ALL_TRACKS wraps
        // after the last track, and otherwise the last track ends in stop(), which also clears the
        // now-playing text.
        if ((playlist != null) && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {

            playTrack(playlist.getCurrentIndex());
        } else {

            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

        AudioItem item = getCurrentItem();
        // With no current track an empty item is used, so fail always has an item to name in its
        // message.
        fail((item != null) ? item : AudioItem.empty());
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void pause() {

        // Only Playing can pause; a PAUSE while preparing, paused or stopped does nothing.
        if (state == PlaybackState.Playing) {

            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {

        releasePlayer();
        setState(PlaybackState.Stopped);
        // An empty now-playing text tells listeners that nothing is loaded.
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", ""));
    }

    private void releasePlayer() {

        if (player != null) {

            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {

        state = newState;
        // The playlist carries the state too, so list code can call isPlayingAt without the
        // service.
        if (playlist != null) {

            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {

        // All of an intent's categories must appear in a receiver's filter, so receivers of these
        // broadcasts must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    public void seekTo(int position) {

        // Seeking needs a prepared player; while preparing or stopped the request is dropped and
        // no POSITION_CHANGED is sent.
        if (isPlaying() || isPaused()) {

            player.seekTo(position);
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                    .putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    public PlaybackState getState() {

        return state;
    }

    public Playlist getPlaylist() {

        return playlist;
    }

    public void setPlaylist(Playlist playlist) {

        // The new playlist takes the service's current state, so a replacement shows a track that
        // is still playing.
        this.playlist = playlist;
        if (playlist != null) {

            playlist.playbackState = state;
        }
    }

    /**
     * Whether the next PLAY of the paused track resumes it (true) or starts it again; a PLAY sets
     * it back to true.
     */
    public void setResumeFlag(boolean resume) {

        resumeFlag = resume;
    }

    public AudioItem getCurrentItem() {

        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    /**
     * The current track's title, "" with none.
     */
    public String getTitle() {

        AudioItem item = getCurrentItem();
        return ((item != null) && (item.title != null)) ? item.title : "";
    }

    /**
     * True while a track is loaded: preparing, playing or paused.
     */
    public boolean hasTrack() {

        // Both checks are needed: stop and fail null the player and set Stopped, while Paused
        // keeps the player.
        return (player != null) && (state != PlaybackState.Stopped);
    }

    /**
     * The track's length in ms, -1 when unknown (not prepared yet, or a live stream).
     */
    public int getDuration() {

        return (isPlaying() || isPaused()) ? player.getDuration() : -1;
    }

    /**
     * The position in ms, -1 when there is none.
     */
    public int getPosition() {

        return (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {

        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {

        return state == PlaybackState.Paused;
    }

    /**
     * True while preparing or playing.
     */
    public boolean isActive() {

        return (state == PlaybackState.Preparing) || (state == PlaybackState.Playing);
    }

    /**
     * True when the current track plays from the network, not from a file.
     */
    public boolean isStreaming() {

        // The flag outlives the player, so it counts only while a track is loaded.
        return hasTrack() && streaming;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {

        // Without a playlist the mode is not stored, and getRepeatMode then reports OFF.
        if (playlist != null) {

            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {

        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaybackMode getPlaybackMode() {

        return (playlist != null) ? playlist.playbackMode : Playlist.PlaybackMode.SEQUENTIAL;
    }

    public String getPlayAction() {

        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {

        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {

        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {

        return ACTION_PREFIX + "PREV";
    }

    public String getNextAction() {

        return ACTION_PREFIX + "NEXT";
    }
}
