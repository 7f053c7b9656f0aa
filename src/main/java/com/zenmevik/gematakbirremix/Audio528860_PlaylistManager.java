package com.zenmevik.gematakbirremix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * This class is an {@link android.app.IntentService} that
 * manages the process of loading, expanding and saving a playlist.
 * It also holds the current playlist.
 * </p>
 * <p>
 * The rest of the application can listen for <i>LocalBroadcast</i> 
 * indicating when the loading or saving operation is finished and
 * then query the status to see if the operation was completed. 
 * Additionally, it includes methods to determine if the
 * playlist is currently busy being loaded, expanded or saved.
 * </p>
 * <p>
 * Note that it uses its own preference file to keep track of the current status.
 * </p>
 */
public class Audio528860_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this prefix. getActionPrefix exposes it so
     * receivers can match them.
     */
    private static final String ACTION_PREFIX = "com.zenmevik.gematakbirremix.Audio528860.PlaylistManager.";
    private static final String ACTION_LOAD = "com.zenmevik.gematakbirremix.Audio528860.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.zenmevik.gematakbirremix.Audio528860.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.zenmevik.gematakbirremix.Audio528860.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.zenmevik.gematakbirremix.Audio528860.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.zenmevik.gematakbirremix.Audio528860.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zenmevik.gematakbirremix.Audio528860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zenmevik.gematakbirremix.Audio528860.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.zenmevik.gematakbirremix.Audio528860.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.zenmevik.gematakbirremix.Audio528860.PlaylistManager.broadcast.ERROR";
    /**
     * Status lives in its own preferences file so other components can read it through readStatus
     * without binding to this service.
     */
    private static final String PREFS_FILE = "com.zenmevik.gematakbirremix.Audio528860.PlaylistManager";
    private static final String PREF_STATUS_KEY = "STATUS";

    /**
     * Names of the intent extras.
     */
    private static final class Extras {
        static final String FILENAME = "com.zenmevik.gematakbirremix.PlaylistManager.extra.FILENAME";
        static final String MAX_AGE_MILLISECS = "com.zenmevik.gematakbirremix.PlaylistManager.extra.MAX_AGE_MILLISECS";
        static final String STATUS = "com.zenmevik.gematakbirremix.PlaylistManager.extra.STATUS";
        static final String PLAYLIST_ID = "com.zenmevik.gematakbirremix.PlaylistManager.extra.PLAYLIST_ID";
        static final String FILES_RES_ID = "com.zenmevik.gematakbirremix.PlaylistManager.extra.FILES_RES_ID";
        static final String TITLES_RES_ID = "com.zenmevik.gematakbirremix.PlaylistManager.extra.TITLES_RES_ID";
        static final String DESCRIPTIONS_RES_ID = "com.zenmevik.gematakbirremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        static final String TRACK_TYPES_RES_ID = "com.zenmevik.gematakbirremix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        static final String SAVE_AFTER_EXPANDING = "com.zenmevik.gematakbirremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }

    /**
     * The reference to the current playlist data.
     */
    private static Playlist currentPlaylist;
    /**
     * The current status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The structure to hold data from a saved playlist.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    /**
     * The structure to handle expanding a playlist.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Use the local broadcast manager to send local messages.
     * These messages won't ever leave the application
     * (and are thus more secure).
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * If the load or expand process has been cancelled,
     * then a new playlist will not be created or intents broadcasted.
     */
    private volatile boolean cancelled;
    
    /**
     * Create a new instance of this service class.
     */
    public Audio528860_PlaylistManager() {
        // The name labels the single worker thread on which onHandleIntent runs, one intent at a
        // time.
        super("Audio528860_PlaylistManager");
    }
    
    /**
     * Given a file name, create and return an intent
     * to load the playlist with no maximum age.
     * The <code>FILENAME</code> extra is set.
     * @param c            The current context.
     * @param filename    The file name.
     * @return            An intent that can be started and will
     *                    attempt to load the specified playlist.
     */
    static Intent createLoadIntent(final Context c, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD,
                null,
                c,
                Audio528860_PlaylistManager.class);
        intent.putExtra(Extras.FILENAME, filename);
        // Zero means no age limit. Without this extra, onHandleIntent would apply a 24-hour
        // default.
        intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Given a file name, open that file and load the playlist.
     * The playlist store is used to read or write the playlist.
     * @param filename          The file name.
     * @param maxAgeMillisecs   Maximum age in milliseconds.
     *                          Zero or fewer means there is no maximum.
     * @return                  The loaded playlist,
     *                          or null if it could not be loaded or is too old.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // Create a new playlist store to load the playlist into.
        playlistStore = new Playlist.PlaylistStore();
        // Stays null unless a fresh playlist is built. Callers treat null as not loaded, with the
        // reason already stored through setStatus.
        Playlist playlist = null;
        
        if (playlistStore != null) {
            try {
                // Read the playlist store from the file
                final long now = System.currentTimeMillis();
                // now is taken before the read, so the age check measures from the start of
                // loading.
                playlistStore.load(this, filename);
                
                // Don't create a playlist if loading was cancelled or failed.
                if (!playlistStore.isFinished()
                        && playlistStore.state != Playlist.PlaylistStore.StoreState.FAILED) {
                    // If a maximum age was specified, use it to check
                    // whether the playlist is too old.
                    final long diffMillis = now - playlistStore.savedAt;
                    
                    // A save time in the future (a negative difference) also counts as stale.
                    // Example: with a limit of 86,400,000 ms, a file saved 25 hours ago gives
                    // STALE.
                    if (maxAgeMillisecs > 0
                            && (diffMillis < 0 || diffMillis > maxAgeMillisecs)) {
                        // The playlist is too old.
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is new enough (or no maximum age specified)
                        // so create a new playlist.
                        playlist = new Playlist(playlistStore, this);
                        
                        // Indicate the status is now fresh. 
                        // (i.e., loaded and a valid playlist exists that is new enough)
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here. The LOADED broadcast and the currentPlaylist
                        // update happen later, in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException fne) {
                // A missing file gets its own status, so callers can tell it apart from a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Return the status of the playlist from the shared preferences.
     * @param c        The application context.
     * @return        The status.
     */
    static PlaylistStatus readStatus(final ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = c.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        
        if (pref != null && pref.contains(PREF_STATUS_KEY)) {
            // The stored text must be a PlaylistStatus name. setStatus only ever writes name()
            // values.
            status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /**
     * @return The local action label prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Set the current playlist without loading it from a file.
     * @param currentPlaylist    The playlist to set as the current playlist.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        // Replaces the shared playlist directly, with no status change and no broadcast.
        Audio528860_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Save the specified playlist to a file and broadcast the result
     * (i.e., {@link com.zenmevik.gematakbirremix.Audio528860_PlaylistManager#BROADCAST_PLAYLIST_SAVED}
     * or an error).
     * @param playlist        The playlist to save to file.
     * @param filename        Where to save the playlist.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Null or empty inputs are reported as ERROR_SAVING with an error broadcast, and no write
        // is attempted.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            
            playlistStore = new Playlist.PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
                    // Store states track the write: SAVING, then SAVED or FAILED. Because status
                    // is SAVING, onDestroy leaves this save running.
                    playlistStore.state = Playlist.PlaylistStore.StoreState.SAVING;
                    // Save it to internal file storage
                    DataOutputStream dos = null;
                    try {
                        // Open the file for writing only, creating or overwriting if it exists
                        dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                        playlistStore.write(dos);
                        playlistStore.state = Playlist.PlaylistStore.StoreState.SAVED;
                    } catch (final IOException ioe) {
                        playlistStore.state = Playlist.PlaylistStore.StoreState.FAILED;
                        // Rethrown after marking FAILED so the outer handler sets ERROR_SAVING and
                        // broadcasts the error.
                        throw ioe;
                    } finally {
                        // flush and close can throw as well, which lands in the outer catch; the
                        // stream is closed even when flush throws. A failed open leaves dos null,
                        // so there is nothing to close.
                        if (dos != null) {
                            // Make sure to flush and close the output stream.
                            try {
                                dos.flush();
                            } finally {
                                dos.close();
                            }
                        }
                    }
                    
                    // Report the status.
                    setStatus(PlaylistStatus.SAVED);
                    
                    // Indicate the playlist has been saved.
                    final Intent statusIntent = new Intent();
                    statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra(Extras.FILENAME, filename);
                    localBroadcastManager.sendBroadcast(statusIntent);
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * Set the current status of the playlist in the shared preferences.
     * @param status    The current playlist status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        
        // Get a reference to the shared preference
        final SharedPreferences pref = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            
            if (editor != null) {
                editor.putString(PREF_STATUS_KEY, status.name());
                // commit writes synchronously, so readStatus elsewhere sees the new status as soon
                // as this returns.
                editor.commit();
            }
        }
    }
    
    /**
     * Broadcast an error with the playlist.
     * Include details about the local file name, playlist ID,
     * and playlist status when reporting the problem.
     * @param filename        The filename.
     * @param playlistId    The playlist ID.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before this call. Callers must call setStatus first so the
        // broadcast reports the right cause.
        statusIntent.putExtra(Extras.STATUS, status.name());
        if (filename != null) {
            statusIntent.putExtra(Extras.FILENAME, filename);
        }
        if (playlistId != null) {
            statusIntent.putExtra(Extras.PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(statusIntent);
    }
    
    /**
     * Return the current playlist that has been loaded.
     * @return    The playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Return true if the playlist is currently expanding.
     * The status is read from the shared preferences.
     * @param c        The context.
     * @return        True if currently expanding, false otherwise.
     */
    static boolean isExpanding(final ContextWrapper c) {
        // These helpers read the persisted value, not the in-memory field, so they work without a
        // service instance.
        final PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Return true if the playlist is currently loading or expanding.
     * The status is read from the shared preferences.
     * @param c        The context.
     * @return        True if currently loading or expanding,
     *                    false otherwise.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Return true if the playlist is currently saving or expanding.
     * The status is read from the shared preferences.
     * @param c        The context.
     * @return        True if currently saving or expanding,
     *                    false otherwise.
     */
    static boolean isSavingOrExpanding(final ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Set before any intent is handled, since every broadcast goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // If saving the playlist, allow it to finish up.
        // Otherwise, try to stop the loading process immediately.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.state == Playlist.PlaylistStore.StoreState.LOADING
                    || playlistStore.state == Playlist.PlaylistStore.StoreState.SAVING) {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
            }
        }
        
        if (playlistExpander != null) {
            // Only an expander that has started or is running is cancelled. One that has already
            // finished is left alone.
            if (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING
                || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.STARTED) {
                playlistExpander.cancel();
            }
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent i) {
        if (i != null) {
            final String action = i.getAction();
            
            // Load the playlist, then check whether it was cancelled
            // before broadcasting the result.
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = i.getStringExtra(Extras.FILENAME);
                // An absent extra means a limit of 24 hours (86,400,000 ms). createLoadIntent
                // passes 0 for no limit.
                final long maxAgeMillisecs = i.getLongExtra(Extras.MAX_AGE_MILLISECS, 86400000L);
                
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // After loading, a cancel flag, a cancelled store or a cancelled expander each
                    // turn the result into CANCELLED_LOADING, even if a playlist was built.
                    final Playlist p = loadPlaylist(filename, maxAgeMillisecs);
                    
                    // Broadcast the result from the operation.
                    if (cancelled
                            || (playlistStore != null && playlistStore.isFinished())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        // The loading was cancelled - report it as an error.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (p == null) {
                            // The playlist was not loaded.
                            // The status has already been set, so report it.
                            final Intent statusIntent = new Intent();
                            // status still holds the reason set during loading, such as STALE or
                            // NOT_FOUND.
                            statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            statusIntent.putExtra(Extras.STATUS, status.name());
                            statusIntent.putExtra(Extras.FILENAME, filename);
                            localBroadcastManager.sendBroadcast(statusIntent);
                        } else {
                            // The playlist was successfully loaded -
                            // set it as the current playlist.
                            if (p != null) {
                                // Indicate the playlist has been loaded.
                                final Intent statusIntent = new Intent();
                                statusIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending so receivers calling getCurrentPlaylist
                                // already see it. It is replaced only after an uncancelled load
                                // that produced a playlist.
                                currentPlaylist = p;
                                statusIntent.putExtra(Extras.FILENAME, filename);
                                statusIntent.putExtra(Extras.PLAYLIST_ID, p.playlistId);
                                localBroadcastManager.sendBroadcast(statusIntent);
                            }
                        }
                    }
                }
                // Expand the current playlist from the resource arrays.
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = null;
                // Read once so the whole expansion works on one playlist, even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist expandingPlaylist = currentPlaylist;
                String playlistId = null;
                
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int typesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;
                
                if (expandingPlaylist != null) {
                    playlistId = expandingPlaylist.playlistId;
                    // Each resource ID defaults to 0 when its extra is absent.
                    filesResId = i.getIntExtra(Extras.FILES_RES_ID, 0);
                    titlesResId = i.getIntExtra(Extras.TITLES_RES_ID, 0);
                    descriptionsResId = i.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
                    typesResId = i.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
                    filename = i.getStringExtra(Extras.FILENAME);
                    // Saving needs the flag and a non-empty filename. A null filename passes this
                    // check, and savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename) && i.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false));
                }
                
                if (expandingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                
                // A cancel received earlier skips the expansion. Since cancelled is never reset,
                // later expand requests on this instance are refused the same way.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandingPlaylist.playlistId);
                    return;
                } else {
                    // Expand the playlist from the audio files array
                    final Resources res = getResources();
                    if (res != null) {
                        // Create a new expander.
                        // The result becomes the current playlist only
                        // once it is successfully expanded.
                        playlistExpander = new Playlist.PlaylistExpander(expandingPlaylist.playlistId, expandingPlaylist.extraInfo);
                        
                        if (playlistExpander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] types = res.getStringArray(typesResId);
                            
                            // Copies the source playlist's path, origin, source URI and title onto
                            // the expanded playlist.
                            playlistExpander.dataPath = expandingPlaylist.dataPath;
                            playlistExpander.origin = expandingPlaylist.origin;
                            playlistExpander.srcUri = expandingPlaylist.srcUri;
                            playlistExpander.titleText = expandingPlaylist.titleText;
                            p = playlistExpander.withTracks(files, titles, descriptions, types).build();
                        }
                    }
                }
                
                // A cancel that arrives during the build wins over a playlist that was built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // The expansion was cancelled - report it as an error.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    // Broadcast the result from the operation.
                    if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(p);
                        
                        // The playlist was successfully expanded -
                        // set it as the current playlist.
                        if (p != null) {
                            // Indicate the playlist has been expanded.
                            final Intent statusIntent = new Intent();
                            statusIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Swapped before the broadcast so receivers calling getCurrentPlaylist
                            // see the expanded playlist.
                            currentPlaylist = p;
                            statusIntent.putExtra(Extras.PLAYLIST_ID, p.playlistId);
                            localBroadcastManager.sendBroadcast(statusIntent);
                        }
                        
                        if (saveAfterExpanding) {
                            // The final status then becomes SAVED or ERROR_SAVING, not EXPANDED.
                            savePlaylist(p, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                
                // Save the current playlist to a local file
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, unless it rejects its inputs.
                setStatus(PlaylistStatus.SAVING);
                final String filename = i.getStringExtra(Extras.FILENAME);
                final Playlist p = currentPlaylist;
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing - cancellations are handled in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent i, final int flags, final int startID) {
        // Intercept the cancellation actions.
        // Immediately and asynchronously stop the loading/expanding processes.
        if (i != null) {
            // This runs on the main thread as each intent arrives, so a cancel takes effect while
            // another intent is still being handled. That is why the shared fields are volatile.
            final String action = i.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Stays true for the rest of this instance's life; nothing resets it.
                cancelled = true;
                
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                
                // stopSelf, in case any are still pending
                stopSelf();
            }
        }
        // The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(i, flags, startID);
    }
}
