/*
 * Runs playlist jobs one at a time on the IntentService worker thread. A LOAD intent reads a saved
 * playlist file and rejects it when it is older than a maximum age. An EXPAND intent rebuilds the
 * current playlist from four string-array resources, and a SAVE intent writes the current playlist
 * to a file. Loaded or expanded playlists go into a static field that later EXPAND and SAVE
 * intents read, so a playlist must be loaded or set first. Results go out as local broadcasts, and
 * each status change is also written to private shared preferences that the static helpers read.
 */
package com.raltemex.sholawatbanjarimqoffline;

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

public class Audioplayer_1605337124_2784ddf952_PlaylistManager extends IntentService {
    /**
     * All action strings share this prefix; createLoadIntent builds ACTION_LOAD intents addressed
     * explicitly to this service.
     */
    public static final String ACTION_PREFIX = "com.example.sholawatbanjarimqoffline.Audioplayer_1605337124_2784ddf952.PlaylistManager.";
    
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    public static final String EXTRA_FILENAME = "com.example.sholawatbanjarimqoffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.sholawatbanjarimqoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.example.sholawatbanjarimqoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.example.sholawatbanjarimqoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.sholawatbanjarimqoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.sholawatbanjarimqoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.sholawatbanjarimqoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * These two keys are put only on outgoing broadcasts; EXTRA_STATUS carries the PlaylistStatus
     * name current at the time of sending.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.example.sholawatbanjarimqoffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.example.sholawatbanjarimqoffline.PlaylistManager.extra.STATUS";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app process get
     * them.
     */
    public static final String BROADCAST_PREFIX = "com.example.sholawatbanjarimqoffline.Audioplayer_1605337124_2784ddf952.PlaylistManager.broadcast.";
    
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Static, so it outlives each job and each service instance; it is replaced only after a
     * successful LOAD or EXPAND, or through the package-visible setter.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1605337124_2784ddf952_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; these fields are how the main thread reaches the job in progress.
     */
    private volatile Playlist.PlaylistFileLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and never reset in this instance, so any LOAD or EXPAND this instance handles
     * afterwards reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, read by broadcastError and the not-loaded broadcast;
     * setStatus keeps it and the stored preference in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1605337124_2784ddf952_PlaylistManager() {
        super(Audioplayer_1605337124_2784ddf952_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every result path broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // fileLoader is also reassigned by savePlaylist, so an in-flight load is cancelled only
        // when no save is running; a save is left to finish.
        if (status != PlaylistStatus.SAVING && fileLoader != null
                && (fileLoader.state == Playlist.PlaylistFileLoader.LoadState.LOADING
                || fileLoader.state == Playlist.PlaylistFileLoader.LoadState.PARSING)) {
            fileLoader.state = Playlist.PlaylistFileLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpandState.EXPANDING
                || expander.state == Playlist.PlaylistExpander.ExpandState.REDUCING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches a
        // job already running on the worker thread. The CANCEL intent is still passed to super and
        // later ignored by onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistFileLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default allows one day when the extra is absent. createLoadIntent always
                // puts 0, which turns the age check in loadPlaylist off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null filename gives an error broadcast with no filename extra, because
                // broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                
                // Also counts an expander left cancelled by an earlier EXPAND on this instance.
                if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A null playlist without cancellation leaves the status extra as STALE,
                    // NOT_FOUND or ERROR_LOADING. It stays LOADING when the loader ends in its
                    // ERROR state without throwing, since loadPlaylist sets no status then.
                    if (playlist != null) {
                        Intent intentPlaylistLoaded = new Intent();
                        intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        setCurrentPlaylist(playlist);
                        intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                        intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intentPlaylistLoaded);
                    } else {
                        Intent intentPlaylistNotLoaded = new Intent();
                        intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;
                boolean errorExpanding = false;
                Playlist playlist = null;
                
                // EXPAND works only on a playlist already held in the static field.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = currentPlaylist.id;
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test, because "".equals(null) is false;
                // savePlaylist then rejects it with ERROR_SAVING after the expanded broadcast.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                // Checked before any resources are read, so a cancelled job does no expansion
                // work.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                }

                Resources resources = null;

                if (!errorExpanding) {
                    if (currentPlaylist == null) {
                        errorExpanding = true;
                    } else {
                        resources = getResources();
                        if (resources == null) {
                            errorExpanding = true;
                        } else {
                            // The expander starts from the current playlist's id and source. The
                            // four metadata fields are copied next so the built playlist keeps
                            // them.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.source);
                            if (expander == null) {
                                errorExpanding = true;
                            } else {
                                // A missing resource-id extra leaves 0, and getStringArray throws
                                // Resources.NotFoundException for it; nothing here catches that.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.title = currentPlaylist.title;
                                expander.artwork = currentPlaylist.artwork;
                                expander.description = currentPlaylist.description;
                                expander.category = currentPlaylist.category;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Cancellation is checked before errors, so a cancelled expansion reports
                // CANCELLED_EXPANDING even if it also returned no playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (errorExpanding || playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // This receives currentPlaylist while it still holds the playlist from before
                    // expansion, because setCurrentPlaylist runs two steps later.
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    Intent intentPlaylistExpanded = new Intent();
                    intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intentPlaylistExpanded);
                    // The save runs on the same worker thread after the expanded broadcast, so
                    // receivers get PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);                        
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; when none is, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);                
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a Playlist only when the loader finishes uncancelled, without reaching its ERROR
     * state, and the file is fresh enough. Each other outcome returns null, and the status tells
     * them apart.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        
        Playlist playlist = null;           
        
        fileLoader = new Playlist.PlaylistFileLoader();
        if (fileLoader != null) {
            try {
                // Taken before loading, so the time spent loading does not count toward the file's
                // age.
                long ts = System.currentTimeMillis();
                fileLoader.load(this, filename);
                
                if (!fileLoader.isCancelled() && fileLoader.state != Playlist.PlaylistFileLoader.LoadState.ERROR) {
                    long age = ts - fileLoader.timestamp;
                    // Example: with a one-day limit of 86400000 ms and a file timestamp 90000000
                    // ms before ts, the age exceeds the limit and the result is STALE. A timestamp
                    // in the future gives a negative age, which is also STALE. A limit of 0 or
                    // less accepts any age.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = new Playlist(fileLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service hears only about fresh loads.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // FileNotFoundException is caught first because it is a subclass of IOException;
                // only other I/O failures print a trace and become ERROR_LOADING.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        
        // An empty or null filename, or no playlist, fails before any file work. The status set
        // here is what broadcastError sends.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
         
        setStatus(PlaylistStatus.SAVING);
        // Replaces the field with a loader wrapping the playlist. While status is SAVING,
        // onDestroy leaves it alone.
        fileLoader = new Playlist.PlaylistFileLoader(playlist);
        try {            
            fileLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Each change is stored synchronously with commit on the calling thread, so another component
     * that reads the preference afterwards sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPreference("STATUS", status);
    }
    
    private void saveStatusPreference(String name, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences("com.example.sholawatbanjarimqoffline.Audioplayer_1605337124_2784ddf952.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored name, so the result does not depend on a live service. A process stopped
     * during a job leaves its last status, for example LOADING, until the next change. Returns
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.example.sholawatbanjarimqoffline.Audioplayer_1605337124_2784ddf952.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Puts a max age of 0, so loads started through this intent skip the staleness check and are
     * never STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1605337124_2784ddf952_PlaylistManager.class);
        
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Sends the status field as it stands, so callers set the status first; every call in this
     * class does so.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
