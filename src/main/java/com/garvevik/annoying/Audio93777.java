/*
 * Runs one soundboard screen: it shows a playlist of tracks in a RecyclerView, binds to an audio
 * playback service and an audio cache service, and turns list taps, buttons and menu choices into
 * intents for those services. In onCreate the playlist is either built from resource arrays or
 * requested from the playlist manager service, whose results come back as local broadcasts handled
 * by PlaylistManagerReceiver. onStart binds the two services and registers three receivers, and
 * onStop undoes every one of those steps so the next onStart can repeat them. When the cache
 * service connects, it is switched to the screen's cache file and CacheSyncTask reconciles each
 * track's cache state with files on disk and with the player. Context menu groups drive playing,
 * downloading, sharing, showing track info and setting a track as ringtone, notification or alarm
 * sound after two permission checks.
 */
package com.garvevik.annoying;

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
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity for the soundboard list, and also the click listener for its player buttons and the
 * track click and track menu listener for PlaylistAdapter. Its fields are the state shared between
 * the lifecycle callbacks, the two service connections, the dialogs and the broadcast receivers.
 * Most of them are read and written on the main thread; CacheSyncTask reads playlist, cacheService
 * and audioService from a background thread.
 */
public class Audio93777 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    private static boolean debugEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" theme is
     * supported.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog calls. PROGRESS_DIALOG
     * starts the track info fetch and SHOW_INFO_DIALOG shows its result.
     */
    protected static final int SHOW_INFO_DIALOG = 2;
    protected static final int PROGRESS_DIALOG = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It differs
     * from the codes 1 to 3 that setSoundWithPermission passes to requestPermissions.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Position of this class in the activity_000_classes array, or -1 until onCreate finds it. It
     * is passed to ActivityTitles.getTitle for the fallback share text.
     */
    int activityIndex = -1;
    private int toolbarColor;
    /**
     * True while the info dialog is shown. It is saved with the bundle so a recreated activity
     * knows it must restore the dialog text and scroll position.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, read from its ScrollView in onSaveInstanceState and
     * reapplied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Text fields filled by setTrackInfo and shown by onPrepareDialog. An empty or null value
     * hides the heading, divider and text of that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Item whose info is being fetched behind the progress dialog. It is parcelled into the
     * bundle, and onCreate treats a restored value as a reason to load the saved playlist with a
     * maximum age of zero.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch. It is cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Live item uri for which isNotLastFailedUri returns false, so no Shoutcast fetch is started
     * for it. Declared volatile so a write from another thread is seen by the main thread.
     */
    volatile String lastFailedStatusUri;

    /**
     * Last text put in the track title view, kept so onSaveInstanceState can store it and onCreate
     * can show it again.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * True when a saved playlist exists. It makes onStop save the list, onRestart reload or expand
     * it, and onCreate ask the manager service for the list instead of building it from resources.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once the service connects or the list refreshes. Both places clear
     * it after one attempt.
     */
    private boolean autoPlayFirst;
    /**
     * Set by onRetainCustomNonConfigurationInstance, which runs after onPause and before onDestroy
     * during a configuration change. onDestroy and onUserLeaveHint then leave playback running;
     * onPause resets the flag for the next cycle.
     */
    private boolean retainingInstance;
    /**
     * Remembers that the refresh progress should show, when showRefreshAction ran before the menu
     * item existed. onCreateOptionsMenu replays it.
     */
    private boolean progressWhenReady;
    /**
     * Context menu group (1 ringtone, 2 notification, 3 alarm) and list position waiting for a
     * permission answer. -1 in either means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingItemPosition = -1;
    /**
     * Keeps the refresh item in the options menu. It is true whenever a saved playlist exists.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item found in onCreateOptionsMenu, or null when that item was removed. Expanding its
     * action view shows the refresh progress.
     */
    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * List shown by the adapter and handed to the audio service. It may be replaced by the
     * service's own instance when both describe the same list, so both then share one object and
     * one current index.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    /**
     * Sync task started each time the cache service connects, and cancelled and cleared in onStop.
     */
    private Audio93777.CacheSyncTask cacheSyncTask;
    /**
     * Reused by setRepeatMode so a new message replaces the text of the toast already showing
     * instead of queueing a second one.
     */
    private Toast toast = null;
    private int unsetValue1 = -536870913;
    private int unsetValue2 = -536870913;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBindRequested is set when bindService is called and serviceBound when the connection
     * arrives. onStart checks both so it never binds twice while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheApi pendingLoader;
    /**
     * Switches for the context menu entries and the share action. Ringtone, notification and alarm
     * start on; share starts off.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = false;
    private boolean showShareAction = false;

    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Visibility the next blinkTask run will apply to the current time view; it flips on every
     * run.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on that thread;
     * dialog work is posted here.
     */
    private final Handler handler = new Handler();

    // Monitor when display is rotated.
    private int displayRotation = -1;
    /**
     * Track index from the launch intent extra "AutoPlayTrack", or -1. It is played once, by the
     * service connection or by refreshList, and reset to -1 after.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * On connect the service reference is stored and the playlists are aligned. If the service
     * holds no tracks it takes ours and is set not to auto-start. If its list matches ours, this
     * activity adopts the service's instance and gives it to the adapter, so index changes made by
     * either side are seen by both. A different list in the service is left alone. Any pending
     * auto-play then runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio93777.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio93777.this.serviceBound = true;
            // Make sure the service is synchronized with this activity.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A null or empty service list counts as none, so the service gets this activity's
                // list and playerMode 1.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerMode = 1;
                    audioService.setAutoStart(false);
                }
                else {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;  // to keep the service up-to-date, replace our playlist with this one
                        audioService.playerMode = 1;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // An explicit launch index wins over autoPlayFirst. Both are cleared so a later
                // reconnect does not replay the track.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio93777.this.serviceBound = false;
        }
    };

    /**
     * On connect the cache service is pointed at "audio_cache.dat", a leftover temporary cache is
     * handed to the loader for merging, and CacheSyncTask starts. The switch has three cases: no
     * cache loaded, then switchCache(name, false); a cache loaded without a name, then
     * switchCache(name, true); a cache loaded under another name, which is first registered and
     * saved under its old name before switching.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;

            // Switch to the audio cache.
            AudioCacheService service = Audio93777.this.cacheService;
            String filename = "audio_cache.dat";
            // The length checks guard the empty-name case, in which no switch or merge is started.
            if (filename.length() > 0) {
                if (service.cache != null) {
                    // Nothing is switched when the loaded cache already has this name.
                    if (!filename.equals(service.currentFilename)) {
                        if (service.currentFilename == null || service.currentFilename.length() <= 0) {
                            service.switchCache(filename, true);
                        }
                        else {
                            // Registering and saving the outgoing cache under its own name keeps
                            // its entries before the service loads a different file.
                            AudioCacheService.registerCache(service.currentFilename, service.cache);
                            service.saveFile(service.currentFilename);
                            service.switchCache(filename, false);
                        }
                    }
                }
                else {
                    service.switchCache(filename, false);
                }
            }

            // Check for temporary cache.
            // A leftover temporary cache is merged into the current one and deleted by the loader
            // service. This is skipped if that file is itself the loaded cache.
            filename = "Audio93777_cache.dat";
            if (filename.length() > 0) {
                if (!AudioCacheService.isNotFound(service, filename)) {
                    // Make sure the temp cache isn't the one loaded as the default cache.
                    if (!filename.equals(service.currentFilename)) {
                        // Start loader to merge the temp cache into the current one.
                        Intent intent = new Intent(service, AudioCacheLoader.class);
                        intent.putExtra("com.garvevik.annoying.extra.FILENAME", filename);
                        intent.putExtra("com.garvevik.annoying.extra.MERGE_AND_DELETE", true);
                        service.startService(intent);
                    }
                }
            }
            // The task gets the activity through a field instead of the outer-class reference. A
            // new task starts on every connect; onStop cancels the previous one.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio93777.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // On disconnect the flag and any pending loader are cleared; cacheService keeps its
            // reference.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Toggles the current time view between visible and invisible each time the runner fires,
     * giving a blinking time. Nothing happens before that view has been looked up.
     */
    private PeriodicRunner blinkTask = new PeriodicRunner(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the player position into the seek bar and the time text. A position of -1 means none,
     * and the text then shows 0:00. The runnable posts itself again after 1000 ms only while the
     * service is playing, so updates stop by themselves on pause or stop; setting seekBar to null
     * in onStop also ends them.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio93777.this.audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (Audio93777.this.audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The up arrow is offered only when the theme checker reports "material" support for this
     * activity.
     */
    @Override
    protected boolean isParentReachable() {
        if (themeChecker.supports(this, "material")) {
            return true;
        }
        return false;
    }

    /**
     * Same resource array that onCreate searches to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio93777_activity_title);
    }

    /**
     * Gives "soundboard_event": the lower-cased activity type with "_event" appended.
     */
    private static String getAnalyticsEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Sets up the toolbar and list, finds this activity's index, restores saved state, reads the
     * auto-play index, then gets a playlist in one of three ways: load the saved list, build one
     * from resources, or wait for a load the manager service has already started. Loaded or
     * expanded lists arrive later through PlaylistManagerReceiver, so the adapter may not exist
     * when onCreate returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio93777_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Matches the runtime class name against the package name plus each array entry. For a
        // package name com.garvevik.annoying and an entry Audio93777, the compared name is
        // com.garvevik.annoying.Audio93777. No match leaves -1.
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String thisClassName = getClass().getName();
            String prefix = getPackageName() + ".";
            int found = -1;
            for (int i = 0; i < classNames.length; ++i) {
                if (thisClassName.equals(prefix + classNames[i])) {
                    found = i;
                    break;
                }
            }
            activityIndex = found;
        }

        boolean currentPlaylistExists = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedStatusUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means an info fetch was under way, which makes the playlist
            // load below use a maximum age of zero.
            if (pendingTrackItem != null) {
                currentPlaylistExists = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The title view is looked up and filled again because the new layout starts empty.
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, which means no auto-play.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // When the manager is not already loading, a saved list is requested from it, or else a
        // list is built at once from the four resource arrays. When it is loading, only the
        // refresh flags are set and the result comes through the receiver.
        if (!Audio93777_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasSaved(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age is 0 when the info dialog or a pending fetch is being restored,
                // otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long maxAllowedAge = (showingTrackInfo || currentPlaylistExists) ? 0 : (24 * 60 * 60 * 1000);
                loadPlaylist(maxAllowedAge);
            }
            else {
                // Built lists use the same id, type and owner as expandPlaylist, so a list
                // expanded later can match this one.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.id = "Audio93777/playlist_0";
                playlistBuilder.expandState = Playlist.Builder.ExpandState.EXPANDED;

                // Initialize the playlist from resources.
                Resources resources = getResources();
                String[] tracks = resources.getStringArray(R.array.Audio93777_track_files);
                String[] titles = resources.getStringArray(R.array.Audio93777_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Audio93777_track_descriptions);
                String[] mediaTypes = resources.getStringArray(R.array.Audio93777_track_types);
                // Files, titles, descriptions and types are passed as parallel arrays, in the same
                // order as the extras expandPlaylist sends.
                playlistBuilder.setTracks(tracks, titles, descriptions, mediaTypes);
                playlistBuilder.type = Playlist.PlaylistType.MANUAL;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerName = getClass().getName();
                playlist = playlistBuilder.build();
                // refreshList installs the adapter. If the service is not bound yet, auto-play is
                // left to audioConnection.
                refreshList();
            }
        }
        else {
            // On a fresh start the refresh flags follow whether a saved list exists; after
            // recreation they were already restored from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.hasSaved(this);
                playlistExpandable = needRefreshAction;
            }
            // If the manager is expanding, the refresh progress is requested; showRefreshAction
            // keeps it pending until the menu exists.
            if (Audio93777_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation is stored so onPause can tell a rotation from leaving the
        // screen.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Writes the same keys onCreate reads back. The pending item is stored only when non-null, and
     * the scroll position only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastFailedStatusUri);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view here because the dialog is rebuilt,
        // at scroll 0, after recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless it is bound or a bind is pending, binds the cache service on
     * every call, and registers each of the three local receivers when it is null. onStop unbinds
     * and clears all of them, so each onStart starts from the same state.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Bind to the audio service.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // Explicit intent with the START action to SoundboardService. PLAYER_TYPE 1 is the
            // same value this class stores in the service's playerMode.
            Intent serviceIntent = new Intent("com.garvevik.annoying.soundboard.action.START", null, this,
                    SoundboardService.class);
            serviceIntent.putExtra("com.garvevik.annoying.extra.PLAYER_TYPE", 1);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start with no guard; onStop unbinds it on every stop, which keeps the two
        // calls paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Audio service broadcasts: state, now-playing text, position, track change and error, all
        // handled by AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvevik.annoying.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.garvevik.annoying.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.garvevik.annoying.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.garvevik.annoying.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.garvevik.annoying.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Results of SetRingtoneService: ringtone set or error.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.garvevik.annoying.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.garvevik.annoying.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.garvevik.annoying.Audio93777.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.garvevik.annoying.Audio93777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.garvevik.annoying.Audio93777.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.garvevik.annoying.Audio93777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.garvevik.annoying.Audio93777.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * Builds the two dialogs this screen uses. The progress dialog's cancel handler stops the
     * running info fetch. The info dialog inflates a view kept in trackInfoView, which
     * onPrepareDialog fills and onSaveInstanceState reads for the scroll position; either closing
     * path clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // With a task present it is cancelled, the pending item is dropped and the
                        // dialog is removed so the next showDialog builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            case SHOW_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Reassigned on each creation, so trackInfoView always refers to the most recently
                // built info dialog.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, fills five sections from the trackInfo fields; each empty or null field
     * hides its heading, divider and text. For the progress dialog, starts the fetch for
     * pendingTrackItem: live items query Shoutcast metadata, local items read an asset file
     * descriptor, other items are read from their uri. Each fetch result ends in showTrackInfo or
     * an error runnable.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == SHOW_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title is replaced by the track_has_no_title string, so the
                    // title is never blank.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                // The same show-or-hide pattern repeats for artist, album, year, Shoutcast and
                // description; each view is null-checked because the layout may lack it.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new text is laid out;
                        // ScrollView clamps scrollTo to its content height, so an earlier call
                        // could land short of the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == PROGRESS_DIALOG) {
            // With no pending item, nothing is fetched and TrackInfoNoneRunnable is posted
            // instead.
            AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // Live items fetch Shoutcast metadata only when their uri differs from
                    // lastFailedStatusUri. Otherwise the dialog opens at once with empty metadata.
                    if (isNotLastFailedUri(item.uri)) {
                        pendingTrackItem = item;
                        ShoutcastMetadataCallback callback = new ShoutcastMetadataCallback(this, item);
                        ShoutcastTask task = new ShoutcastTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                }
                else {
                    pendingTrackItem = item;
                    TrackInfoLocalCallback callback = new TrackInfoLocalCallback(this, item);
                    if (item.isLocal()) {
                        LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // The asset path is the playlist folder plus the uri when the folder
                            // is non-empty. Folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a
                            // null or empty folder gives "a.mp3".
                            String filename = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                            task.execute(getAssets().openFd(filename));
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this, item));
                            }
                        }
                    }
                    else {
                        // Non-local items are read from their uri by RemoteTrackInfoTask with the
                        // same callback as local ones.
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new TrackInfoNoneRunnable(this));
                }
            }
        }
    }

    /**
     * True only for a non-null uri that differs from lastFailedStatusUri. Null always gives false.
     */
    private boolean isNotLastFailedUri(String uri) {
        if (uri != null && !uri.equals(lastFailedStatusUri)) {
            return true;
        }
        return false;
    }

    /**
     * Ads are attached again to the same layout once a delayed ad load is ready.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Share is shown as an always-visible action only when showShareAction is set, otherwise
     * removed. The refresh item is kept only when needRefreshAction is true, and a progress
     * request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the repeat submenu entry matching getRepeatMode each time the menu opens. ALL_TRACKS
     * and ONE_TRACK have their own entries; any other mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch(repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When the user leaves, for example with the home key, a playing service is told to stop,
     * except during a configuration change.
     */
    @Override
    protected void onUserLeaveHint() {
        if (audioService != null && !retainingInstance) {
            if (audioService.isPlaying()) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
    }

    /**
     * While playing, playback is stopped only when the display rotation equals the one stored at
     * creation. Stored 0 and now 1 means a rotation, so audio keeps going; stored 0 and still 0
     * means the screen is being left. The list position is saved on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (displayRotation == rotation) {
                    // Stop audio unless paused due to orientation change.
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
        }
        saveListPosition();
        // Reset after the check above so only a retain that follows this pause can keep playback
        // alive in onDestroy.
        retainingInstance = false;
    }

    /**
     * After a stop, a list built from a saved playlist is brought back up to date: an EXPANDED
     * status expands it again and a SAVED status reloads it if it is at most one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            LoadStatus status = Audio93777_PlaylistManager.getStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == LoadStatus.SAVED) {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms.
                final long oneDayInMS = 24 * 60 * 60 * 1000;
                loadPlaylist(oneDayInMS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Back from the write-settings screen: if the permission is now held and both pending values
     * are set, setting the sound continues with the storage permission check; otherwise the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingItemPosition != -1) {
                    setSoundWithPermission(pendingType, pendingItemPosition);
                }
            }
            else {
                pendingType = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Flags the coming teardown as a configuration change so onDestroy leaves playback running.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the sync task,
     * unbinds both services, unregisters every receiver and drops cached views. Clearing the
     * receiver fields and bind flags lets the next onStart register and bind again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio93777_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling stops the loop between items; onPostExecute then skips the adapter update.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        unbindService(cacheConnection);

        // Both flags are reset so the next onStart binds again, also when the bind has not
        // connected yet.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped and found again on next use; a null seekBar also ends
        // progressUpdater and POSITION_CHANGED updates.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Stops a playing service unless the activity is being recreated, and cancels any info fetch
     * so its result does not arrive after destruction.
     */
    @Override
    public void onDestroy() {
        if (audioService != null) {
            if (!retainingInstance) {
                if (audioService.isPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for items handled here and hands the rest, including both shuffle entries, to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The visible position is saved before the manager rebuilds the list, so refreshList
            // can scroll back to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            // Repeat entries act only when a playlist exists; otherwise handled stays false and
            // the superclass gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.stop:
                // Ask the audio service to stop.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            // Share text comes from the service's now-playing title formatted with listening_to,
            // plus the item uri when the item has details. Without service playback it comes from
            // the playlist's current item, and as a last resort from this activity's title.
            case R.id.share:
                String title = "";
                if (audioService != null && audioService.hasNowPlaying()) {
                    String nowPlaying = audioService.getNowPlayingTitle();
                    // The no_track placeholder is not shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasDetails()) {
                        if (title.length() > 0) {
                            title += " ";  // separate from title
                        }
                        title += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = getNowPlayingText(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(sendIntent);
                handled = true;
                break;
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Handles the player buttons. Play hands the playlist to the service and starts it at the
     * list's current index, or 0 without a list. Previous and next go to the service only when it
     * plays this list; otherwise only the local index moves and the list redraws. The repeat
     * indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int vId = view.getId();
            if (vId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerMode = 1;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // An index of -1 from a playlist with no current track is passed on unchanged.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.garvevik.annoying.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.garvevik.annoying.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (vId == R.id.prev) {
                // isPlayingPlaylist is true only with a bound service whose list matches this one,
                // so audioService is non-null inside.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (vId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (vId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (vId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.LoadMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (vId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (vId == R.id.indicator_repeat) {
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
                }
            }
        }
    }

    /**
     * -1 means no color was found, and the previous color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int actionBarColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; others start that track.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the list position as its item id and the action as its group id, so
     * onContextItemSelected can recover both. The ringtone entry is offered only on devices with a
     * phone radio; nothing is added for an invalid position.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            final int RINGTONE_GROUP = 1;
            final int NOTIFICATION_GROUP = 2;
            final int ALARM_GROUP = 3;
            final int SHARE_GROUP = 4;
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id being the list position. Sound groups first
     * check the write-settings permission, then the storage permission in setSoundWithPermission.
     * Info opens the progress dialog, which starts the fetch. Pause and stop act only when the
     * service plays this list and the item is playable. Unknown groups and id -1 go to the
     * superclass; every other group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int downloadTaskId;
        final int RINGTONE_GROUP = 1;
        final int NOTIFICATION_GROUP = 2;
        final int ALARM_GROUP = 3;
        final int SHARE_GROUP = 4;
        final int INFO_GROUP = 6;
        final int PAUSE_GROUP = 16;
        final int STOP_GROUP = 17;
        final int PLAY_AND_FORGET_GROUP = 18;
        final int DOWNLOAD_NOW_GROUP = 11;
        final int DOWNLOAD_ONLY_GROUP = 12;
        final int CANCEL_GROUP = 13;
        final int DELETE_GROUP = 19;
        final int PLAY_GROUP = 14;
        final int PLAY_DOWNLOADED_GROUP = 15;
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int gid = menuItem.getGroupId();
            switch (gid) {
                case RINGTONE_GROUP:
                    if (showRingtoneMenu) {
                        // Without write-settings permission the request is stored and the user is
                        // asked first; onActivityResult resumes it.
                        if (canWriteSettings()) {
                            setSoundWithPermission(RINGTONE_GROUP, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(RINGTONE_GROUP, itemId);
                        }
                    }
                    break;
                case NOTIFICATION_GROUP:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(NOTIFICATION_GROUP, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(NOTIFICATION_GROUP, itemId);
                        }
                    }
                    break;
                case ALARM_GROUP:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(ALARM_GROUP, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(ALARM_GROUP, itemId);
                        }
                    }
                    break;
                case SHARE_GROUP:
                    if (showShareMenu) {
                        Intent intent = null;
                        String sendText = "";
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                sendText = getNowPlayingText(item);
                                if (sendText.length() == 0) {
                                    sendText = getString(R.string.listening_to,
                                            ActivityTitles.getTitle(this, activityIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, sendText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case INFO_GROUP:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            // The item is stored before showDialog because onPrepareDialog reads
                            // pendingTrackItem to start the fetch.
                            pendingTrackItem = item;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;
                case PLAY_GROUP:
                case PLAY_DOWNLOADED_GROUP:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PAUSE_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean matchesList = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId);
                        // Pause the currently playing track.
                        if (matchesList) {
                            audioService.playerMode = 1;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case STOP_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean matchesList = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId);
                        // Stop the currently playing track.
                        if (matchesList) {
                            audioService.playerMode = 1;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Resets the item's saved playback progress to 0. When the service is on this list
                // and the item is playable, the service queue is also cleared. The list redraws
                // only when something was changed.
                case PLAY_AND_FORGET_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        boolean matchesList = playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(itemId);
                        if (matchesList) {
                            audioService.playerMode = 1;
                            audioService.setAutoStart(false);
                            audioService.clearQueue();
                            if (cacheService != null) {
                                String key = playlist.getUri(itemId);
                                cacheService.setItemProgress(key, 0);
                            }
                            handled = true;
                        }
                        else if (cacheService != null) {
                            String key = playlist.getUri(itemId);
                            cacheService.setItemProgress(key, 0);
                            handled = true;
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletion goes through the bound cache service, or through a DELETE intent when
                // it is not bound.
                case DELETE_GROUP:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item.uri);
                            }
                            else {
                                Context context = getApplicationContext();
                                Intent intent = new Intent("com.garvevik.annoying.AudioCache.action.DELETE", null,
                                        context, AudioCacheService.class);
                                intent.putExtra("com.garvevik.annoying.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CANCEL_GROUP:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            AudioCacheService service = cacheService;
                            String uri = item.uri;
                            // Only QUEUED or DOWNLOADING items have a download to cancel; the
                            // cancel intent names the uri, the current time and the cache file in
                            // use.
                            if (service.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheState state = service.cache.getState(uri);
                                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                    Intent intent = new Intent("com.garvevik.annoying.FileDownloader.action.CANCEL",
                                            null, service.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.garvevik.annoying.extra.FROM_URI", uri);
                                    intent.putExtra("com.garvevik.annoying.extra.TIMESTAMP", System.currentTimeMillis());
                                    intent.putExtra("com.garvevik.annoying.extra.AUDIO_CACHE_FILENAME",
                                            service.currentFilename);
                                    service.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case DOWNLOAD_NOW_GROUP:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            // For cacheable items that are not live, the download is given a
                            // PendingIntent that plays the track when it finishes. That play
                            // intent carries the index, player type, playlist id, manager prefix,
                            // title, and a second PendingIntent that loads the saved playlist
                            // JSON. Each PendingIntent gets its own RequestCodes.next() code
                            // because PendingIntents that differ only in extras are otherwise
                            // treated as the same one.
                            if (item.isCacheable() && !item.type.isLive()) {
                                downloadTaskId = RequestCodes.next();
                                String trackTitle = item.title;
                                Intent serviceIntent = new Intent("com.garvevik.annoying.audio.action.PLAY",
                                        null, this, AudioService.class);
                                serviceIntent.putExtra("com.garvevik.annoying.extra.TRACK_INDEX", itemId);
                                serviceIntent.putExtra("com.garvevik.annoying.extra.PLAYER_TYPE", 1);
                                if (playlist != null) {
                                    serviceIntent.putExtra("com.garvevik.annoying.extra.PLAYLIST_ID", playlist.id);
                                }
                                serviceIntent.putExtra("com.garvevik.annoying.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio93777_PlaylistManager.getPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    serviceIntent.putExtra("com.garvevik.annoying.extra.TITLE", trackTitle);
                                }
                                Intent playlistIntent = Audio93777_PlaylistManager.createLoadIntent(
                                        this, "Audio93777_playlist.json");
                                serviceIntent.putExtra("com.garvevik.annoying.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(),
                                                playlistIntent, 0));
                                PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,
                                        downloadTaskId, serviceIntent, 0);
                                if (autoPlayPendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(item.uri, false, true, autoPlayPendingIntent);
                                    }
                                    else {
                                        // No cache service bound, so request the download by intent.
                                        Context context = getApplicationContext();
                                        Intent intent = new Intent("com.garvevik.annoying.AudioCache.action.DOWNLOAD",
                                                null, context, AudioCacheService.class);
                                        intent.putExtra("com.garvevik.annoying.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.garvevik.annoying.extra.AUTOPLAY", true);
                                        intent.putExtra("com.garvevik.annoying.extra.AUTOPLAY_INTENT",
                                                autoPlayPendingIntent);
                                        startService(intent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Queues the download without auto-play, under the same cacheable and not-live
                // rule as the entry above.
                case DOWNLOAD_ONLY_GROUP:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(item.uri);
                            }
                            else {
                                // No cache service bound, so request the download by intent.
                                Context context = getApplicationContext();
                                Intent intent = new Intent("com.garvevik.annoying.AudioCache.action.DOWNLOAD",
                                        null, context, AudioCacheService.class);
                                intent.putExtra("com.garvevik.annoying.extra.FROM_URI", item.uri);
                                intent.putExtra("com.garvevik.annoying.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Clears the fetch state at once so a new fetch may start, then posts the dialog work to the
     * handler: remove the progress dialog, fill the fields, reset the scroll to the top and show
     * the info dialog. Callbacks may call this from a background thread; only the posted part
     * touches views.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_INFO_DIALOG);
                    isNotLastFailedUri(item.uri);
                }
            });
        }
    }

    /**
     * With real metadata, the title gets the stream name two line breaks below it and the
     * Shoutcast section lists online status, current and total listeners, peak, maximum and
     * bitrate on five lines. Without metadata only the item title is kept. Title "Radio", stream
     * name "Jazz" and separator "\n" give "Radio\n\nJazz". Artist, album and year are set empty on
     * each call, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        // The empty metadata is detected by reference to ShoutcastMetadata.empty().
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (metadata.getName().length() > 0) {
                trackInfoTitle = item.title + separator + separator + metadata.getName();
            }
            else {
                trackInfoTitle = item.title;
            }
            // Any non-zero online value selects the online status text.
            int resourceId = metadata.online != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline;
            StringBuilder builder = new StringBuilder(getString(resourceId)).append(separator);
            builder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners,
                    metadata.totalListeners)).append(separator);
            builder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator);
            builder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator);
            builder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
            trackInfoShoutcast = builder.toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Stores the text so it survives recreation, then looks the view up lazily because onStop and
     * playTrack drop the cached reference.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Moves the list to trackIndex, then reads the item from the adapter. Playback starts only
     * when that item exists and the service reference is set; the service gets the list and a PLAY
     * intent with the index. If the connection has not arrived yet, the same intent is used to
     * bind.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerMode = 1;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.garvevik.annoying.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                trackTitleView = null;  // looked up again on next use
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Starts SetRingtoneService for the item, its folder and the RingtoneManager type, after
     * checking, in order: external storage mounted, a playlist, a valid index, a non-live item,
     * and a phone radio when the type is a ringtone. Each failed check shows its own toast. The
     * service reports back through SetRingtoneReceiver.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLive()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.garvevik.annoying.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.garvevik.annoying.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.garvevik.annoying.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String setAsType = getSoundTypeName(type);
                        String notLive = getString(R.string.unable_to_set_live_stream, setAsType);
                        Toast.makeText(this, notLive, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String setAsType = getSoundTypeName(type);
            String unableToSet = getString(R.string.unable_to_set_no_external_storage, setAsType);
            Toast.makeText(this, unableToSet, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display label. Each caller in this class passes one of
     * the three types; any other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resourceId;
        switch(type) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent
     * starts, so the service can find it when it runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garvevik.annoying.Audio93777.PlaylistManager.action.SAVE", null,
                this, Audio93777_PlaylistManager.class);
        intent.putExtra("com.garvevik.annoying.PlaylistManager.extra.FILENAME", "Audio93777_playlist.json");
        Audio93777_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the manager an empty list with this screen's id, type, modes and owner, plus the
     * resource ids of the four track arrays, and asks it to expand and then save. The refresh
     * progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garvevik.annoying.Audio93777.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio93777_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio93777/playlist_0";
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Audio93777_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.garvevik.annoying.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio93777_track_files);
        intent.putExtra("com.garvevik.annoying.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio93777_track_titles);
        intent.putExtra("com.garvevik.annoying.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio93777_track_descriptions);
        intent.putExtra("com.garvevik.annoying.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio93777_track_types);
        intent.putExtra("com.garvevik.annoying.PlaylistManager.extra.FILENAME", "Audio93777_playlist.json");
        intent.putExtra("com.garvevik.annoying.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved JSON list if it is no older than maxAgeMilliseconds. The
     * answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to an expand.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.garvevik.annoying.Audio93777.PlaylistManager.action.LOAD", null,
                this, Audio93777_PlaylistManager.class);
        intent.putExtra("com.garvevik.annoying.PlaylistManager.extra.FILENAME", "Audio93777_playlist.json");
        intent.putExtra("com.garvevik.annoying.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Installs or updates the adapter, scrolls to the saved position and runs any pending
     * auto-play. A track starts only when the service is idle, or paused on a different list, so
     * playback of this list is never restarted. The launch index is consumed either way;
     * autoPlayFirst is cleared whenever a playlist and a service reference both exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio93777.this, this, this, playlist));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean matchingPlaylists = playlist.matches(audioService.getPlaylist());
                boolean playTrack = false;
                if (audioService.isIdle()) {
                    playTrack = true;
                }
                else if (audioService.isPaused() && !matchingPlaylists) {
                    playTrack = true;
                }
                if (playTrack) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayFirst) {
                boolean matchingPlaylists = playlist.matches(audioService.getPlaylist());
                boolean playTrack = false;
                if (audioService.isIdle()) {
                    playTrack = true;
                }
                else if (audioService.isPaused() && !matchingPlaylists) {
                    playTrack = true;
                }
                if (playTrack) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Returns SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The saved preference comes first. loadSavedRepeatMode gives OFF when nothing was saved, so
     * the fallbacks to the playlist, the service and OFF apply only to a null result.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and the playlist, stores its enum name under REPEAT_MODE
     * with a synchronous commit, and shows the message in the reused toast. A null or empty
     * message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.garvevik.annoying.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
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
     * Reads the name written by setRepeatMode with an OFF default. Enum valueOf throws
     * IllegalArgumentException for a stored name that is not a constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.garvevik.annoying.SoundBoardActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * True only when both references exist and the service's list matches this one.
     */
    private boolean isPlayingPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            return playlist.matches(serviceList);
        }
        return false;
    }

    /**
     * Builds the share text: the title, then album, artist and year in parentheses,
     * comma-separated and skipping empty ones, then the uri when the item has details. Title
     * "Song" with artist "Band" gives "Song (Band)"; adding album "Best" gives "Song (Best,
     * Band)". Without a title only the uri is used. The result is wrapped in listening_to, so a
     * null item still gives that text around an empty string.
     */
    private String getNowPlayingText(final AudioItem item) {
        StringBuilder builder = new StringBuilder();
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String nowPlayingText = trackTitle;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                if (item.hasDetails()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";  // separate from title
                    }
                    nowPlayingText += item.uri;
                }

                builder.append(nowPlayingText);
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    builder.append(item.uri);
                }
            }
        }
        return getString(R.string.listening_to, builder.toString());
    }

    /**
     * Before Android M (API 23) apps need no grant to write system settings, so this is true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the pending request, then checks the storage permission. When it is missing, the user
     * either sees a rationale dialog first or is asked directly, and the request code is the menu
     * group 1 to 3 so onRequestPermissionsResult knows which sound to set. When it is held, the
     * group is mapped to the RingtoneManager type, the sound is set and the pending values are
     * cleared.
     */
    private void setSoundWithPermission(int type, int position) {
        pendingType = type;
        pendingItemPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio93777.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingItemPosition = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemPosition = -1;
                    }
                };
                showPermissionDialog(message, onClickListener, onCancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // The request code is the context menu group; map it to the ringtone type.
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Stores the pending request and explains the need. OK opens the system write-settings screen
     * for this package, which returns to onActivityResult with WRITE_SETTINGS_REQUEST; cancel,
     * back or any other button drops the request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingType = type;
        pendingItemPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.garvevik.annoying"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingItemPosition = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingItemPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingItemPosition = -1;
            }
        };
        showPermissionDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Codes 1, 2 and 3 are the menu groups from setSoundWithPermission; a grant sets the stored
     * position as ringtone, notification or alarm sound. The pending values are cleared after
     * every result, including denials and codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Write permission granted, set ringtone.
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Write permission granted, set notification sound.
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Write permission granted, set alarm sound.
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingItemPosition = -1;
    }

    /**
     * Only a fully mounted state counts; read-only media are refused.
     */
    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * A phone radio counts as present unless the manager reports PHONE_TYPE_NONE, as a Wi-Fi-only
     * tablet does; a missing TelephonyManager also counts as present.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Expands the refresh item's action view when the menu has been built. Otherwise
     * progressWhenReady records the request so onCreateOptionsMenu can apply it.
     */
    private void showRefreshAction() {
        boolean startLater = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        }
        progressWhenReady = startLater;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Scrolls to the index stored by saveListPosition in this activity's preferences, or to 0 when
     * none was stored.
     */
    private void restoreListPosition() {
        // Load saved list position and scroll to it.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row; NO_POSITION, as when the list is empty or no row is
     * fully visible, is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service plays this activity's list. A state change
     * redraws the rows, a position change updates the seek bar and time text, and an error message
     * becomes the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.garvevik.annoying.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.garvevik.annoying.extra.STATE");
                intent.getIntExtra("com.garvevik.annoying.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.garvevik.annoying.broadcast.POSITION_CHANGED".equals(action)) {
                // Nothing is shown before a seek bar exists or after onStop has cleared it.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.garvevik.annoying.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.garvevik.annoying.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update here.
            }
            else if ("com.garvevik.annoying.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update here.
            }
            else if ("com.garvevik.annoying.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.garvevik.annoying.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache state of every playlist item in the background and returns a Boolean
     * telling whether anything changed. Flagged and downloaded items are checked against their
     * files; queued items are queued again when downloads are allowed; with a bound player, the
     * playing item's state mirrors the player and other items left in PLAYING or STREAMING become
     * STOPPED. The loop stops early when cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio93777 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                String state = Environment.getExternalStorageState();
                // Files count as reachable when external storage is mounted, even read-only.
                boolean external = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean allowDownloads = DownloadPolicy.canDownload();
                if (activity.audioService != null) {
                    boolean playing = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, the current item is the empty item, so
                    // no row matches below.
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean match = false;
                            // Uris are normalized and compared ignoring case, so two spellings of
                            // the same address count as one item.
                            if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                String uri1 = AudioItem.normalize(item.uri);
                                String uri2 = AudioItem.normalize(currentItem.uri);
                                match = uri1.equalsIgnoreCase(uri2);
                            }

                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                boolean itemValid;
                                // A flagged item whose file is gone, or whose storage is
                                // unreachable, loses its flag.
                                if (cacheItem.flagged) {
                                    itemValid = external && activity.isFileCached(cacheItem.filePath);
                                    if (!itemValid) {
                                        activity.cacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    // The downloaded file may have been removed.
                                    itemValid = external && activity.isFileCached(cacheItem.filePath);
                                    if (itemValid) {
                                        activity.cacheService.setItemFlag(key, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.status;
                                // Queued items are queued again only when downloads are allowed,
                                // the item is cacheable and it is not live.
                                if (allowDownloads && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING) && (!playing || !match)) {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The playing item takes STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other player state it is skipped without a
                            // change.
                            if (playing && match) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    continue;
                                }
                                activity.cacheService.setItemStatus(key, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player only the file checks run; items that pass, or are neither
                    // flagged nor DOWNLOADED, are skipped with continue so they do not set
                    // changed.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                boolean itemValid;
                                if (cacheItem.flagged) {
                                    itemValid = external && activity.isFileCached(cacheItem.filePath);
                                    if (itemValid) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(key, false);
                                }
                                else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    // The downloaded file may have been removed.
                                    itemValid = external && activity.isFileCached(cacheItem.filePath);
                                    if (itemValid) {
                                        activity.cacheService.setItemFlag(key, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                changed = true;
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

        /**
         * Redraws the list only when the task finished uncancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean updated = (Boolean) obj;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.garvevik.annoying.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garvevik.annoying.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * A loaded or expanded list replaces the shown one, keeps the current repeat and shuffle
     * modes, is synced into the service and shown; a loaded list is saved again as well. A missing
     * list triggers an expand. ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.garvevik.annoying.Audio93777.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so it compares the service with the list
                // shown until now; a service with no list also counts as matching.
                boolean matchesCurrent = (audioService != null && (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio93777_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (matchesCurrent) {
                        // Keep the service on this list if it was already playing it.
                        audioService.setPlaylist(playlist);
                        audioService.playerMode = 1;
                    }
                }
            }
            else if ("com.garvevik.annoying.Audio93777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Rebuilds the list from resources when the saved one could not be loaded.
                expandPlaylist();
            }
            else if ("com.garvevik.annoying.Audio93777.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchesCurrent = (audioService != null && (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().matches(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio93777_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    if (matchesCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerMode = 1;
                    }
                }
                // Called even when the manager returned no list, so the progress never stays on
                // after an expand.
                hideRefreshAction();
            }
            else if ("com.garvevik.annoying.Audio93777.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do after saving.
            }
            else if ("com.garvevik.annoying.Audio93777.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is turned into a LoadStatus; only ERROR_EXPANDING has an effect
                // here.
                String error = intent.getStringExtra("com.garvevik.annoying.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // The extra must hold the exact name of a LoadStatus constant. valueOf
                    // throws IllegalArgumentException for anything else.
                    LoadStatus status = LoadStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Hands the list to the service while keeping its playing position. If the service's list
     * equals this.playlist by identity or field by field, only the resume index is copied. If it
     * differs but matches, the service's current index is reused when it still points at the
     * playing track; otherwise the new list is searched for the playing item, first by equals,
     * then by uri ignoring case. A service list that does not match makes this return without
     * handing anything over.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.logSync();
                Playlist current = this.playlist;
                boolean samePlaylist;
                if (current == serviceList) {
                    samePlaylist = true;
                }
                else if (current != null) {
                    samePlaylist = ObjectUtils.equals(serviceList.type, current.type)
                            && ObjectUtils.equals(serviceList.id, current.id)
                            && ObjectUtils.equals(serviceList.title, current.title)
                            && ObjectUtils.equals(serviceList.folder, current.folder)
                            && ObjectUtils.equals(serviceList.shuffleMode, current.shuffleMode)
                            && ObjectUtils.equals(serviceList.source, current.source)
                            && ObjectUtils.equals(serviceList.repeatMode, current.repeatMode)
                            && ObjectUtils.equals(serviceList.expandState, current.expandState)
                            && ObjectUtils.equals(serviceList.items, current.items)
                            && ObjectUtils.equals(serviceList.ownerName, current.ownerName);
                }
                else {
                    samePlaylist = false;
                }
                if (!samePlaylist) {
                    if (!serviceList.matches(playlist)) {
                        return;
                    }
                    // Keep the position of the playing track in the new list.
                    int listIndex = serviceList.getCurrentIndex();
                    // Example: the service index is 3, but item 3 is no longer the playing track;
                    // the search then finds it at, say, 5 and the new list moves to 5.
                    if (listIndex == -1 ||
                            !AudioItem.isSameTrack(serviceList.getItem(listIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        listIndex = -1;
                        if (currentItem != null) {
                            if (playlist.items != null) {
                                int size = playlist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(playlist.items.get(i))) {
                                        listIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (listIndex == -1) {
                                String uri = currentItem.uri;
                                if (playlist.items != null && uri != null) {
                                    int size = playlist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(playlist.items.get(i).uri)) {
                                            listIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index not found stays -1 and leaves the list's current index unchanged.
                    if (playlist.isValidIndex(listIndex)) {
                        playlist.setCurrentIndex(listIndex);
                    }
                }
                // The service's resume index is copied so a paused track resumes at the same spot
                // in the new list.
                playlist.resumeIndex = audioService.getResumeIndex();
            }
            audioService.setPlaylist(playlist);
            audioService.playerMode = 1;
        }
    }

    /**
     * A file counts as cached only when the cache service is bound and a non-empty path names an
     * existing file.
     */
    private boolean isFileCached(String localPath) {
        if (cacheService == null || localPath == null ||
                localPath.length() <= 0) {
            return false;
        }

        // This is false when unbound or when the path is null or empty.
        File file = new File(localPath);
        return file.exists();
    }
}
