/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. Progress is kept as a LoadStatus,
 * both in a field and as its name under the key "STATUS" in private SharedPreferences, so the
 * static helpers can read it from any ContextWrapper. LOAD reads a PlaylistFile, checks its age,
 * builds a Playlist, passes it to AudioService and makes it the static current playlist. EXPAND
 * rebuilds the current playlist from four string-array resources through Playlist.Builder and can
 * then save it, and SAVE writes the current playlist. CANCEL is acted on in onStartCommand on the
 * main thread, through volatile fields that the worker thread also reads.
 */
package com.garvevik.annoying;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio93777_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance; replaced only after a successful load or
     * expand, and readable by callers through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the persisted status; broadcastError and onDestroy read this field rather
     * than the preferences.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields only so that onStartCommand and onDestroy can cancel the in-flight builder or
     * file from another thread.
     */
    private volatile Playlist.Builder expander;
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * Set in onCreate; every broadcast goes through it, so broadcasts stay inside the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Action and broadcast names start with this prefix. Extra keys use the shorter
     * "com.garvevik.annoying.PlaylistManager." prefix.
     */
    public static String getPrefix() {
        return "com.garvevik.annoying.Audio93777.PlaylistManager.";
    }

    /**
     * Without the age extra, onHandleIntent would fall back to 86400000 ms, one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.garvevik.annoying.Audio93777.PlaylistManager.action.LOAD", null,
                context, Audio93777_PlaylistManager.class);
        intent.putExtra("com.garvevik.annoying.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 disables the age check
        intent.putExtra("com.garvevik.annoying.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    public Audio93777_PlaylistManager() {
        super("Audio93777_PlaylistManager");
    }

    /**
     * Returns a Playlist only when the file loads uncancelled, is not FAILED and passes the age
     * test; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING. A cancelled or
     * FAILED file leaves the status the caller set (LOADING). The time is taken before loading, so
     * a slow load does not age the file.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist loadedPlaylist = null;

        // Stored in the field before loading so a CANCEL arriving meanwhile can mark it cancelled.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                long now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                if (!playlistFile.isCancelled()
                        && playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
                    long age = now - playlistFile.lastModOnDevice;

                    // Reads as maxAgeMillis <= 0 || (0 <= age <= maxAgeMillis), since && binds
                    // tighter. With a one-day limit, a file modified two hours ago gives age
                    // 7200000 and is fresh; a modification time later than now gives a negative
                    // age and is stale.
                    if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {

                        loadedPlaylist = new Playlist(playlistFile, this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService hears of the playlist here; onHandleIntent sets
                        // currentPlaylist and broadcasts afterwards.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, skips saving and goes straight to ERROR_SAVING
     * plus an error broadcast; an IOException from save ends the same way. Success sets SAVED and
     * broadcasts PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            // Assigned to the field while status is SAVING, which is the state in which onDestroy
            // leaves the file alone.
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            saved = true;
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                saved = false;
            }
        }
        if (!saved) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Reads the persisted status, so it works from any component and not only from the running
     * service.
     */
    static boolean isLoading(ContextWrapper appOrService) {
        LoadStatus status = getStatus(appOrService);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving here.
     */
    static boolean isSaving(ContextWrapper appOrService) {
        LoadStatus status = getStatus(appOrService);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper appOrService) {
        LoadStatus status = getStatus(appOrService);
        return status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager
                .getInstance(this);
    }

    /**
     * An absent key yields UNKNOWN. A stored name that is not a LoadStatus constant makes valueOf
     * throw IllegalArgumentException.
     */
    static LoadStatus getStatus(ContextWrapper appOrService) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = appOrService.getSharedPreferences(
                "com.garvevik.annoying.Audio93777.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            String statusStr = "STATUS";
            if (prefs.contains(statusStr)) {
                String name = prefs.getString(statusStr,
                        LoadStatus.UNKNOWN.name());
                status = LoadStatus.valueOf(name);
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Every status change goes through here so the field and the preferences agree.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * The argument is used as the whole preference key. commit writes synchronously, so getStatus
     * sees the new value as soon as this returns.
     */
    private void saveStatus(String keySuffix, LoadStatus status) {
        SharedPreferences settings = getSharedPreferences(
                "com.garvevik.annoying.Audio93777.PlaylistManager",
                MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(keySuffix, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.garvevik.annoying.Audio93777.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.garvevik.annoying.PlaylistManager.extra.FILENAME", filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * The STATUS extra comes from the field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction("com.garvevik.annoying.Audio93777.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.garvevik.annoying.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.garvevik.annoying.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.garvevik.annoying.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * An open file is marked cancelled only if it is pending or running and no save is in
     * progress, so an ongoing save is not cut off. A pending or running builder is always
     * cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != LoadStatus.SAVING
                && playlistFile != null
                && (playlistFile.state == Playlist.PlaylistFile.FileState.PENDING
                        || playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING)) {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        if (expander != null
                && (expander.state == Playlist.Builder.ExpandState.PENDING
                        || expander.state == Playlist.Builder.ExpandState.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread. The NOT_LOADED broadcast is deferred to after the action dispatch
     * through broadcastNotLoaded.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        boolean broadcastNotLoaded = false;
        Playlist loadedPlaylist = null;

        if (intent != null) {
            String action = intent.getAction();

            if ("com.garvevik.annoying.Audio93777.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(LoadStatus.LOADING);

                String filename = intent
                        .getStringExtra("com.garvevik.annoying.PlaylistManager.extra.FILENAME");

                // Defaults to one day when the extra is missing; createLoadIntent always sends 0,
                // which turns the age check off.
                long maxAgeMillis = intent
                        .getLongExtra(
                                "com.garvevik.annoying.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);

                // A missing or empty filename fails at once with ERROR_LOADING, without touching
                // any file.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after the load returns, so a CANCEL that arrives
                    // during loading overrides even a successful load.
                    if (cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // cancelled
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The status left by loadPlaylist (STALE, NOT_FOUND, ERROR_LOADING or
                        // LOADING) goes into the NOT_LOADED broadcast at the end.
                        if (loadedPlaylist == null) {
                            broadcastNotLoaded = true;
                        } else {
                            Intent broadcastIntent = new Intent();

                            broadcastIntent
                                    .setAction("com.garvevik.annoying.Audio93777.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before the broadcast, so receivers calling getCurrentPlaylist
                            // already see the new playlist.
                            currentPlaylist = loadedPlaylist;

                            broadcastIntent
                                    .putExtra(
                                            "com.garvevik.annoying.PlaylistManager.extra.FILENAME",
                                            filename);
                            broadcastIntent
                                    .putExtra(
                                            "com.garvevik.annoying.PlaylistManager.extra.PLAYLIST_ID",
                                            loadedPlaylist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ("com.garvevik.annoying.Audio93777.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(LoadStatus.EXPANDING);

                // EXPAND works on the current playlist; if none has been loaded it fails at once
                // with ERROR_EXPANDING.
                Playlist playlist = getCurrentPlaylist();

                if (playlist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesResId = 0, titlesResId = 0, descsResId = 0, trackTypesResId = 0;
                    Playlist expandedPlaylist = null;
                    boolean saveAfterExpanding = false;

                    filesResId = intent.getIntExtra(
                            "com.garvevik.annoying.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra(
                            "com.garvevik.annoying.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descsResId = intent.getIntExtra(
                            "com.garvevik.annoying.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent
                            .getIntExtra(
                                    "com.garvevik.annoying.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    String filename = intent
                            .getStringExtra("com.garvevik.annoying.PlaylistManager.extra.FILENAME");
                    // The save flag is read only when the filename is not the empty string. A null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent
                                .getBooleanExtra(
                                        "com.garvevik.annoying.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                        false);
                    }

                    // Returns early, which skips the shared NOT_LOADED block; it does not apply to
                    // EXPAND anyway.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The id and name come in through the constructor; the remaining
                            // playlist fields are copied below, so the expanded playlist keeps
                            // them.
                            expander = new Playlist.Builder(playlist.id,
                                    playlist.name);

                            if (expander != null) {
                                String[] files = null, titles = null, descs = null, trackTypes = null;

                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descs = resources.getStringArray(descsResId);
                                trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.beatsPerMinute = playlist.beatsPerMinute;
                                expander.lyricist = playlist.lyricist;
                                expander.deviceVolume = playlist.deviceVolume;

                                // The four arrays are passed in the same order as their resource
                                // ids were read.
                                expandedPlaylist = expander.expand(files, titles, descs,
                                        trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        }
                    }
                    // A CANCEL during expand() is seen here and reported with the original
                    // playlist id.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(LoadStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            Intent broadcastIntent = new Intent();

                            broadcastIntent
                                    .setAction("com.garvevik.annoying.Audio93777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced before the broadcast, as in LOAD.
                            currentPlaylist = expandedPlaylist;

                            broadcastIntent
                                    .putExtra(
                                            "com.garvevik.annoying.PlaylistManager.extra.PLAYLIST_ID",
                                            expandedPlaylist.id);

                            broadcaster.sendBroadcast(broadcastIntent);

                            // Saving happens after the EXPANDED broadcast, so receivers hear of
                            // the expansion before the SAVED or ERROR broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(LoadStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if ("com.garvevik.annoying.Audio93777.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist is current at the time; savePlaylist handles the case
                // where none is.
                setStatus(LoadStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent
                        .getStringExtra("com.garvevik.annoying.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            } else if ("com.garvevik.annoying.Audio93777.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled in onStartCommand to avoid any queuing
            }
        }

        // Reached only from the LOAD branch. The filename is read from the intent again because
        // the local variable is scoped to that branch.
        if (broadcastNotLoaded) {
            Intent broadcastIntent = new Intent();

            broadcastIntent
                    .setAction("com.garvevik.annoying.Audio93777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.garvevik.annoying.PlaylistManager.extra.STATUS",
                    status.name());
            broadcastIntent.putExtra("com.garvevik.annoying.PlaylistManager.extra.FILENAME",
                    intent.getStringExtra("com.garvevik.annoying.PlaylistManager.extra.FILENAME"));
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while another
     * intent is still being handled. It sets the flag, cancels any open file and builder, and
     * calls stopSelf. The intent is still passed to super, and onHandleIntent ignores it when it
     * arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && "com.garvevik.annoying.Audio93777.PlaylistManager.action.CANCEL"
                        .equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
