package com.daldavan.djtiktok.djremix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlist files.
 *
 * After loading a playlist from a playlist file, this service sets the result as
 * the "current playlist" and hands it to the AudioService.
 *
 * Previous "current playlist" is discarded when the new playlist is loaded.
 *
 * This service also provides an intent for expanding the current playlist with the song
 * information stored in the app's resources.
 *
 * Besides for each operation the service sends a broadcast indicating the result of the operation.
 */
public class Audioplayer_1579634690_c3aaf720e9_PlaylistManager extends IntentService {

    /**
     * Last loaded playlist, which will be the current playlist in the app.
     */
    private static Playlist currentPlaylist;

    /**
     * Latest status of the service, accessible to both the UI and the service.  Stored in shared
     * preferences during each state transition.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Flag signaling if the current operation was cancelled. Should be checked between executing
     * operations that might take too long.
     */
    private volatile boolean cancelled;

    /** Broadcaster object, common to the loading and expansion operations.*/
    private LocalBroadcastManager broadcaster;

    /**
     * Loader object, which provides the methods to read and write a playlist file.
     */
    private volatile Playlist.PlaylistFile fileLoader;

    /**
     * Expander object, which provides the methods to read and transform the playlist data structure
     * to add full song metadata to its songs.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Default constructor
     */
    public Audioplayer_1579634690_c3aaf720e9_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1579634690_c3aaf720e9_PlaylistManager");
    }

    /**
     * Builds an intent to load a playlist from a file.
     *
     * @param context Context the intent is built for.
     * @param pathname Path name of the file containing the playlist.
     * @return The built intent.
     */
    static Intent createLoadIntent(Context context, String pathname) {
        Intent result = new Intent(
                ACTION_PLAYLIST_LOAD,
                null,
                context,
                Audioplayer_1579634690_c3aaf720e9_PlaylistManager.class
        );
        result.putExtra(EXTRA_PLAYLIST_FILE_NAME, pathname);
        // 0 disables the age check. When this extra is absent, onHandleIntent falls back to a
        // one-day limit instead.
        result.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    /**
     * Loads a playlist from a file.
     *
     * @param playlistPathName Path name of the file to load
     * @param maxAgeMillis Max age of a playlist to allow loading it, in milliseconds.
     *                     If 0, the age is ignored.
     * @return New loaded Playlist.
     * NULL if the loading fails.
     */
    private Playlist loadPlaylist(String playlistPathName, long maxAgeMillis) {
        Playlist result = null;

        this.fileLoader = new Playlist.PlaylistFile();
        if (this.fileLoader != null) {
            try {
                long now = System.currentTimeMillis();
                this.fileLoader.load(this, playlistPathName);
                // If the loader ends cancelled, no status is set here and null is returned; the
                // caller then tests for cancellation. A FAILED loader sets ERROR_LOADING.
                if (!this.fileLoader.isCancelled() &&
                        this.fileLoader.state != Playlist.PlaylistFile.PlaylistFileState.FAILED) {
                      // The age is measured from the time taken before load(), so reading time
                      // does not count. With the one-day default of 86400000 ms, a file stamped
                      // two days earlier has an age of 172800000, which is larger, so it is
                      // rejected as STALE. A max age of 0 always accepts the file.
                      long playlistAge = now - this.fileLoader.timestamp;
                      // do not load the playlist if it is older than maxAgeMillis
                      if (!(
                              maxAgeMillis > 0L &&
                                      (playlistAge < 0L ||
                                              playlistAge > maxAgeMillis)
                            )
                      ) {
                          result = new Playlist(this.fileLoader, this);
                          setStatus(PlaylistStatus.FRESH);
                          AudioService.onPlaylistLoaded(result);
                      } else {
                          // A negative age means the stored timestamp is later than the moment the
                          // load started. While an age limit is active, that is treated as stale
                          // as well.
                          setStatus(PlaylistStatus.STALE);
                      }
                } else if (this.fileLoader.state == Playlist.PlaylistFile.PlaylistFileState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Convenience method to get the current state of this intent service, without starting or
     * re-starting it.
     *
     * Does not use internal member status, so may be used independently from the lifecycle of the
     * service.
     *
     * @param wrapper Wrapper of an execution context, in order to access to Shared Preferences.
     * @return      Current state, according to Shared Preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sp = wrapper.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE
        );
        if (sp != null) {
            if (sp.contains(STATUS_PREFERENCE_KEY)) {
                // valueOf() throws IllegalArgumentException if the stored text is not the name of
                // a PlaylistStatus constant. A renamed or removed constant would break reading a
                // previously saved status.
                result = PlaylistStatus.valueOf(
                        sp.getString(
                                STATUS_PREFERENCE_KEY,
                                PlaylistStatus.UNKNOWN.name()
                        )
                );
            }
        }

        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the "current playlist".
     *
     * @param playlist Playlist to set as the "current playlist"
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the current status of the intent service to shared preferences.
     *
     * @param status    Status to save
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREFERENCE_KEY, status);
    }

    /**
     * Saves the a status to shared preferences. Validation of the status to save is in charge of
     * the caller.
     *
     * The status must be saved so other components may read the Service status it without binding
     * to it.
     * @param preferenceKey Key to associate to the preference value
     * @param status        Status to store in shared preferences
     */
    private void saveStatus(String preferenceKey, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE
        );
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(preferenceKey, status.name());
                // commit() writes synchronously, so getStatus() called from other components sees
                // the new value as soon as this returns. Blocking is acceptable because the status
                // is set from the worker thread of onHandleIntent.
                spe.commit();  // instead of spe.apply()
            }
        }
    }

    /**
     * Sends a broadcast indicating that there was an error executing some operation.
     * This method just wraps common code to all the operations.
     *
     * @param fileName Name of the relevant file, if any.
     * @param playlistId Playlist Id, if any.
     */
    private void broadcastError(String fileName, String playlistId) {
        // prepare activity counterpart of the service, for the time an activity is listening
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(RESULT_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The stored status tells receivers which operation failed and how.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_FILE_NAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends a broadcast indicating that the playlist was saved to a file.
     *
     * @param pathName Name of the file
     */
    private void broadcastPlaylistSaved(String pathName) {
        // prepare activity counterpart of the service, for the time an activity is listening
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(RESULT_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_FILE_NAME, pathName);
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Fast response to signal the caller whether this thread is running now or not.
     *
     * @return True if the current status of the intent service is LOADING or EXPANDING,
     *         regardless the execution mode.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        // EXPANDING counts as loading as well. isSaving() also counts it.
        PlaylistStatus currentStatus = getStatus(wrapper);
        return (
                currentStatus == PlaylistStatus.LOADING ||
                currentStatus == PlaylistStatus.EXPANDING
        );
    }

    /**
     * Fast response to signal the caller whether this thread is running now or not.
     *
     * @return True if the current status of the intent service is SAVING or EXPANDING,
     *         regardless the execution mode.
     */
    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus currentStatus = getStatus(wrapper);
        return (
                currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING
        );
    }

    /**
     * Fast response to signal the caller whether this thread is running now or not.
     *
     * @return True if the current status of the intent service is EXPANDING,
     * regardless the execution mode.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Getter giving access to the last playlist loaded (and expanded if expansion was
     * requested).
     *
     * @return Last playlist loaded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called by the system when the service is no longer used and is being removed. Do not call
     * this method directly.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING) { // not relevant for save; is a very short op
            if (this.fileLoader != null && (this.fileLoader.state == Playlist.PlaylistFile.
                            PlaylistFileState.PENDING ||
                            this.fileLoader.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING
            )) {
                // Marking the loader CANCELLED lets the load path see isCancelled() and report
                // CANCELLED_LOADING.
                this.fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }
        if (this.playlistExpander != null && (this.playlistExpander.state == Playlist.
                PlaylistExpander.PlaylistExpanderState.PENDING ||
                this.playlistExpander.state == Playlist.PlaylistExpander.PlaylistExpanderState.RUNNING
        )) {
            // cancel expansion
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called automatically by the system when calling context invokes the service with an Intent,
     * in response to a call to startService(Intent).
     * Do not call this method directly.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_LOAD.equals(action)) {

                // LOADING is stored first, so isLoading() reports true to other components for the
                // whole operation.
                setStatus(PlaylistStatus.LOADING);

                // get parameters; the max age defaults to one day
                String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILE_NAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // A missing or empty name still gets an error broadcast, so a listener waiting for
                // a result is not left waiting.
                if (filename == null || ("").equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    /// send broadcast with error, so event activities do not wait indefinitely
                    broadcastError(filename, null);

                } else {

                    // load the playlist
                    Playlist thisPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes precedence over a loaded result. If any cancel flag is
                    // set, currentPlaylist is not replaced and only the error broadcast is sent.
                    if (cancelled ||
                            (
                                    this.fileLoader != null &&
                                            this.fileLoader.isCancelled()
                            ) ||
                                (
                                        this.playlistExpander != null &&
                                             this.playlistExpander.isCancelled()
                                )) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        /// send broadcast with error, so event activities do not wait indefinitely
                        broadcastError(filename, null);

                    } else if (thisPlaylist != null) {

                        // prepare activity counterpart of the service, for the time an activity
                        // is listening
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(RESULT_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // update the "current playlist" variable
                        currentPlaylist = thisPlaylist;

                        // attach extra parameters to the broadcast
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_FILE_NAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, thisPlaylist.id);

                        // broadcast
                        this.broadcaster.sendBroadcast(broadcastIntent);

                    } else {  // --> thisPlaylist == null
                        // prepare the broadcast to notify anybody interested that the file was not
                        // loaded
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(RESULT_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_FILE_NAME, filename);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                return;  // not strictly necessary

            } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // validate the playlist loaded in this session to be expanded
                Playlist expandedPlaylist = null;
                String filenameOut = null;
                String playlistId = null;
                boolean saveAfterExpanding = false;
                int filesResId = 0,
                        titlesResId = 0,
                        descsResId = 0,
                        trackTypesResId = 0;

                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;

                    // get parameters
                    filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
                    descsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
                    filenameOut = intent.getStringExtra(EXTRA_PLAYLIST_FILE_NAME);
                    // A null file name passes this test, because "".equals(null) is false. In that
                    // case savePlaylist() rejects the null path and reports ERROR_SAVING after the
                    // EXPANDED broadcast.
                    saveAfterExpanding = (
                            !("".equals(filenameOut)) &&
                            intent.getBooleanExtra(
                                    EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, false
                            )
                    );
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        /// send broadcast with error, so event activities do not wait indefinitely
                        broadcastError(null, currentPlaylist.id);
                        return;

                    } else {
                        // expand the playlist
                        if (currentPlaylist != null) {
                            Resources appResources = getResources();
                            if (appResources != null) {
                                this.playlistExpander = new Playlist.PlaylistExpander(
                                        currentPlaylist.id,  // playlist id
                                        currentPlaylist.trackLinkCount
                                );
                                if (this.playlistExpander != null) {
                                    // Each resource id defaults to 0 when its extra is absent.
                                    // getStringArray() throws Resources.NotFoundException for an
                                    // id that is not a string array, so all four extras must hold
                                    // valid array ids.
                                    String[] files = appResources.getStringArray(filesResId);
                                    String[] titles = appResources.getStringArray(titlesResId);
                                    String[] descs = appResources.getStringArray(descsResId);
                                    String[] trackTypes = appResources.getStringArray(
                                            trackTypesResId
                                    );
                                    // The expander is constructed only from the id and the link
                                    // count. The aggregate times and timestamps are copied onto it
                                    // so the built playlist carries them.
                                    this.playlistExpander.totalPlayTime =
                                            currentPlaylist.totalPlayTime;
                                    this.playlistExpander.olderTrackTimestamp =
                                            currentPlaylist.olderTrackTimestamp;
                                    this.playlistExpander.oldestTrackTimestamp =
                                            currentPlaylist.oldestTrackTimestamp;
                                    this.playlistExpander.newestTrackTimestamp =
                                            currentPlaylist.newestTrackTimestamp;
                                    expandedPlaylist = this.playlistExpander.expand(
                                            files, titles, descs, trackTypes
                                    ).build();
                                }
                            }
                        }
                    }
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        /// send broadcast with error, so event activities do not wait
                        /// indefinitely
                        broadcastError(null, playlistId);
                        // Returning here keeps a cancelled expansion from also being reported as
                        // ERROR_EXPANDING below.
                        return;
                    }
                }

                // This is also reached with a null playlist when there was no current playlist to
                // expand. That case reports ERROR_EXPANDING with a null playlist id.
                if (expandedPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    // hand the expanded playlist to the audio service
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // prepare activity counterpart of the service, for the time an activity is listening
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(RESULT_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // update the "current playlist" variable
                    currentPlaylist = expandedPlaylist;

                    // attach extra parameters to the broadcast
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    this.broadcaster.sendBroadcast(broadcastIntent);
                    // save the expanded playlist, if requested
                    if (saveAfterExpanding) {
                        // Saving runs after the EXPANDED broadcast. It moves the stored status on
                        // to SAVING and then to SAVED or ERROR_SAVING, and sends its own
                        // broadcast.
                        this.savePlaylist(expandedPlaylist, filenameOut);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    /// send broadcast with error, so event activities do not wait indefinitely
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_PLAYLIST_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                String pathName = intent.getStringExtra(EXTRA_PLAYLIST_FILE_NAME);

                // With no current playlist, savePlaylist() reports ERROR_SAVING.
                savePlaylist(currentPlaylist, pathName);

            } else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String pathName) {
        if (playlist != null && pathName != null && !("").equals(pathName)) {
            // Set again here because expansion calls this method directly, without passing through
            // the SAVE action.
            setStatus(PlaylistStatus.SAVING);

            // save
            this.fileLoader = new Playlist.PlaylistFile(playlist);
            if (this.fileLoader == null) {
                return ;
            }
            try {
                this.fileLoader.save(this, pathName);
                setStatus(PlaylistStatus.SAVED);

                //prepare response to the activity, if it is waiting
                this.broadcastPlaylistSaved(pathName);

                // Returning here skips the error report below. That report is reached for a null
                // playlist, a null or empty path, or an IOException.
                return ;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // prepare response to the activity, if it is waiting
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(pathName, null);
    }

    /**
     * Called by the system every time a client explicitly starts the service by calling
     * {@link Context#startService}, providing the arguments it supplied and a
     * unique integer token representing the start request.  Do not call this method directly.
     *
     * A cancel request stops the running operation and the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_PLAYLIST_CANCEL.equals(intent.getAction())) {
                // Cancel requests are handled here, on the calling thread, because IntentService
                // queues intents for its single worker. A cancel sent to onHandleIntent would only
                // run after the operation it is meant to stop. The flags are volatile so the
                // worker thread sees them.
                this.cancelled = true;
                if (this.fileLoader != null) {
                    this.fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // prefix of the intent actions and broadcasts of this service
    private static final String
            ACTION_PREFIX = "com.daldavan.djtiktok.djremix.Audioplayer_1579634690_c3aaf720e9.PlaylistManager.";

    // name of the shared preferences file holding the service status
    private static final String
            PREFERENCES_NAME = "com.daldavan.djtiktok.djremix.Audioplayer_1579634690_c3aaf720e9.PlaylistManager",
            STATUS_PREFERENCE_KEY = "STATUS";

    // prefix of the extra parameters of the intents
    private static final String
            EXTRA_PREFIX = "com.daldavan.djtiktok.djremix.PlaylistManager.extra.";

    /**
     * Every result broadcast action begins with this prefix, and each result action adds a suffix
     * to it.
     */
    public static final String
            RESULT_PREFIX = ACTION_PREFIX + "broadcast.";  // signaling the end of an operation

    private static final String
            ACTION_PLAYLIST_LOAD = ACTION_PREFIX + "action.LOAD",
            ACTION_PLAYLIST_EXPAND = ACTION_PREFIX + "action.EXPAND",
            ACTION_PLAYLIST_SAVE = ACTION_PREFIX + "action.SAVE",
            ACTION_PLAYLIST_CANCEL = ACTION_PREFIX + "action.CANCEL",
            RESULT_ERROR = RESULT_PREFIX + "ERROR",
            RESULT_PLAYLIST_LOADED = RESULT_PREFIX + "PLAYLIST_LOADED",
            RESULT_PLAYLIST_NOT_LOADED = RESULT_PREFIX + "PLAYLIST_NOT_LOADED",
            RESULT_PLAYLIST_EXPANDED = RESULT_PREFIX + "PLAYLIST_EXPANDED",
            RESULT_PLAYLIST_SAVED = RESULT_PREFIX + "PLAYLIST_SAVED";

    // extra parameters sent in the intents to receive the parameters to execute a task.
    public static final String
            EXTRA_STATUS =
                     EXTRA_PREFIX + "STATUS",
            EXTRA_PLAYLIST_FILE_NAME =
                    EXTRA_PREFIX + "FILENAME",
            EXTRA_PLAYLIST_FILES_RES_ID =
                    EXTRA_PREFIX + "FILES_RES_ID",
            EXTRA_PLAYLIST_TITLES_RES_ID =
                    EXTRA_PREFIX + "TITLES_RES_ID",
            EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID =
                    EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
            EXTRA_PLAYLIST_TRACK_TYPES_RES_ID =
                    EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
            EXTRA_PLAYLIST_ID =
                    EXTRA_PREFIX + "PLAYLIST_ID",
            EXTRA_PLAYLIST_MAX_AGE_MILLISECS =
                    EXTRA_PREFIX + "MAX_AGE_MILLISECS",
            EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING =
                    EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
}
