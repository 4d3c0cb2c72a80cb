/*
 * Tests the playlist manager's SAVE, LOAD, EXPAND and CANCEL jobs, the screen's list that is built
 * on them, and an audio service that loads a list it does not hold. Each test starts a job through
 * AndroidHost and waits with runUntil for the local broadcast the job ends with, kept in arrival
 * order by a receiver. The current playlist is a static of the manager, so setUp clears it; the
 * load status is read back through getStatus. Jobs write the same file the screen uses, so a test
 * can check both the broadcasts and what reached disk.
 */
package com.garvevik.annoying;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playlist manager's jobs as Android runs them, and the screen's saved list that rests on them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "Audio93777_playlist.json";
    private static final String ID = "Audio93777/playlist_0";
    /**
     * Shared by actions and broadcasts: PREFIX + "action.SAVE" starts a job, PREFIX +
     * "broadcast.PLAYLIST_SAVED" reports it.
     */
    private static final String PREFIX = "com.garvevik.annoying.Audio93777.PlaylistManager.";
    private static final String EXTRA = "com.garvevik.annoying.PlaylistManager.extra.";
    /**
     * 86,400,000 ms, the usual maximum age in the load tests.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private AndroidHost host;
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Whole intents are kept, so tests can read their STATUS and PLAYLIST_ID extras.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        host = new AndroidHost();
        Audio93777_PlaylistManager.setCurrentPlaylist(null); // static: it outlives a test
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An IntentFilter matches only when it holds each of the intent's categories, so DEFAULT
        // is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void finish() {
        // Waits until no job, task or posted work is left, so none reaches the next test.
        host.finish();
    }

    @Test
    public void saveWritesTheListAndLoadBringsItBack() throws Exception {
        Audio93777_PlaylistManager.setCurrentPlaylist(sample());
        host.app.startService(job("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        await("PLAYLIST_SAVED");
        assertEquals(LoadStatus.SAVED, status());
        assertTrue(file().exists());

        // Cleared so the list checked below can only have come from the file.
        Audio93777_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = await(load(DAY), "PLAYLIST_LOADED");
        assertEquals(ID, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(LoadStatus.FRESH, status());
        Playlist list = Audio93777_PlaylistManager.getCurrentPlaylist();
        assertTrue(list.matches(sample()));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, list.shuffleMode);
        assertEquals(Arrays.asList("Saved siren", "Saved beeps"), titles(list));
        // Index 1 comes from sample, showing the current index was saved and restored.
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void loadObeysTheAgeLimit() throws Exception {
        File file = saved(sample());
        long now = System.currentTimeMillis();
        // Two hours old, within a day, so LOAD succeeds.
        file.setLastModified(now - 2 * 60 * 60 * 1000L);
        await(load(DAY), "PLAYLIST_LOADED");
        // Two days old, beyond the one-day limit, so LOAD ends with STALE.
        file.setLastModified(now - 2 * DAY);
        assertEquals("STALE", await(load(DAY), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        file.setLastModified(now + 60 * 60 * 1000L); // stamped in the future
        assertEquals("STALE", await(load(DAY), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(LoadStatus.STALE, status());
        file.setLastModified(now - 2 * DAY);
        await(load(0), "PLAYLIST_LOADED"); // a max age of 0 skips the check
        // With no file, LOAD ends with NOT_FOUND and the status records it.
        assertTrue(file.delete());
        assertEquals("NOT_FOUND", await(load(DAY), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(LoadStatus.NOT_FOUND, status());
    }

    @Test
    public void expandBuildsTheListFromTheArraysAndSavesIt() throws Exception {
        // A list with no tracks, only a description, which expansion must keep (checked below).
        Playlist.Builder builder = new Playlist.Builder(ID, "Sounds");
        builder.description = "All of them";
        Audio93777_PlaylistManager.setCurrentPlaylist(builder.build());
        // An audio service waiting for this list takes the expanded one and plays its track.
        AudioService service = host.service(AudioService.class);
        // Started before EXPAND, asking for index 1 of a list the service does not yet have.
        host.app.startService(new Intent("com.garvevik.annoying.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.garvevik.annoying.extra.TRACK_INDEX", 1)
                .putExtra("com.garvevik.annoying.extra.PLAYLIST_ID", ID));
        host.app.startService(expand());
        assertEquals(ID, await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        host.runUntil(service::isPlaying);
        // Index 1 of the expanded list Buzzer, Siren, Beeps is Siren.
        assertEquals("Siren", service.getNowPlayingTitle());
        Playlist list = Audio93777_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("Buzzer", "Siren", "Beeps"), titles(list));
        assertEquals("All of them", list.description);
        // SAVE_AFTER_EXPANDING in expand() makes the manager save the list after it expands it.
        await("PLAYLIST_SAVED");
        assertEquals(LoadStatus.SAVED, status());
        assertEquals(Arrays.asList("Buzzer", "Siren", "Beeps"), titles(onDisk()));
    }

    @Test
    public void cancelStopsAnExpansionAndExpandWithoutAListFails() {
        // The worker is held while EXPAND and CANCEL arrive, as when CANCEL comes as EXPAND starts.
        Audio93777_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(ID, "Sounds").build());
        Audio93777_PlaylistManager manager = host.service(Audio93777_PlaylistManager.class);
        // The IntentService's worker looper, read by reflection.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        shadowOf(worker).pause();
        // deliver calls onStartCommand at once, so both intents queue while the worker is paused.
        host.deliver(expand());
        host.deliver(job("CANCEL"));
        shadowOf(worker).unPause();
        Intent error = await("ERROR");
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(ID, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(LoadStatus.CANCELLED_EXPANDING, status());
        // A cancelled expansion broadcasts no EXPANDED and writes no file.
        assertNull(find("PLAYLIST_EXPANDED"));
        assertFalse(file().exists());

        Audio93777_PlaylistManager.setCurrentPlaylist(null);
        // With no current list, EXPAND ends in ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", await(expand(), "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(LoadStatus.ERROR_EXPANDING, status());
    }

    @Test
    public void screenLoadsSavesAndRefreshesItsSavedList() throws Exception {
        saved(sample());
        ActivityController<Audio93777> controller = Robolectric.buildActivity(Audio93777.class).setup();
        Audio93777 activity = controller.get();
        // ▶ marks the current track, index 1 in sample.
        host.runUntil(() -> rows(activity).equals(Arrays.asList("Saved siren", "▶ Saved beeps")));

        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(activity.onOptionsItemSelected(refresh));
        // While the screen expands its list, the refresh item shows an expanded ProgressBar.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        assertTrue(refresh.getActionView().isShown());
        host.runUntil(() -> find("PLAYLIST_EXPANDED") != null);
        // The action view collapses once EXPANDED has arrived.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("Buzzer", "Siren", "Beeps"), rows(activity));

        host.runUntil(() -> status() == LoadStatus.SAVED);
        // The file is deleted after the save, so its reappearance shows that pause and stop saved
        // the list again.
        assertTrue(file().delete());
        controller.pause().stop();
        host.runUntil(() -> status() == LoadStatus.SAVED && file().exists());
        assertEquals(Arrays.asList("Buzzer", "Siren", "Beeps"), titles(onDisk()));
        controller.destroy();
    }

    @Test
    public void audioServiceLoadsAListItDoesNotHoldAndPlaysTheTrack() throws Exception {
        saved(sample());
        AudioService service = host.service(AudioService.class);
        // The intent carries the manager's prefix and a PendingIntent for its LOAD job, since the
        // service holds no list until it runs that job.
        Intent play = new Intent("com.garvevik.annoying.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.garvevik.annoying.extra.TRACK_INDEX", 1)
                .putExtra("com.garvevik.annoying.extra.PLAYLIST_ID", ID)
                .putExtra("com.garvevik.annoying.extra.PLAYLIST_MANAGER_PREFIX", Audio93777_PlaylistManager.getPrefix())
                .putExtra("com.garvevik.annoying.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                        Audio93777_PlaylistManager.createLoadIntent(host.app, FILE), 0));
        host.app.startService(play);
        host.runUntil(() -> service.getPlaylist() != null && service.isPlaying());
        assertEquals(ID, service.getPlaylist().id);
        // Index 1 of sample is Saved beeps.
        assertEquals("Saved beeps", service.getNowPlayingTitle());
    }

    /** A list unlike the one the screen builds from its arrays. */
    private static Playlist sample() {
        // Titles, repeat and shuffle modes and current index all differ from the arrays, so a
        // loaded list is told apart from an expanded one.
        Playlist.Builder builder = new Playlist.Builder(ID, "Saved");
        builder.ownerName = Audio93777.class.getName();
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist list = builder.setTracks(new String[]{"siren.wav", "beeps.wav"}, new String[]{"Saved siren", "Saved beeps"},
                new String[]{"", ""}, new String[]{"local", "local"}).build();
        list.setCurrentIndex(1);
        return list;
    }

    private File saved(Playlist list) throws Exception {
        new Playlist.PlaylistFile(list).save(host.app, FILE);
        return file();
    }

    private File file() {
        return host.app.getFileStreamPath(FILE);
    }

    /**
     * Read from disk, independent of the manager's static list.
     */
    private Playlist onDisk() throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, FILE);
        return new Playlist(file, host.app);
    }

    private Intent job(String action) {
        return new Intent(PREFIX + "action." + action, null, host.app, Audio93777_PlaylistManager.class);
    }

    private Intent load(long maxAge) {
        // A max age of 0 disables the age check.
        return job("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** EXPAND as the screen asks for it: from its four arrays, saved afterwards. */
    private Intent expand() {
        return job("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio93777_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio93777_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio93777_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio93777_track_types)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the job and waits for the broadcast it ends with. */
    private Intent await(Intent job, String broadcast) {
        // Clearing first means find sees only broadcasts sent after this job starts.
        broadcasts.clear();
        host.app.startService(job);
        return await(broadcast);
    }

    private Intent await(String broadcast) {
        // Blocks until the broadcast arrives; runUntil fails after 10 seconds.
        host.runUntil(() -> find(broadcast) != null);
        return find(broadcast);
    }

    /**
     * Returns the first broadcast with this action, or null if none has come.
     */
    private Intent find(String broadcast) {
        for (Intent intent : broadcasts) {
            if ((PREFIX + "broadcast." + broadcast).equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private LoadStatus status() {
        return Audio93777_PlaylistManager.getStatus(host.app);
    }

    private static List<String> titles(Playlist list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            titles.add(list.getItem(i).title);
        }
        return titles;
    }

    private static List<String> rows(Audio93777 activity) {
        // Reads the text of every child of the recycler's first child, each a TextView.
        ViewGroup rows = (ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i)).getText().toString());
        }
        return texts;
    }
}
