/*
 * Holds at most one MediaPlayer at a time: play releases the old player, builds a new one and
 * prepares it asynchronously, and onPrepared starts it. Every state change goes through setState,
 * which broadcasts it. The static running field lets the static playlist callbacks reach the live
 * instance. A PLAY for a list the service does not hold records the wanted list and track, fires
 * the load intent, and plays the track once that list arrives through onPlaylistLoaded or
 * onPlaylistExpanded.
 */
package com.garvevik.annoying;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist through a MediaPlayer: bundled tracks from the assets
 * ("folder/uri"), others from their uri. It obeys the playlist's repeat mode when a track ends and
 * broadcasts its state, position, track and errors locally.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * PREPARING spans prepareAsync to onPrepared. STOPPED follows a release, and isIdle treats it
     * like IDLE.
     */
    enum State { IDLE, PREPARING, PLAYING, PAUSED, STOPPED }

    /** The running service, which takes a playlist that the playlist manager loads for it. */
    private static volatile AudioService running;

    /**
     * Only sent as the PLAYER_TYPE extra of each state broadcast.
     */
    int playerMode;
    private boolean autoStart;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.IDLE;
    private AudioItem currentItem;
    /** A track asked for in a playlist that this service does not hold yet. */
    private String queuedPlaylistId;
    private int queuedTrackIndex = -1;
    /**
     * Bound to the main looper, so a playlist delivered on any thread is handed over on the main
     * thread, where onStartCommand also runs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;

    protected String getActionPrefix() {
        return "com.garvevik.annoying.audio.action.";
    }

    String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    String getPreviousAction() {
        return getActionPrefix() + "PREVIOUS";
    }

    static void onPlaylistLoaded(Playlist playlist) {
        takePlaylist(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        takePlaylist(playlist);
    }

    /**
     * Only a list whose id matches the queued one is taken, so a load that was never asked for
     * leaves playback alone. The index is read before clearQueue resets it to -1. For example,
     * PLAY for list "b" at track 3 while holding "a" queues b/3, and the later arrival of "b"
     * plays track 3.
     */
    private static void takePlaylist(final Playlist loaded) {
        final AudioService service = running;
        if (service != null && loaded != null) {
            service.handler.post(() -> {
                if (loaded.id != null && loaded.id.equals(service.queuedPlaylistId)) {
                    int index = service.queuedTrackIndex;
                    service.clearQueue();
                    service.setPlaylist(loaded);
                    service.play(index);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // onDestroy clears this only if it still points here, so a newer instance is not
        // unregistered by an older one.
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted service can get a null intent. With START_NOT_STICKY it is not restarted by
        // itself.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        // Matching by suffix means actions built with any getActionPrefix are accepted.
        if (action.endsWith(".PLAY")) {
            int index = intent.getIntExtra("com.garvevik.annoying.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("com.garvevik.annoying.extra.PLAYLIST_ID");
            // With no playlist id, the request refers to the list already held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not our list: ask the playlist manager to load it, then play the track.
                queuedPlaylistId = playlistId;
                queuedTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra("com.garvevik.annoying.extra.PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // If the load cannot be sent, the queue is cleared so a later load of that
                        // list does not start playback. With no load intent at all, the request
                        // stays queued.
                        clearQueue();
                    }
                }
            } else {
                play(index);
            }
        } else if (action.endsWith(".PAUSE")) {
            pause();
        } else if (action.endsWith(".STOP")) {
            stop();
        } else if (action.endsWith(".NEXT")) {
            // advance returning false leaves playback as it is.
            if (playlist != null && playlist.advance(Playlist.LoadMode.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (action.endsWith(".PREVIOUS")) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /**
     * Plays the track at the index. While paused, the paused track (or an index of -1) resumes;
     * an index outside the list plays the current track, or the first.
     */
    void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        // Resuming reuses the paused player without preparing again. When paused on track 2,
        // play(2) or play(-1) resumes, while play(4) starts track 4 afresh.
        if (state == State.PAUSED && player != null && (index == -1 || index == playlist.getCurrentIndex())) {
            player.start();
            setState(State.PLAYING);
            return;
        }
        // Math.max turns a current index of -1 into 0, so play(-1) on a fresh list starts the
        // first track.
        if (!playlist.isValidIndex(index)) {
            index = Math.max(0, playlist.getCurrentIndex());
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // The old player is released before the new one is made, so two players never hold
        // resources at once.
        releasePlayer();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isLocal()) {
                String folder = playlist.folder;
                String path = (folder != null && !"".equals(folder)) ? folder + "/" + currentItem.uri : currentItem.uri;
                // The descriptor's offset and length pick out the asset's bytes inside the
                // packaged file.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(State.STOPPED);
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }
        // The track broadcasts go out only once preparation has started without throwing.
        broadcast("com.garvevik.annoying.broadcast.TRACK_CHANGED");
        broadcast(new Intent("com.garvevik.annoying.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.garvevik.annoying.extra.TITLE", getNowPlayingTitle()));
        setState(State.PREPARING);
    }

    private void pause() {
        // A pause during PREPARING is ignored, so the track still starts once it is prepared.
        if (state == State.PLAYING) {
            player.pause();
            setState(State.PAUSED);
            broadcastPosition();
        }
    }

    private void stop() {
        // The position is broadcast before the release, because getPosition needs the player.
        if (player != null) {
            broadcastPosition();
            releasePlayer();
            setState(State.STOPPED);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(State.PLAYING);
    }

    /** ONE_TRACK plays the track again, ALL_TRACKS plays the next (the first after the last), OFF stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // The same player is rewound, so the state stays PLAYING and no new state is
            // broadcast.
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
            broadcastPosition();
        } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS && playlist.advance(Playlist.LoadMode.MANUAL)) {
            play(playlist.getCurrentIndex());
        } else {
            releasePlayer();
            setState(State.STOPPED);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which could start another track.
        releasePlayer();
        setState(State.STOPPED);
        broadcastError("Playback error " + what + "/" + extra);
        return true;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    void clearQueue() {
        queuedPlaylistId = null;
        queuedTrackIndex = -1;
    }

    boolean isPlaying() {
        return state == State.PLAYING || state == State.PREPARING;
    }

    boolean isPaused() {
        return state == State.PAUSED;
    }

    boolean isIdle() {
        return state == State.IDLE || state == State.STOPPED;
    }

    boolean isStreaming() {
        return isPlaying() && currentItem != null && !currentItem.isLocal();
    }

    /** The position in the current track in milliseconds, or -1 when nothing is loaded. */
    int getPosition() {
        // The value is -1 while PREPARING or STOPPED. broadcastPosition clamps it to 0.
        return player != null && (state == State.PLAYING || state == State.PAUSED) ? player.getCurrentPosition() : -1;
    }

    /** The track that a PLAY without an index resumes, or -1 when nothing is paused. */
    int getResumeIndex() {
        return isPaused() ? playlist.getCurrentIndex() : -1;
    }

    boolean hasNowPlaying() {
        return currentItem != null;
    }

    String getNowPlayingTitle() {
        return currentItem != null ? currentItem.title : getString(R.string.no_track);
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    Playlist.RepeatMode getRepeatMode() {
        // A missing list or mode counts as OFF, so onCompletion stops after the track.
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        // A missing list or mode counts as SEQUENTIAL.
        return playlist != null && playlist.shuffleMode != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Broadcasts on every call, even when the state is unchanged.
     */
    private void setState(State newState) {
        state = newState;
        broadcast(new Intent("com.garvevik.annoying.broadcast.STATE_CHANGED")
                .putExtra("com.garvevik.annoying.extra.STATE", newState.name())
                .putExtra("com.garvevik.annoying.extra.PLAYER_TYPE", playerMode));
    }

    private void broadcastPosition() {
        broadcast(new Intent("com.garvevik.annoying.broadcast.POSITION_CHANGED")
                .putExtra("com.garvevik.annoying.extra.SEEK_POSITION", Math.max(0, getPosition())));
    }

    private void broadcastError(String message) {
        broadcast(new Intent("com.garvevik.annoying.broadcast.ERROR")
                .putExtra("com.garvevik.annoying.extra.ERROR_MESSAGE", message));
    }

    private void broadcast(String action) {
        broadcast(new Intent(action));
    }

    private void broadcast(Intent intent) {
        // Receivers whose filters list CATEGORY_DEFAULT match these intents.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }
}
