/*
 * Shows one playlist of audio tracks in a list under a player bar, and drives playback and
 * downloads through two bound services: AudioService plays tracks and AudioCacheService keeps the
 * download records. onStart binds both services and registers three local receivers, and onStop
 * undoes all of it. When the audio connection arrives, the screen's playlist and the service's
 * playlist are made to agree and any requested auto-play starts. When the cache connection
 * arrives, PlaylistCacheTask checks the cache records against the files on disk and against what
 * is playing. Loading, expanding and saving the playlist go to Audio528860_PlaylistManager as
 * service intents, and the results come back as broadcasts to PlaylistManagerReceiver. Shuffle and
 * repeat modes are kept in shared preferences and copied into both playlist objects.
 */
package com.zenmevik.gematakbirremix;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is the click listener for the player bar buttons, and the PlaylistAdapter reports
 * row taps and context-menu requests to it. In the context menu, the group id of each item selects
 * the action and the item id carries the row's track number.
 */
public class Audio528860
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnContextMenuCreateListener {

    private static boolean enabled = true;

    /**
     * Shared by every instance of the screen, and used only to answer isParentReachable.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Stays -1 until onCreate finds this class in the parent class-name array. It is then passed
     * to AndromoActivityRegistry.getTitle to build the fallback share text.
     */
    int activityIndex = -1;
    /**
     * The fields from here to trackInfoDescription hold the text the track info dialog (id 2)
     * shows, and onPrepareDialog reads them. onSaveInstanceState writes them and onCreate reads
     * them back, so the dialog can be rebuilt after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being loaded. onContextItemSelected sets it before showDialog(3), and
     * the dialog's prepare step reads it. It is saved in the instance state, so after a restore
     * onCreate sees a load as still pending.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info task, or null. It is cancelled when the loading dialog is cancelled and in
     * onDestroy. showTrackInfo and saveTrackInfoState clear it once a result arrives.
     */
    TrackInfoLoader currentInfoTask;
    /**
     * The last stream uri whose status page (7.html) failed. A live stream whose uri equals it is
     * shown without fetching details.
     */
    volatile String lastBad7HtmlUri;

    /**
     * The last text passed to setTrackTitle. Several places compare it with the no_track string to
     * decide whether a real title is already on screen and must not be overwritten.
     */
    private String statusText;
    /**
     * 1 means ringtone, 2 notification sound, 3 alarm sound, and -1 means no request is waiting.
     * These values match the context-menu group ids and the permission request codes. The value
     * and pendingTrackIndex outlive the confirm dialogs, the write-settings screen and the runtime
     * permission prompt, so the chosen row is still known when the result comes back.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The cache service uses the same pair of flags as the audio service. The pending flag is set
     * before bindService, and both flags are cleared in onStop.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBindPending;
    /**
     * Read from PodcastPreferences each time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private Toast toast = null;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private ConnectionHolder connectionHolder;
    /**
     * Its runnable flips the current-time text between visible and invisible each time it runs.
     * startStatusBlink and stopStatusBlink post and remove it through the Blinker's own handler
     * and running flag.
     */
    private Blinker statusBlinker = new Blinker(new Runnable() {

        @Override
        public final void run() {

            //Toggles the current time text on and off while playback is paused.
            if (currentTimeView != null) {

                // statusVisible starts false, so the first run hides the time. The flag then
                // becomes true, so the second run shows it again, and the two states keep
                // alternating.
                if (statusVisible) {

                    currentTimeView.setVisibility(View.VISIBLE);
                } else {

                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusVisible = !statusVisible;
            }
        }
    });
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SetRingtoneReceiver setRingtoneReceiver;
    private Audio528860.PlaylistCacheTask cacheTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Both colours start at the same value. applyColorTheme replaces them: the play, pause,
     * previous, next, title and time views use the active colour, while the shuffle and repeat
     * indicators use the inactive one until their mode is switched on.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    private int toolbarColor;
    private View trackInfoView;
    /**
     * serviceBindPending is set before bindService is called, so a second onStart cannot bind
     * again while the connection is still on its way. onStop unbinds when either flag is set and
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * autoPlayTrackIndex comes from the launching intent's "AutoPlayTrack" extra, and -1 means
     * none. The index wins over autoPlayPending, which means "play the first track". Each is used
     * once, by the audio connection or by refreshTrackList, whichever sees the service and the
     * playlist first.
     */
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;
    /**
     * Switches that decide which items onCreateContextMenu adds. onContextItemSelected checks them
     * again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, the toolbar share item is always shown as an action; when false, the item is
     * removed from the menu.
     */
    private boolean shareMenuVisible = true;
    private boolean configChanging;
    private boolean statusVisible = false;
    /**
     * Made with no arguments, so it posts to the looper of the thread that built the activity, the
     * main thread. showTrackInfo and the dialog code post through it so that view and dialog work
     * runs on that thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * The display rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Keeps the refresh menu item in the menu. It is true only when the playlist can be expanded,
     * and it is saved across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is asked for before the menu item exists. onCreateOptionsMenu
     * then starts the animation once the item has been found.
     */
    private boolean progressWhenReady;
    /**
     * Decided in onCreate by Playlist.isExpandable and saved across recreation. It decides whether
     * onStop saves the playlist and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Runs when the audio service binding completes. It refreshes the player bar, resumes the
     * paused-state blink, makes the two playlists agree and starts any auto-play that was waiting
     * for the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service. If that reference comes back empty,
            // audioService is null and the branches below that need the service are skipped.
            audioService = (AudioService) binder.service.get();
            serviceBound = true;

            // The controls are refreshed before the blink check. That refresh stops the blink when
            // this playlist is not the one playing, so the blink only restarts for a paused track
            // of this list.
            refreshPlayerControls();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if (AudioService.PlaybackState.Paused == audioService.getState()) {
                        startStatusBlink();
                    }
                }
            }

            if (playlist != null) {

                if (audioService != null) {

                    //Reuse the service's playlist if it is the same as this activity's playlist.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, takes this screen's playlist.
                    // If the service already holds a matching playlist, the screen adopts the
                    // service's object, so the current index and playback state are shared and the
                    // adapter redraws from that same object.
                    if ((null == servicePlaylist) || (0 == servicePlaylist.size())) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setResumeFlag(false);
                    } else if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setResumeFlag(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // The specific track from the launch intent comes before the plain "play first
                    // track" request. Both are cleared here, so refreshTrackList will not start
                    // the same track again.
                    if (autoPlayTrackIndex >= 0) {

                        playTrackAt(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {

                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The indicators are drawn from the modes kept in preferences, not from either
            // playlist object.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {

            serviceBound = false;
        }
    };
    /**
     * Runs when the cache service binding completes. It moves the service onto the shared cache
     * file, asks for this playlist's own cache file to be merged into it, and then starts a
     * reconciliation pass.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            // The service comes from the binder's reference holder, just as in the audio
            // connection.
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheServiceBound = true;

            //Switch the service to the shared cache file, saving the previously used one first.
            AudioCacheService cacheService = audioCacheService;
            // The service is moved onto the shared "audio_cache.dat" file. With data already
            // loaded under another name, that data is saved and unloaded before the switch so
            // nothing in memory is lost. With no previous name, setCurrentFile is called with true
            // instead; with no data at all, it is a plain load.
            String cacheFileName = "audio_cache.dat";
            if (cacheFileName.length() > 0) {

                if (cacheService.cacheMap != null) {

                    if (!cacheFileName.equals(cacheService.currentFile)) {

                        if ((cacheService.currentFile == null) || (cacheService.currentFile.length() <= 0)) {

                            cacheService.setCurrentFile(cacheFileName, true);
                        } else {

                            cacheService.saveCache(cacheService.currentFile);
                            AudioCacheService.register(cacheService.currentFile, null);
                            cacheService.setCurrentFile(cacheFileName, false);
                        }
                    }
                } else {

                    cacheService.setCurrentFile(cacheFileName, false);
                }
            }

            //Merge this playlist's own cache file into the shared cache.
            cacheFileName = "Audio528860_cache.dat";
            // The merge is requested only when no cache map is registered under this name and the
            // name is not already the service's current file. Without those checks, a merge that
            // is running or finished would be started again. AudioCacheLoader gets the file name
            // and the merge-and-delete flag as extras.
            if ((cacheFileName.length() > 0) &&
                    (AudioCacheService.getCacheMap(cacheFileName) == null) &&
                    !cacheFileName.equals(audioCacheService.currentFile)) {

                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.zenmevik.gematakbirremix.extra.FILENAME", cacheFileName);
                intent.putExtra("com.zenmevik.gematakbirremix.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // The pass starts only after the file switch has been requested, so it reads the cache
            // records in the shared file.
            runCacheTask();
        }

        // Only the bound flag and connectionHolder are reset here. onStop still unbinds, because
        // cacheServiceBindPending may still be set.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {

            cacheServiceBound = false;
            connectionHolder = null;
        }
    };
    /**
     * While the track plays, it copies the service's position into the seek bar and the time text
     * about once a second. It posts itself again only while isPlaying is true, so it stops by
     * itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has no position to give. The time text
                    // then shows 0:00, and the position is not formatted.
                    if (-1 != seekPosition) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Works out to "audio_event": the lowercased activity type followed by "_event".
     */
    private static String getAnalyticsEventName() {

        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share / "listening to" text for a track. With title "T", album "A" and year "Y"
     * (no artist) the label is "T (A, Y)"; with only a title it is "T". When uri display is
     * enabled the uri is appended after a space. Without a title the uri alone is used. A null
     * item or one with no title and no uri gives an empty string, so that callers fall back to
     * the screen's title.
     */
    private String buildTrackLabel(AudioItem audioItem) {

        String trackLabel =  "";
        if (audioItem != null) {

            String title = (audioItem.title != null) ? audioItem.title : "";
            if (title.length() > 0) {

                String album = (audioItem.album != null) ? audioItem.album : "";
                String artist = (audioItem.artist != null) ? audioItem.artist : "";
                String year = (audioItem.year != null) ? audioItem.year : "";
                boolean haveAlbum = album.length() > 0;
                boolean haveArtist = artist.length() > 0;
                boolean haveYear = year.length() > 0;
                boolean haveOtherInfo = (haveAlbum || haveArtist || haveYear);
                // With title "T", no album, artist "B" and year "Y", the album branch is skipped
                // and the artist branch adds "B, Y", giving "T (B, Y)". Each part after the first
                // is preceded by ", ".
                if (haveOtherInfo) {

                    trackLabel = title + " (";
                    if (haveAlbum) {

                        trackLabel += album;
                        if (haveArtist) {

                            trackLabel += ", " + artist;
                        }
                        if (haveYear) {

                            trackLabel += ", " + year;
                        }
                    } else if (haveArtist) {

                        trackLabel += artist;
                        if (haveYear) {

                            trackLabel += ", " + year;
                        }
                    } else if (haveYear) {

                        trackLabel += year;
                    }
                    trackLabel += ")";
                } else {

                    trackLabel = title;
                }
                // The uri is added even after a bracketed part, so with uri display on, "T (A)"
                // becomes "T (A) " followed by the uri.
                if (audioItem.isUriShown()) {

                    if (trackLabel.length() > 0) {

                        trackLabel += " ";
                    }
                    trackLabel += audioItem.uri;
                }
            } else {

                if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {

                    trackLabel = audioItem.uri;
                }
            }
        }
        // A non-empty label is wrapped in the listening_to string resource. An empty label stays
        // empty so the caller can use the screen title instead.
        return (trackLabel.length() > 0) ? getString(R.string.listening_to, trackLabel) : "";
    }

    /**
     * Moves a chosen track toward being set as a system sound once external storage may be
     * written. requestCode 1, 2 or 3 picks ringtone, notification or alarm. The pending fields are
     * stored first, because the permission result only gives back the request code and has to find
     * the track index here.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        boolean permissionApproved =
                ContextCompat.checkSelfPermission(this, permission) ==
                PackageManager.PERMISSION_GRANTED;
        if (permissionApproved) {

            // With the permission already granted, the sound is set at once and the pending fields
            // are cleared. Any other code falls through to the default case and does nothing.
            switch (requestCode) {
                case 1:

                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:

                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:

                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {

            // If the platform says an explanation should be shown, a confirm dialog comes first.
            // OK asks for the permission with pendingRequestCode, and Cancel or dismissing the
            // dialog drops the pending request.
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (showRationale) {

                // Explain to the user why file access is needed.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                //Request file save permission.
                                ActivityCompat.requestPermissions(Audio528860.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;

                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
            } else {

                //Request file save permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist JSON file and passes maxAgeMillis along
     * with it. onCreate passes 86400000 (one day) or 0, and onRestart passes the same one-day
     * value. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("com.zenmevik.gematakbirremix.Audio528860.PlaylistManager.action.LOAD", null,
                this, Audio528860_PlaylistManager.class);
        intent.putExtra("com.zenmevik.gematakbirremix.PlaylistManager.extra.FILENAME",
                "Audio528860_playlist.json");
        intent.putExtra("com.zenmevik.gematakbirremix.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * True only for a non-null uri different from lastBad7HtmlUri. A null uri never differs, so no
     * stream info task starts for it.
     */
    private boolean differsFromLastBad7Html(String uri) {

        return (uri != null) && (!uri.equals(lastBad7HtmlUri));
    }

    /**
     * Runs when an info load finishes. The task and pending item are cleared at once, so state
     * saved from now on does not restart the load. The dialog work is posted to the main thread,
     * where the loading dialog is removed, the info fields are filled and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackDetails trackDetails) {

        currentInfoTask = null;
        pendingInfoItem = null;
        if (mainHandler != null) {

            mainHandler.post(new Runnable() {

                @Override
                public final void run() {

                    Audio528860.this.removeDialog(3);

                    // TrackDetails.empty() is compared by reference. Callers that found no details
                    // pass that exact object, and this takes the else branch, which shows only the
                    // title and description.
                    if ((trackDetails != null) && (trackDetails != TrackDetails.empty())) {

                        String newLine = System.getProperty("line.separator");
                        // When the details carry now-playing text, it goes under the title after
                        // one blank line. For title "Song" and text "Live", the result is "Song",
                        // an empty line, then "Live".
                        if (trackDetails.getNowPlaying().length() > 0) {

                            trackInfoTitle = audioItem.title + newLine + newLine +
                                    trackDetails.getNowPlaying();
                        } else {

                            trackInfoTitle = audioItem.title;
                        }
                        int online = trackDetails.online;
                        int uniqueListeners = trackDetails.uniqueListeners;
                        int currentListeners = trackDetails.currentListeners;
                        int peakListeners = trackDetails.peakListeners;
                        int maxListeners = trackDetails.maxListeners;
                        int bitrate = trackDetails.bitrate;
                        // The statistics block has five lines joined by the platform line
                        // separator: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate. Each line comes from its own
                        // string resource with the number filled in.
                        String status = getString(
                                (online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListenersPoint = getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners);
                        String peakPoint = getString(R.string.metadata_peak_listeners, peakListeners);
                        String maxPoint = getString(R.string.metadata_max_listeners, maxListeners);
                        String bitratePoint = getString(R.string.metadata_bitrate, bitrate);

                        trackInfoShoutcast = status + newLine + currentListenersPoint + newLine +
                                peakPoint + newLine + maxPoint + newLine + bitratePoint;
                    } else {

                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared, so onPrepareDialog hides those
                    // sections. The scroll position is reset so the dialog opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog(2) calls onPrepareDialog, which copies the fields set above into
                    // the dialog's views.
                    Audio528860.this.showDialog(2);

                    differsFromLastBad7Html(audioItem.uri);
                }
            });
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track
     * selected in the new playlist where it can be found.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        if ((audioService != null) && (newPlaylist != null)) {

            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {

                // Playlist.prepareCompare is called before any comparison made here.
                Playlist.prepareCompare();
                boolean unchanged = true;
                // unchanged stays true when this screen's playlist field is the very object the
                // service holds. Otherwise it is true only if every listed property of the two
                // playlists is equal.
                if (playlist != oldPlaylist) {

                    unchanged = (playlist instanceof Playlist) &&
                            ObjectUtils.areEqual(oldPlaylist.loadSource, playlist.loadSource) &&
                            ObjectUtils.areEqual(oldPlaylist.playlistId, playlist.playlistId) &&
                            ObjectUtils.areEqual(oldPlaylist.repeatSetting, playlist.repeatSetting) &&
                            ObjectUtils.areEqual(oldPlaylist.folder, playlist.folder) &&
                            ObjectUtils.areEqual(oldPlaylist.playbackMode, playlist.playbackMode) &&
                            ObjectUtils.areEqual(oldPlaylist.sourceKey, playlist.sourceKey) &&
                            ObjectUtils.areEqual(oldPlaylist.repeatMode, playlist.repeatMode) &&
                            ObjectUtils.areEqual(oldPlaylist.sourceName, playlist.sourceName) &&
                            ObjectUtils.areEqual(oldPlaylist.items, playlist.items) &&
                            ObjectUtils.areEqual(oldPlaylist.shuffleOrder, playlist.shuffleOrder);
                }
                if (!unchanged) {

                    // A playlist that does not match the service's current one is not handed over
                    // at all, so the service keeps playing what it has.
                    if (!oldPlaylist.matches(newPlaylist)) {

                        return;
                    }
                    // The old playlist's current index is kept if it still points at the service's
                    // current item. If not, the new list is searched, first with equals and then
                    // by comparing uris without regard to case. For example, if the current uri is
                    // "A.mp3" and the new items are [x, a.mp3], newIndex becomes 1.
                    int newIndex = oldPlaylist.getCurrentIndex();
                    if ((newIndex == -1) ||
                            !AudioItem.isSameTrack(oldPlaylist.getItem(newIndex), audioService.getCurrentItem())) {

                        newIndex = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {

                            if (newPlaylist.items != null) {

                                int itemsLength = newPlaylist.items.size();
                                for (int i = 0; i < itemsLength; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        newIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (newIndex == -1) {

                                String uriString = currentItem.uri;
                                if ((newPlaylist.items != null) && (uriString != null)) {

                                    int itemsLength2 = newPlaylist.items.size();
                                    for (int j = 0; j < itemsLength2; j++) {
                                        if (uriString.equalsIgnoreCase(newPlaylist.items.get(j).uri)) {
                                            newIndex = j;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // newIndex stays -1 when no match is found. The validity check then leaves the
                    // new playlist's own current index as it was.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new playlist copies the service's playback state so its rows show the right
                // play or pause status. When the service had no playlist, this step is skipped and
                // the playlist is handed over as it is.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Runs once per runCacheTask call, on a background thread. It walks the playlist and brings
     * each cached row's record in line with the files on storage and with the service's playback.
     * The caller must set activity before execute. The result says whether any record changed.
     */
    final class PlaylistCacheTask
            extends AsyncTask<Void, Void, Boolean> {

        Audio528860 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {

            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {

                // A read-only mount still counts as available, because here files are only checked
                // for existence, never written.
                String state = Environment.getExternalStorageState();
                boolean externalStorageAvailable =
                        Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean connected = ConnectivityUtils.isOnline();

                if (activity.audioService != null) {

                    // If the service plays a different playlist, AudioItem.empty() stands in for
                    // the playing item, so no row here is treated as the one playing.
                    boolean playlistMatch = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (playlistMatch) {

                        playingItem = activity.audioService.getCurrentItem();
                    } else {

                        playingItem = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    for (int trackNumber = 0; (trackNumber < trackCount) && !isCancelled(); trackNumber++) {

                        AudioItem audioItem = activity.playlist.getItem(trackNumber);
                        if (audioItem != null) {

                            String audioUri = audioItem.uri;
                            boolean uriMatch = false;
                            if ((playingItem != null) && (audioItem.uri != null) && (playingItem.uri != null)) {

                                // Both uris are normalised and then compared without regard to
                                // case, so different spellings of the same address still match.
                                uriMatch = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(
                                        AudioItem.normalizeUri(playingItem.uri));
                            }

                            boolean cached = activity.audioCacheService.isCached(audioUri);
                            if (cached) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                                // A pinned record whose local file is gone, or whose storage is
                                // not mounted, is marked as not merged. A pinned record whose file
                                // exists is left as it is.
                                if (cacheItem.pinned) {

                                    boolean fileAvailable = false;
                                    if ((externalStorageAvailable) && (activity.audioCacheService != null)) {

                                        if ((cacheItem.filePath != null) && (cacheItem.filePath.length() > 0)) {

                                            String cacheFilePath = activity.audioCacheService.getLocalPath(audioUri);
                                            File cacheFile = new File(cacheFilePath);
                                            if (cacheFile.exists()) {

                                                fileAvailable = true;
                                            }
                                        }
                                    }
                                    if (!fileAvailable) {

                                        activity.audioCacheService.setMerged(audioUri, false);
                                        changed = true;
                                    }
                                } else if (CacheItem.CacheState.DOWNLOADED == cacheItem.state) {

                                    boolean fileAvailable = false;
                                    if ((externalStorageAvailable) && (activity.audioCacheService != null)) {

                                        if ((cacheItem.filePath != null) && (cacheItem.filePath.length() > 0)) {

                                            String cacheFilePath = activity.audioCacheService.getLocalPath(audioUri);
                                            File cacheFile = new File(cacheFilePath);
                                            if (cacheFile.exists()) {

                                                fileAvailable = true;
                                            }
                                        }
                                    }
                                    if (fileAvailable) {

                                        activity.audioCacheService.setMerged(audioUri, true);
                                    } else {

                                        activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued download starts only while the device is online, and
                                // only for a stream that is not live. Downloads for other items
                                // stay queued.
                                if (connected && (CacheItem.CacheState.QUEUED == cacheState)) {

                                    if ((audioItem.isStream()) && (!audioItem.streamInfo.isLive())) {

                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((CacheItem.CacheState.PLAYING == cacheState) ||
                                    (CacheItem.CacheState.STREAMING == cacheState)) {

                                    if (!playlistMatch || !uriMatch) {

                                        activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The row that is playing gets its status from the service: STREAMING
                            // or PLAYING while it plays, PAUSED while it is paused. When the
                            // service is in neither state, the record keeps the value set above.
                            if (playlistMatch && uriMatch) {

                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {

                                        activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
                                    } else {

                                        activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()){

                                    activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {

                    int trackCount = activity.playlist.size();
                    for (int trackNumber = 0; (trackNumber < trackCount) && !isCancelled(); trackNumber++) {

                        AudioItem audioItem = activity.playlist.getItem(trackNumber);
                        if (audioItem != null) {

                            String audioUri = audioItem.uri;
                            boolean cached = activity.audioCacheService.isCached(audioUri);
                            if (cached) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                                if (cacheItem.pinned) {

                                    boolean fileAvailable = false;
                                    if ((externalStorageAvailable) && (activity.audioCacheService != null)) {

                                        if ((cacheItem.filePath != null) && (cacheItem.filePath.length() > 0)) {

                                            String cacheFilePath = activity.audioCacheService.getLocalPath(audioUri);
                                            File cacheFile = new File(cacheFilePath);
                                            if (cacheFile.exists()) {

                                                fileAvailable = true;
                                            }
                                        }
                                    }
                                    if (!fileAvailable) {

                                        activity.audioCacheService.setMerged(audioUri, false);
                                        changed = true;
                                    } else {

                                        continue;
                                    }
                                } else if (CacheItem.CacheState.DOWNLOADED == cacheItem.state) {

                                    boolean fileAvailable = false;
                                    if ((externalStorageAvailable) && (activity.audioCacheService != null)) {

                                        if ((cacheItem.filePath != null) && (cacheItem.filePath.length() > 0)) {

                                            String cacheFilePath = activity.audioCacheService.getLocalPath(audioUri);
                                            File cacheFile = new File(cacheFilePath);
                                            if (cacheFile.exists()) {

                                                fileAvailable = true;
                                            }
                                        }
                                    }
                                    if (fileAvailable) {

                                        activity.audioCacheService.setMerged(audioUri, true);
                                    } else {

                                        activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {


        }

        @Override
        protected final void onPostExecute(Boolean changed) {

            // A cancelled pass does not touch the list. This matters because runCacheTask cancels
            // the old task just before starting a new one.
            if (!isCancelled()) {

                if (changed &&
                        (activity.recyclerView != null)) {

                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {

                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {


        }

        @Override
        public void onReceive(Context context, Intent intent) {


        }
    }

    /**
     * Receives playback broadcasts from the audio service. Each broadcast is ignored unless the
     * service is playing this screen's playlist, so another screen's playback never changes this
     * player bar.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {

                return;
            }

            if ("com.zenmevik.gematakbirremix.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.zenmevik.gematakbirremix.extra.STATE");
                intent.getIntExtra("com.zenmevik.gematakbirremix.extra.PLAYER_TYPE", 0);

                // The state extra is turned into an enum with valueOf, which throws if the extra
                // is null or is not a known state name.
                switch (AudioService.PlaybackState.valueOf(state)) {

                    // While a track prepares, the bar shows the service's title, shows the pause
                    // button, stops blinking and resets the progress to 0:00.
                    case Preparing:

                        if (audioService != null) {

                            setTrackTitle(audioService.getTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        if (seekBar != null) {

                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                    {
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        break;
                    }
                    // Pausing shows the play button and starts the time-text blink.
                    case Paused:

                        updatePlayPauseButtons(false);
                        startStatusBlink();
                        break;
                    case Stopped:

                        // onStop sets seekBar to null, so a stop broadcast that arrives later
                        // looks the view up again before resetting it.
                        if (seekBar == null) {

                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {

                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        // A real title is cleared on stop. If the bar already shows the no_track
                        // text, it is left alone.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after every state change, because each row shows its own
                // playback status.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            } else if ("com.zenmevik.gematakbirremix.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {

                    int seekPosition = intent.getIntExtra("com.zenmevik.gematakbirremix.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.zenmevik.gematakbirremix.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText = intent.getStringExtra("com.zenmevik.gematakbirremix.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {

                    nowPlayingText = getString(R.string.no_track);
                } else {

                    if (audioService != null) {

                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {

                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.zenmevik.gematakbirremix.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.zenmevik.gematakbirremix.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.zenmevik.gematakbirremix.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        public SetRingtoneReceiver() {


        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.zenmevik.gematakbirremix.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.zenmevik.gematakbirremix.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives results from the playlist manager. A loaded or expanded playlist replaces this
     * screen's playlist and is passed on to the service. A missing saved playlist starts an
     * expansion. A failed expansion ends the refresh animation.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        public PlaylistManagerReceiver() {


        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.zenmevik.gematakbirremix.Audio528860.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist is replaced: true when the service has no
                // playlist or its playlist matches the current one. With no service connected it
                // stays false, so the later call through audioService is not reached.
                boolean playlistPlaying = false;
                if (audioService != null) {

                    if (audioService.getPlaylist() != null) {
                        playlistPlaying = audioService.getPlaylist().matches(playlist);
                    } else {
                        playlistPlaying = true;
                    }
                }
                // The repeat and shuffle modes come from preferences and are written over the
                // loaded playlist's values, so a loaded file cannot change the user's chosen
                // modes.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.PlaybackMode oldPlaybackMode = getShuffleMode();
                Playlist loadedPlaylist = Audio528860_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.playbackMode = oldPlaybackMode;

                    // The new playlist is first synced with the service, which keeps the current
                    // track, and then shown. After that, the icons are redrawn and the playlist is
                    // saved back through the manager.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    // If the service was playing the old version of this playlist, or had none, it
                    // now gets the loaded object with startIndex 0.
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerControls();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (AudioService.PlaybackState.Paused == audioService.getState()) {
                                startStatusBlink();
                            }
                        }
                    }
                }
            } else if ("com.zenmevik.gematakbirremix.Audio528860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved playlist could be used, so the playlist is built again from the
                // resource track lists.
                expandPlaylist();
            } else if ("com.zenmevik.gematakbirremix.Audio528860.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // The same takeover as for a loaded playlist, but without a save from here,
                // because the expand request already asks the manager to save. The refresh
                // animation stops even if no playlist came back.
                boolean playlistPlaying = false;
                if (audioService != null) {

                    if (audioService.getPlaylist() != null) {
                        playlistPlaying = audioService.getPlaylist().matches(playlist);
                    } else {
                        playlistPlaying = true;
                    }
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.PlaybackMode oldPlaybackMode = getShuffleMode();
                Playlist loadedPlaylist = Audio528860_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.playbackMode = oldPlaybackMode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.zenmevik.gematakbirremix.Audio528860.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.zenmevik.gematakbirremix.Audio528860.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString = intent.getStringExtra("com.zenmevik.gematakbirremix.PlaylistManager.extra.STATUS");
                if (statusString != null) {

                    // The status extra becomes a PlaylistStatus with valueOf. Only a failed
                    // expansion needs an answer here, which is to stop the refresh animation that
                    // expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {

        return navigationHelper.canNavigate(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {

        // The same array that onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio528860_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    private boolean isPlayingThisPlaylist() {

        // False whenever the service or the playlist is missing. Otherwise the two are compared
        // with Playlist.matches.
        boolean result = ((audioService != null) && (playlist != null)) &&
                (playlist.matches(audioService.getPlaylist()));
        return result;
    }

    private boolean canWriteSystemSettings() {

        boolean canWrite = true;
        // Before API 23 (M) there is no separate permission to write system settings, so the
        // answer is true. From M on, Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasPhoneService() {

        // If there is no TelephonyManager, the device is assumed to have phone service. A phone
        // type of PHONE_TYPE_NONE means the device has no voice radio, and then the ringtone
        // option is left out or refused.
        boolean hasPhoneService = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {

            hasPhoneService = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhoneService;
    }

    /**
     * If the refresh menu item exists, its action view becomes the progress layout. If not, the
     * request is remembered in progressWhenReady and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {

        if (refreshMenuItem != null) {

            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {

            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {

            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play or pause buttons in line with the service. The
     * seek bar is looked up again on each call, because onStop sets the cached reference to null.
     * When the service is not playing this playlist, everything resets to 0:00 and the no_track
     * text, and the rows are redrawn.
     */
    private void refreshPlayerControls() {

        // The same one-second interval that progressUpdater uses to post itself again.
        final int SEEKBAR_UPDATE_INTERVAL = 1000;

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if ((audioService != null) && isPlayingThisPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    // The seek bar's maximum is the service's duration, so progress values use the
                    // same units as getPosition and seekTo.
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is written only when no title view is cached, or when
                    // the bar shows nothing or no_track. playTrackAt sets trackTitleView to null
                    // for this reason, so the newly chosen track's title is always written.
                    // Otherwise a now-playing or error text stays on screen.
                    if ((trackTitleView == null) || ((statusText == null) ||
                            statusText.equals(getString(R.string.no_track)))) {

                        setTrackTitle(audioService.getTitle());
                    }

                    int seekPosition = audioService.getPosition();
                    String currentTimeText;
                    if (-1 != seekPosition) {

                        seekBar.setProgress(seekPosition);
                        currentTimeText = TimeFormat.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);

                    String totalTimeText;
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    if (-1 != duration) {

                        totalTimeText = TimeFormat.format(duration);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setTotalTimeText(totalTimeText);

                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(progressUpdater, SEEKBAR_UPDATE_INTERVAL);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every refresh. It seeks only for changes made by the
                // user, and only if this playlist is still the one playing when the change
                // happens. The time text follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser) {

                            if (audioService != null) {

                                if (isPlayingThisPlaylist()) {

                                    audioService.seekTo(progress);
                                }
                                String currentTimeText = TimeFormat.format(progress);
                                setCurrentTimeText(currentTimeText);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopStatusBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * iconColor -1 means the colour should come from the toolbar theme. If the theme attribute
     * does not resolve, activeIconColor keeps its earlier value. The inactive colour is the active
     * one adjusted by ThemeUtils for the toolbar theme, or the active colour itself when there is
     * no theme.
     */
    private void applyColorTheme(int iconColor) {

        if (-1 == iconColor) {

            int toolbarResID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (0 != toolbarResID) {

                iconColor = ThemeUtils.getBaseColor(ThemeUtils.getTheme(this, toolbarResID));
                activeIconColor = iconColor;
            }
        } else {

            activeIconColor = iconColor;
        }
        inactiveIconColor = activeIconColor;

        int toolbarResID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (0 != toolbarResID) {
            inactiveIconColor = ThemeUtils.adjustColor(ThemeUtils.getTheme(this, toolbarResID), activeIconColor);
        }

        // The play and pause buttons, the previous and next buttons, the title and both time texts
        // use the active colour. The shuffle and repeat indicators start with the inactive colour
        // until their update methods choose a colour for the current mode.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {

            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {

            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {

            textView.setTextColor(activeIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {

            textView.setTextColor(activeIconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {

            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {

            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {

            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {

            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {

            textView.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks that writing can go ahead and then starts SetRingtoneService with the item, the
     * playlist folder and the sound type. Each failed check shows its own toast, in this order:
     * storage not mounted, no playlist, no item at that index, live stream, and ringtone on a
     * device with no phone service.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {

        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts here; a read-only mount is refused, since the service writes
        // the sound file.
        boolean canSetRingtone = Environment.MEDIA_MOUNTED.equals(state);

        if (canSetRingtone) {

            if (playlist != null) {

                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {

                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {

                    if (!audioItem.streamInfo.isLive()) {

                        // Only the ringtone type needs phone service. Notification and alarm
                        // sounds are allowed on any device.
                        if (hasPhoneService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {

                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.zenmevik.gematakbirremix.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.zenmevik.gematakbirremix.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.zenmevik.gematakbirremix.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {

                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {

                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {

                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into its display label. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException, and the callers here pass only those
     * three.
     */
    private String getSoundTypeLabel(int ringtoneType) {

        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:

                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:

                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:

                labelId = R.string.alarm_sound;
                break;
            default:

                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    /**
     * The playlist is handed over through setCurrentPlaylist before the service is started, so the
     * manager finds it when the SAVE action arrives.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.zenmevik.gematakbirremix.Audio528860.PlaylistManager.action.SAVE", null,
                this, Audio528860_PlaylistManager.class);
        intent.putExtra("com.zenmevik.gematakbirremix.PlaylistManager.extra.FILENAME",
                "Audio528860_playlist.json");

        Audio528860_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    /**
     * Handles the player bar buttons. Play and pause go to the service as intents, and play first
     * hands this screen's playlist to the service. Previous and next are sent to the service while
     * it plays this playlist; otherwise they only move this list's selection.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {

            int viewId = view.getId();

            if (R.id.play == viewId) {

                if (audioService != null) {

                    // The service gets this playlist before the play intent is sent, so the track
                    // index in the intent refers to this list. Without a playlist the index sent
                    // is 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio528860.this, audioService.getClass());
                    intent.putExtra("com.zenmevik.gematakbirremix.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zenmevik.gematakbirremix.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (R.id.pause == viewId) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Audio528860.this, audioService.getClass());
                    startService(intent);
                }
            } else if (R.id.stop == viewId) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio528860.this, audioService.getClass());
                    startService(intent);
                }
            } else if (R.id.prev == viewId) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // When this playlist is not the one playing, previous and next only move the
                    // local current index and redraw the rows. Nothing starts playing.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (R.id.next == viewId) {
                if (isPlayingThisPlaylist()) {

                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {

                        playlist.advance(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (R.id.indicator_shuffle == viewId) {
                // Shuffle switches between SEQUENTIAL and SHUFFLE. Repeat goes round OFF, then
                // ONE_TRACK, then ALL_TRACKS, then OFF again. Each change shows a toast that names
                // the new mode.
                if (getShuffleMode() == Playlist.PlaybackMode.SEQUENTIAL) {

                    setShuffleMode(Playlist.PlaybackMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {

                    setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (R.id.indicator_repeat == viewId) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {

                    case OFF:

                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:

                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:

                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {

        // Negative positions are ignored, including RecyclerView.NO_POSITION, which is -1.
        if (position >= 0) {

            playTrackAt(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Plays the track at index. The index is first made current in this playlist, and the item is
     * read through the adapter's playlist. Nothing is sent when there is no adapter item or no
     * connected service.
     */
    private void playTrackAt(int index) {

        if (playlist != null) {

            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = null;
        if (adapter != null) {

            if (adapter.playlist != null) {

                audioItem = adapter.playlist.getItem(index);
            }
        }

        if (audioItem != null) {

            if (audioService != null) {

                // startIndex is set to 0 and the resume flag is turned off before the play intent
                // goes out, the same steps as in the context-menu play, pause and stop actions.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setResumeFlag(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio528860.this, audioService.getClass());
                intent.putExtra("com.zenmevik.gematakbirremix.extra.TRACK_INDEX", index);
                startService(intent);
                // Setting this to null makes refreshPlayerControls write the new track's title
                // over whatever text was on screen.
                trackTitleView = null;
                // If the service is not bound, this binds with the play intent, and the connection
                // callback refreshes the controls. If it is bound, they are refreshed here.
                if (!serviceBound) {
                    serviceBindPending = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerControls();
                }
            }
        }
    }

    /**
     * Builds a row's context menu. The group id picks the action handled in onContextItemSelected,
     * and the item id is the row's track number. Nothing is added for an index outside the
     * playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackNumber) {
        if ((playlist != null) && playlist.isValidIndex(trackNumber)) {
            AudioItem audioItem = playlist.getItem(trackNumber);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackNumber, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both its menu switch and a phone radio. The notification,
            // alarm and share entries need only their switches.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, trackNumber, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, trackNumber, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, trackNumber, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackNumber, 0, R.string.audio_context_menu_share);
            }
            if (audioItem != null) {
                addTrackActionMenuItems(menu, audioItem, trackNumber);
            }
        }
    }

    /**
     * Adds the row's download and playback actions, groups 11 to 19, where their handlers act: a
     * stream that is neither live nor cached can be downloaded, a queued or running download
     * cancelled, the playing row paused, stopped or rewound, any other row played, and a cached
     * file deleted.
     */
    private void addTrackActionMenuItems(ContextMenu menu, AudioItem audioItem, int trackNumber) {
        boolean cached = false;
        if ((audioCacheService != null) && (audioCacheService.cacheMap != null)) {
            cached = audioCacheService.isCached(audioItem.uri);
            CacheItem.CacheState state = audioCacheService.cacheMap.getState(audioItem.uri);
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                menu.add(13, trackNumber, 0, R.string.audio_context_menu_cancel_download);
            } else if (audioItem.isStream() && !audioItem.streamInfo.isLive() && !cached) {
                menu.add(11, trackNumber, 0, R.string.audio_context_menu_download);
                menu.add(12, trackNumber, 0, R.string.audio_context_menu_download_later);
            }
        }
        if (isPlayingThisPlaylist() && playlist.isPlayingAt(trackNumber)) {
            if (audioService.isPlaying()) {
                menu.add(16, trackNumber, 0, R.string.audio_context_menu_pause);
            }
            menu.add(17, trackNumber, 0, R.string.audio_context_menu_stop);
            menu.add(18, trackNumber, 0, R.string.audio_context_menu_rewind);
        } else {
            menu.add(15, trackNumber, 0, R.string.audio_context_menu_play);
        }
        if (cached) {
            menu.add(19, trackNumber, 0, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Carries out a row's context-menu action. The item id is the track number and the group id is
     * the action. An id of -1 was not set by this menu and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        if (position == -1) {

            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        Intent intent;
        int itemType = item.getGroupId();
        switch (itemType) {

            case 6: // track info

                if (playlist != null) {

                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {

                        audioItem.streamInfo.isLive();
                        // Storing the item and then calling showDialog(3) makes onPrepareDialog
                        // start the right info task for it.
                        pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case 1: // ringtone

                if (ringtoneMenuEnabled) {

                    // If system settings cannot be written yet, the user is first sent to the
                    // write-settings screen. onActivityResult then carries on with the same type
                    // and track.
                    if (canWriteSystemSettings()) {

                        setSoundWithPermission(1, position);
                    } else {

                        requestWriteSettingsAndSet(1, position);
                    }
                }
                return true;
            case 2: // notification sound

                if (notificationMenuEnabled) {

                    if (canWriteSystemSettings()) {

                        setSoundWithPermission(2, position);
                    } else {

                        requestWriteSettingsAndSet(2, position);
                    }
                }
                return true;
            case 3: // alarm sound

                if (alarmMenuEnabled) {

                    if (canWriteSystemSettings()) {

                        setSoundWithPermission(3, position);
                    } else {

                        requestWriteSettingsAndSet(3, position);
                    }
                }
                return true;
            case 4: // share

                if (shareMenuEnabled) {

                    intent = null;
                    if (playlist != null) {

                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {

                            String shareText = buildTrackLabel(audioItem);
                            // If the item gives no label, the share text falls back to
                            // listening_to with this screen's title.
                            if (shareText.length() == 0) {

                                shareText = getString(R.string.listening_to,
                                        AndromoActivityRegistry.getTitle(this, activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {

                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {

                        startActivity(intent);
                    }
                }
                return true;
            case 11: // download, then play

                if (playlist != null) {

                    audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isStream() && !audioItem.streamInfo.isLive()) {

                        // Set up to download the track and then play it. The play intent is
                        // wrapped in a PendingIntent under a fresh request code. A second
                        // PendingIntent that reloads this playlist file gets another fresh code,
                        // so the two cannot replace each other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent cacheIntent = new Intent("com.zenmevik.gematakbirremix.audio.action.PLAY",
                                null, this, AudioService.class);
                        cacheIntent.putExtra("com.zenmevik.gematakbirremix.extra.TRACK_INDEX", position);
                        cacheIntent.putExtra("com.zenmevik.gematakbirremix.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            cacheIntent.putExtra("com.zenmevik.gematakbirremix.extra.PLAYLIST_ID",
                                    currentPlaylist.playlistId);
                        }
                        cacheIntent.putExtra("com.zenmevik.gematakbirremix.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio528860_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            cacheIntent.putExtra("com.zenmevik.gematakbirremix.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio528860_PlaylistManager.createLoadIntent(this, "Audio528860_playlist.json");
                        cacheIntent.putExtra("com.zenmevik.gematakbirremix.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, cacheIntent, 0);
                        // If no PendingIntent can be made, a toast is shown and no download
                        // starts.
                        if (pendingIntent == null) {

                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download is started directly.
                        // Otherwise a DOWNLOAD intent carries the uri, the autoplay flag and the
                        // play PendingIntent to the service.
                        if (audioCacheService != null) {

                            audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {

                            intent = new Intent("com.zenmevik.gematakbirremix.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zenmevik.gematakbirremix.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.zenmevik.gematakbirremix.extra.AUTOPLAY", true);
                            intent.putExtra("com.zenmevik.gematakbirremix.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12: // download for later

                if (playlist != null) {

                    audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isStream() && !audioItem.streamInfo.isLive()) {

                        // The same two paths as the download-then-play case, with no autoplay
                        // intent, and AUTOPLAY set to false on the intent path.
                        if (audioCacheService != null) {

                            audioCacheService.download(audioItem.uri);
                        } else {

                            intent = new Intent("com.zenmevik.gematakbirremix.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zenmevik.gematakbirremix.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.zenmevik.gematakbirremix.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 13: // cancel a queued or running download

                if ((playlist != null) && (audioCacheService != null)) {

                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {

                        AudioCacheService cacheService = audioCacheService;
                        String uri = audioItem.uri;
                        if ((cacheService.cacheMap != null) && (uri != null) && (uri.length() > 0)) {

                            CacheItem.CacheState state = cacheService.cacheMap.getState(uri);
                            // A cancel is sent only while the record is still queued or
                            // downloading. FileDownloader gets the uri, the current time and the
                            // cache file name, and the cache service starts it.
                            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {

                                intent = new Intent("com.zenmevik.gematakbirremix.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.zenmevik.gematakbirremix.extra.FROM_URI", uri);
                                intent.putExtra("com.zenmevik.gematakbirremix.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                intent.putExtra("com.zenmevik.gematakbirremix.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFile);
                                cacheService.startService(intent);
                            }
                        }
                    }
                }
                return true;
            case 14:
            case 15: // play

                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: // pause

                // Pause, stop and rewind act only when this playlist is the service's and the row
                // is the one playing. A stale menu for another row does nothing.
                if ((audioService != null) && (playlist != null)) {

                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isPlayingAt(position)) {
                        audioService.startIndex = 0;
                        audioService.setResumeFlag(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                Audio528860.this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17: // stop

                if ((audioService != null) && (playlist != null)) {
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isPlayingAt(position)) {

                        audioService.startIndex = 0;
                        audioService.setResumeFlag(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                Audio528860.this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 18: // rewind and reset the cache priority

                if ((audioService != null) && (playlist != null)) {

                    boolean cacheUpdated = false;
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isPlayingAt(position)) {

                        audioService.startIndex = 0;
                        audioService.setResumeFlag(false);
                        // The playing track seeks to 0, and its stored progress is reset in the
                        // cache. For any other row only the stored progress is reset. Either way
                        // the rows are redrawn.
                        audioService.seekTo(0);

                        if (audioCacheService != null) {

                            audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                        }
                        cacheUpdated = true;
                    } else if (audioCacheService != null) {

                        audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                        cacheUpdated = true;
                    }
                    if (cacheUpdated) {

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19: // delete the cached file

                if (playlist != null) {

                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {

                        // The file is deleted through the bound cache service, or, when it is not
                        // bound, through a DELETE intent.
                        if (audioCacheService != null) {

                            audioCacheService.delete(audioItem.uri);
                        } else {

                            intent = new Intent("com.zenmevik.gematakbirremix.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.zenmevik.gematakbirremix.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:

                return super.onContextItemSelected(item);
        }
    }

    /**
     * Explains why system settings must be writable, then opens that settings screen for this
     * package with request code 50. The type and track are stored first so onActivityResult can
     * continue. Cancel or dismissing the dialog drops them.
     */
    private void requestWriteSettingsAndSet(int type, int position) {

        pendingRequestCode = type;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {


            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.zenmevik.gematakbirremix"));
                        startActivityForResult(intent, 50);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:

                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            // Returning from the settings screen, the permission is checked again. If it was
            // granted and a request is waiting, the storage permission step follows. If not, the
            // waiting request is dropped.
            case 50: // returned from the write settings screen

                if (canWriteSystemSettings()) {

                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {

                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {

                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * The answer to the storage permission request. Codes 1 to 3 set the matching sound for
     * pendingTrackIndex if the permission was granted. Other codes go to the superclass. The
     * waiting request is always cleared afterwards, whether granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:

                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:

                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:

                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds the screen: it inflates the player bar, wires the buttons and the list, finds this
     * screen's index, restores saved state, reads the auto-play extra, and then gets a playlist by
     * loading, by building it from resources, or by waiting for a manager task that is already
     * running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio528860_activity_title);

        // The player bar layout is inflated into the stub before any of its buttons are looked up.
        // Otherwise the lookups below would return null.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {

            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {

                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {

            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {

            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {

            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {

            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {

            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {

            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {

            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {

            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //Find this activity's position in the list of parent classes.
        if (activityIndex == -1) {

            // A class-name entry matches when the package name, a dot and the entry together equal
            // this class's full name. If none matches, activityIndex stays -1.
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int n = 0; n < classNames.length; n++) {

                if (className.equals(prefix + classNames[n])) {

                    index = n;
                    break;
                }
            }
            activityIndex = index;
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {

            // A pending info item counts as an info display in progress. Together with
            // showingTrackInfo, it makes the playlist load below pass 0 instead of the one-day
            // age.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBad7HtmlUri = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {

                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is written back to the bar at once.
            if (statusText != null) {

                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {

            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {

            // -1 means the launch asked for no particular track. autoPlayPending is cleared, so
            // only an explicit index can start playback from the launch.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is not already loading or expanding, this screen starts the work itself.
        // An expandable playlist is loaded from its saved file, and the result arrives as a
        // broadcast. Any other playlist is built at once from the four resource string arrays and
        // shown.
        if (!Audio528860_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {

                needRefreshAction = true;
                // 86400000 ms is one day, 24 × 60 × 60 × 1000.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } else {

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio528860/playlist_969314_763603_528860";
                builder.trackSource = Playlist.PlaylistBuilder.TrackSource.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio528860_track_files),
                        resources.getStringArray(R.array.Audio528860_track_titles),
                        resources.getStringArray(R.array.Audio528860_track_descriptions),
                        resources.getStringArray(R.array.Audio528860_track_types));
                builder.loadSource = Playlist.LoadSource.AUTOMATIC;
                // The built playlist takes its shuffle and repeat modes from preferences.
                builder.playbackMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityName = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        } else {

            // The manager is already busy, so its broadcast will bring the playlist. On a fresh
            // start the expandable flags are worked out here, while a restore keeps the saved
            // ones. A running expansion shows the refresh animation.
            if (savedInstanceState == null) {

                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio528860_PlaylistManager.isExpanding(this)) {

                startRefreshAnimation();
            }
        }

        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {

            displayRotation = display.getRotation();
        }

        // -1 makes the colours come from the toolbar theme until onToolbarSwatchReady passes a
        // colour.
        applyColorTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the action bar with its share icon, or removed entirely.
        if (shareMenuVisible) {

            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {

                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {

            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for an expandable playlist. If an animation was asked for
        // before the menu existed, it starts now that the item has been found.
        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {

                startRefreshAnimation();
            }
        } else {

            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean handled = super.onCreateOptionsMenu(inflater, menu, false);

        return handled;
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the modes in preferences. Any repeat
     * mode other than ONE_TRACK or ALL_TRACKS ticks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {

            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {

                MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.PlaybackMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {

                    checkedItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {

            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {

                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:

                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:

                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {

                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {

            // The repeat entries act only when a playlist exists. Otherwise they are not handled
            // and go to the superclass.
            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_on:

                // The shuffle entries set the mode and then still pass the item on to the
                // superclass.
                setShuffleMode(Playlist.PlaybackMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:

                // Refresh saves the list position and playback state, then rebuilds the playlist
                // through the manager.
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            case R.id.share:

                String shareText = "";

                // While the service has a track, the share text is the service's title, unless
                // that title is empty or equal to no_track, plus the uri when the item shows it.
                // Otherwise the current row's label is used. If both are empty, the screen title
                // is used.
                if ((audioService != null) && audioService.hasTrack()) {

                    String title = audioService.getTitle();
                    if ((title != null) && (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track)))) {

                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isUriShown())) {

                        if (shareText.length() > 0) {

                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {

                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildTrackLabel(audioItem);
                }
                if (shareText.length() == 0) {

                    shareText = getString(R.string.listening_to,
                            AndromoActivityRegistry.getTitle(Audio528860.this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                break;
            default:

                handled = false;
        }

        if (!handled) {

            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Creates the two dialogs this screen manages: 2 shows track info and 3 shows a spinner while
     * info loads. Any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch(id) {

            case 2: // track info

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Closing the info dialog clears showingTrackInfo, so it is not
                                // reopened after recreation and onSaveInstanceState stops saving
                                // its scroll position.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;
                            }
                        })
                        .create();
                dialog = alertDialog;
                break;
            case 3: // loading track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Cancelling the loading dialog cancels the running info task, drops the
                        // pending item and removes the dialog. This happens only while a task
                        // exists.
                        if (currentInfoTask != null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:

                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills dialog 2 from the info fields each time it is shown, and starts the info load each
     * time dialog 3 is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {

            case 2:

                if (showingTrackInfo && (trackInfoView != null)) {

                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {

                        String trackInfoTitle = this.trackInfoTitle;
                        // A missing or empty title shows the track_has_no_title string.
                        if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {

                            trackInfoTitle = getString(R.string.track_has_no_title);
                        }
                        textView.setText(trackInfoTitle);
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView infoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each of the five sections (artist, album, year, statistics, description) has
                    // a heading, a line and a text view. All three are hidden when that section's
                    // text is null or empty, and shown with the text otherwise.
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {

                        if (headingView != null) {

                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {

                            lineView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {

                            infoTextView.setVisibility(View.GONE);
                        }
                    } else {

                        if (headingView != null) {

                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {

                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {

                            infoTextView.setText(trackInfoArtist);

                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {

                        if (headingView != null) {

                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {

                            lineView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {

                            infoTextView.setVisibility(View.GONE);
                        }
                    } else {

                        if (headingView != null) {

                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {

                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {

                            infoTextView.setText(trackInfoAlbum);

                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {

                        if (headingView != null) {

                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {

                            lineView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {

                            infoTextView.setVisibility(View.GONE);
                        }
                    } else {

                        if (headingView != null) {

                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {

                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {

                            infoTextView.setText(trackInfoYear);

                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {

                        if (headingView != null) {

                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {

                            lineView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {

                            infoTextView.setVisibility(View.GONE);
                        }
                    } else {

                        if (headingView != null) {

                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {

                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {

                            infoTextView.setText(trackInfoShoutcast);

                            infoTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    infoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {

                        if (headingView != null) {

                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {

                            lineView.setVisibility(View.GONE);
                        }
                        if (infoTextView != null) {

                            infoTextView.setVisibility(View.GONE);
                        }
                    } else {

                        if (headingView != null) {

                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {

                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoTextView != null) {

                            infoTextView.setText(trackInfoDescription);

                            infoTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {

                                // The scroll is posted so it runs after the text has been laid
                                // out. A scroll made before layout would have no content height to
                                // move within.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {

                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case 3:

                // Starts the task that fits the pending item. A live stream uses StreamInfoTask.
                // An asset file uses AssetInfoTask. Any other uri uses UrlInfoTask. Each task
                // reports back through the callback objects built with this activity.
                final AudioItem audioItem = pendingInfoItem;
                if (audioItem != null) {
                    if (audioItem.streamInfo.isLive()) {

                        // A live stream's details are fetched only when its uri differs from
                        // lastBad7HtmlUri; an equal uri shows the info with empty details straight
                        // away.
                        if (differsFromLastBad7Html(audioItem.uri)) {
                            pendingInfoItem = audioItem;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio528860_StreamInfoCallback(this, audioItem));
                            currentInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        } else {

                            showTrackInfo(audioItem, TrackDetails.empty());
                        }
                    } else {

                        pendingInfoItem = audioItem;
                        // Tags found, none found, or a failure: each has its own callback.
                        InfoCallback onResult = new Audio528860_MetadataCallback(this, audioItem);
                        Runnable onNoMetadata = new Audio528860_NoMetadataCallback(this, audioItem);
                        Runnable onFailure = new Audio528860_InfoFailureCallback(this);

                        // An asset uri is opened under the playlist folder when the folder is set.
                        // For folder "music" and uri "a.mp3", openFd opens "music/a.mp3".
                        if (audioItem.isAsset()) {

                            AssetInfoTask assetInfoTask = new AssetInfoTask(onResult, onNoMetadata, onFailure);
                            currentInfoTask = assetInfoTask;
                            try {

                                String uri = audioItem.uri;
                                if ((playlist.folder != null) && (!"".equals(playlist.folder))) {

                                    uri = playlist.folder + "/" + uri;
                                }
                                assetInfoTask.execute(getAssets().openFd(uri));
                            } catch (IOException e) {
                                e.printStackTrace();

                                currentInfoTask = null;
                                pendingInfoItem = null;
                                if (mainHandler != null) {

                                    mainHandler.post(new Runnable() {

                                        AudioItem loadedItem = audioItem;

                                        @Override
                                        public void run() {

                                            showTrackInfo(loadedItem, TrackDetails.empty());
                                        }
                                    });
                                }
                            }
                        } else {

                            UrlInfoTask urlInfoTask = new UrlInfoTask(onResult, onNoMetadata, onFailure);
                            currentInfoTask = urlInfoTask;
                            urlInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {

                    // With no pending item there is nothing to load. Removing the spinner is
                    // posted instead of run inside this prepare call.
                    if (mainHandler != null) {

                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {

                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:

                break;
        }
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause shows only when isPlaying is true and
     * the service plays this playlist; every other case shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean enableButtons = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {

            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {

            if (enableButtons) {

                playButton.setVisibility(View.GONE);
            } else {

                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {

            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {

            if (enableButtons) {

                pauseButton.setVisibility(View.VISIBLE);
            } else {

                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A newly loaded item's info opens scrolled to the top, as in showTrackInfo.
     */
    void refreshTrackInfoViews() {

        trackInfoScrollY = 0;
    }

    /**
     * The load has ended, so the state saved from now on holds the info to show again after a
     * restore, not a pending load.
     */
    void saveTrackInfoState() {

        currentInfoTask = null;
        pendingInfoItem = null;
    }

    /**
     * The same click listener handles OK and Cancel, and tells them apart by which. Dismissing the
     * dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {

        final AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create();
        dialog.show();
    }

    /**
     * A private preferences file holding the REPEAT_MODE and PLAYLIST_MODE entries.
     */
    private SharedPreferences getAppPreferences() {

        return getSharedPreferences("com.zenmevik.gematakbirremix.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode name, defaulting to OFF. valueOf throws for a stored name that
     * is not a mode. The playlist, service and OFF fallbacks are reached only when
     * getAppPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {

        SharedPreferences prefs = getAppPreferences();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {

            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {

            if (playlist != null) {

                return playlist.repeatMode;
            }
            if (audioService != null) {

                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * The same pattern as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default when
     * nothing is stored.
     */
    private Playlist.PlaybackMode getShuffleMode() {

        SharedPreferences prefs = getAppPreferences();
        Playlist.PlaybackMode playbackMode = null;

        if (prefs != null) {

            playbackMode = Playlist.PlaybackMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.PlaybackMode.SEQUENTIAL.name()));
        }
        if (playbackMode == null) {

            if (playlist != null) {

                return playlist.playbackMode;
            }
            if (audioService != null) {

                return audioService.getPlaybackMode();
            }
            playbackMode = Playlist.PlaybackMode.SEQUENTIAL;
        }

        return playbackMode;
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text is still saved
     * with the instance state and restored later.
     */
    private void setTrackTitle(String trackTitle) {

        statusText = trackTitle;

        if (trackTitleView == null) {

            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {

            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String timeText) {

        if (currentTimeView == null) {

            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {

            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {

        if (totalTimeView == null) {

            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {

            totalTimeView.setText(timeText);
        }
    }

    /**
     * The running flag stops a second post of the blink runnable while one is already scheduled.
     */
    private void startStatusBlink() {

        if (statusBlinker != null) {
            if (!statusBlinker.running) {
                statusBlinker.handler.postDelayed(statusBlinker.blinkRunnable, statusBlinker.interval);
                statusBlinker.running = true;
            }
        }
    }

    /**
     * Stopping needs currentTimeView to be known. It removes the runnable and leaves the time text
     * visible, even if a blink had just hidden it.
     */
    void stopStatusBlink() {

        if (statusBlinker != null) {
            if (currentTimeView != null) {
                statusBlinker.handler.removeCallbacks(statusBlinker.blinkRunnable);
                statusBlinker.running = false;
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A new repeat mode goes to the service, then to this playlist, then to the icon, and is then
     * saved to preferences with a synchronous commit. A toast shows only when a message is given,
     * so the options-menu path stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        if (audioService != null) {

            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {

            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {

            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {

                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private void setShuffleMode(Playlist.PlaybackMode playbackMode, String toastMessage) {

        // Switching on shuffle reshuffles this playlist. Switching it off only changes the mode.
        if (playlist != null) {

            playlist.playbackMode = playbackMode;
            if (playbackMode == Playlist.PlaybackMode.SHUFFLE) {

                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {

            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {

            servicePlaylist.playbackMode = playbackMode;
            if (playbackMode == Playlist.PlaybackMode.SHUFFLE) {

                //Reuse this activity's shuffle order when it fits the service's playlist.
                boolean retainOrder = false;
                // The service's playlist reuses this screen's shuffle order when that order's size
                // equals the service's item count, or when the service's list is empty. For
                // example, five items with a five-entry order are copied, while a four-entry order
                // makes the service shuffle on its own. The copy goes into a new ArrayList, so
                // later changes to one order do not change the other.
                if ((playlist != null) &&
                        (playlist.shuffleOrder != null)) {
                    if ((servicePlaylist.items == null) ||
                            (servicePlaylist.items.size() == 0) ||
                            (playlist.shuffleOrder.size() == servicePlaylist.items.size())) {

                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        retainOrder = true;
                    }
                }
                if (!retainOrder) {

                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playbackMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {

            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {

                prefsEditor.putString("PLAYLIST_MODE", playbackMode.name());
                prefsEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {

            showToast(toastMessage);
        }
    }

    /**
     * OFF, and any other value, shows the plain repeat icon in the inactive colour. ONE_TRACK
     * shows the repeat-one icon and ALL_TRACKS the plain icon, both in the active colour. The
     * final colour filter is applied last in every case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {

            int color = inactiveIconColor;
            switch (repeatMode) {

                case OFF:
                default:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:

                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIcon(Playlist.PlaybackMode playbackMode) {

        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        int color = inactiveIconColor;

        if (button != null) {

            // SEQUENTIAL sets the shuffle drawable and the inactive colour. SHUFFLE keeps the
            // current drawable and only switches to the active colour.
            switch (playbackMode) {
                case SEQUENTIAL:
                default:

                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:

                    color = activeIconColor;
                    break;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One Toast object is reused. A new message replaces the text on screen instead of adding
     * another toast, so quick repeated taps show only the latest mode.
     */
    private void showToast(String message) {

        if ((message != null) && (message.length() > 0)) {

            if (toast == null) {

                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {

                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. An empty playlist with
     * this screen's id and modes is first set as the manager's current playlist for the manager to
     * fill. The intent also asks the manager to save the result. The answer comes back as a
     * PLAYLIST_EXPANDED or ERROR broadcast, and the refresh animation runs until then.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.zenmevik.gematakbirremix.Audio528860.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio528860_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio528860/playlist_969314_763603_528860";
        builder.loadSource = Playlist.LoadSource.AUTOMATIC;
        builder.playbackMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityName = getClass().getName();
        Audio528860_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.zenmevik.gematakbirremix.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio528860_track_files);
        intent.putExtra("com.zenmevik.gematakbirremix.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio528860_track_titles);
        intent.putExtra("com.zenmevik.gematakbirremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio528860_track_descriptions);
        intent.putExtra("com.zenmevik.gematakbirremix.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio528860_track_types);
        intent.putExtra("com.zenmevik.gematakbirremix.PlaylistManager.extra.FILENAME",
                "Audio528860_playlist.json");
        intent.putExtra("com.zenmevik.gematakbirremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the playlist, restores the list position, runs any auto-play still waiting, and starts
     * a cache pass. The adapter is created once and only has its playlist swapped after that.
     */
    private void refreshTrackList() {

        if (recyclerView == null) {

            return;
        }

        if (recyclerView.getAdapter() == null) {

            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {

                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {

            // The list scrolls back to the "listIndex" saved by savePlaybackState, which defaults
            // to the first row.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {

                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (null != audioService)) {

            if (autoPlayTrackIndex >= 0) {

                boolean switching = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so auto-play starts when the service is active, or
                // when it is paused on a playlist that does not match this one. The launch index
                // is cleared either way, and autoPlayPending is cleared whenever a service is
                // present.
                if (((audioService.isActive() ||
                        (audioService.isPaused()) && !switching))) {

                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {

                boolean switching = playlist.matches(audioService.getPlaylist());
                if ((audioService.isActive() ||
                        (audioService.isPaused()) && !switching)) {

                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }

        if ((playlist != null) && (audioCacheService != null)) {

            runCacheTask();
        }
    }

    /**
     * Starts a pass that brings the cache records in line with the files and with playback,
     * cancelling one still running.
     */
    private void runCacheTask() {

        // An AsyncTask instance can run only once, so each pass uses a new task. A pass still
        // running is cancelled first, and its onPostExecute then skips the redraw.
        if (cacheTask != null) {

            cacheTask.cancel(true);
        }
        cacheTask = new PlaylistCacheTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, along with the
     * playlist's playback state name and current index. All three go to this activity's own
     * preferences with a synchronous commit.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {

                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {

                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {

                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {

                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A toolbar colour of -1 leaves the player bar background unchanged. The text colour is always
     * passed on, and applyColorTheme treats -1 as "take the colour from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {

        if (-1 != toolbarColor) {

            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {

                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColorTheme(toolbarTextColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {


    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Set when the activity is about to be recreated for a configuration change, and cleared
        // again in onPause.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the info dialog fields, the pending info item, the refresh flags and the bar title
     * under the keys onCreate reads back. The scroll position is read from the live dialog view
     * only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {

            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7HtmlUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {

            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {

                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * True from the moment showTrackInfo fills the fields until the info dialog is closed. It is
     * saved so a recreated screen knows the dialog was open.
     */
    boolean showingTrackInfo;


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the audio service with its START action and binds the cache service; the pending flags
     * stop a second bind. It then registers the playback, ringtone and playlist-manager receivers
     * on the local broadcast manager, so only broadcasts from inside this app reach them. Last, it
     * draws the player bar.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindPending) {

            serviceBindPending = true;
            Intent intent = new Intent("com.zenmevik.gematakbirremix.audio.action.START", null,
                Audio528860.this, AudioService.class);
            intent.putExtra("com.zenmevik.gematakbirremix.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound while the screen is started, for the download actions.
        if (!cacheServiceBound && !cacheServiceBindPending) {

            cacheServiceBindPending = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("com.zenmevik.gematakbirremix.broadcast.STATE_CHANGED");
            filter.addAction("com.zenmevik.gematakbirremix.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zenmevik.gematakbirremix.broadcast.POSITION_CHANGED");
            filter.addAction("com.zenmevik.gematakbirremix.broadcast.TRACK_CHANGED");
            filter.addAction("com.zenmevik.gematakbirremix.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio528860.AudioServiceReceiver();
            if (audioServiceReceiver != null) {

                this.localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    "com.zenmevik.gematakbirremix.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zenmevik.gematakbirremix.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {

                this.localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter(
                    "com.zenmevik.gematakbirremix.Audio528860.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zenmevik.gematakbirremix.Audio528860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zenmevik.gematakbirremix.Audio528860.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zenmevik.gematakbirremix.Audio528860.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zenmevik.gematakbirremix.Audio528860.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio528860.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {

                this.localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerControls();
    }

    /**
     * An expandable playlist is saved unless the manager is still saving or expanding. The cache
     * pass is cancelled, both services are unbound and the three receivers are unregistered.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable) {

            if (!Audio528860_PlaylistManager.isSavingOrExpanding(this)) {

               savePlaylist();
            }
        }

        if (cacheTask != null) {

            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still waiting for its connection, or one whose service disconnected, is
        // unbound too.
        if (serviceBound || serviceBindPending) {

            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (cacheServiceBound || cacheServiceBindPending) {

            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindPending = false;
            // The cache service reference is dropped so that nothing here uses it while unbound.
            // The download and delete actions then fall back to sending intents.
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {

            this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {

            this.localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {

            this.localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are set to null so that the next refresh or broadcast looks them up
        // again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // The list position and playback state are saved each time the screen pauses, so
        // refreshTrackList can restore the list position later.
        savePlaybackState();

        configChanging = false;
    }

    @Override
    protected void onDestroy() {

        // A running info task is cancelled, and the pending item is dropped whether or not a task
        // was running.
        if (currentInfoTask != null) {

            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Runs only for an expandable playlist, and reads the manager's last saved status. EXPANDED
     * leads to a new expansion. SAVED leads to a load with a maximum age of one day: 60 × 60 × 24
     * × 1000 = 86,400,000 ms. Any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {

            AdManager.resume();

            PlaylistStatus status = Audio528860_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {

                long maxAge = 60 * 60 * 24 * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

}
