/*
 * Tests the audio cache service and its map as Android would run them, with AndroidHost delivering
 * started intents and a JDK HttpServer on loopback serving a 4 KB track, a 1 KB HTML page and a
 * slow 500 KB track. setUp registers the cache file names the tests use, starts the server,
 * creates the host and the cache service, and registers a local receiver that records each
 * broadcast. Tests start service intents or call the service directly, then wait with runUntil for
 * a broadcast or an item status. tearDown finishes the host before it stops the server, so no
 * transfer is still reading from it.
 */
package com.garvevik.annoying;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.garvevik.annoying.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The audio cache and its services, run as Android runs them against an HTTP server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * An action is this prefix plus its name, e.g. "DOWNLOAD" or "SAVE_CACHE".
     */
    private static final String ACTION = "com.garvevik.annoying.AudioCache.action.";
    private static final String EXTRA = "com.garvevik.annoying.extra.";

    /**
     * Each exchange runs on its own pool thread, so the slow track's pauses do not hold up other
     * requests; tearDown shuts the pool down.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;
    /**
     * Only the last dot-separated part of each action, e.g. "DOWNLOADED", so tests can check it
     * with contains.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * A snapshot of every service start Robolectric has recorded, taken at each broadcast; it may
     * repeat intents, and the first test searches it for the PLAY intent.
     */
    private final List<Intent> startedAtBroadcast = new ArrayList<>();
    private AndroidHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Done before the host creates the service, for each cache file name a test touches.
        for (String name : new String[] {"audio_cache.dat", "Audio93777_cache.dat", "other.dat", "saved.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // 4 chunks of 1024 bytes, the 4096 bytes that the download tests expect on disk.
        server.createContext("/track.mp3", exchange -> answer(exchange, "audio/mpeg", 4, 0));
        server.createContext("/page", exchange -> answer(exchange, "text/html", 1, 0));
        // 500 chunks with a 20 ms pause after each take at least 10 seconds, leaving time to
        // cancel while the item is DOWNLOADING.
        server.createContext("/slow.mp3", exchange -> answer(exchange, "audio/mpeg", 500, 20));
        server.setExecutor(pool);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new AndroidHost();
        service = host.service(AudioCacheService.class);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // From an action ending in ".DOWNLOADED", lastIndexOf('.') + 1 keeps "DOWNLOADED".
                broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                startedAtBroadcast.addAll(shadowOf(host.app).getAllStartedServices());
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "DELETED", "SAVED"}) {
            filter.addAction("com.garvevik.annoying.AudioCache.broadcast." + name);
        }
        // An IntentFilter matches only when it holds every category of the intent, so DEFAULT is
        // added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Waits for tasks, worker threads and queued intents first, so no download is still
        // running when the server stops.
        host.finish();
        server.stop(0);
        pool.shutdownNow();
    }

    /** Answers 1 KB chunks, pausing after each. */
    private static void answer(HttpExchange exchange, String type, int chunks, long pauseMillis) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The length is declared up front, 1024 times the chunk count, so the response is not
        // chunked.
        exchange.sendResponseHeaders(200, 1024L * chunks);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < chunks; i++) {
                out.write(new byte[1024]);
                // The flush sends each chunk before the pause, so the client sees the transfer
                // making progress.
                out.flush();
                Thread.sleep(pauseMillis);
            }
        } catch (InterruptedException e) {
            // Raised when shutdownNow interrupts a pause; the handler can only throw IOException.
            throw new IOException(e);
        }
    }

    /**
     * The intent is only recorded here; host.run or runUntil later hands it to onStartCommand.
     */
    private void start(String action, String extra, String value) {
        host.app.startService(new Intent(ACTION + action, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + extra, value));
    }

    /** A map holding uri as downloaded, into a new file of the cache. */
    private AudioCacheMap cached(String uri) throws IOException {
        // An empty file named by uri inside the cache directory; mkdirs makes that directory if it
        // is missing.
        File file = new File(service.getCachePath(), uri);
        file.getParentFile().mkdirs();
        file.createNewFile();
        // Room for 8 items and no eviction callback.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setPath(uri, file.getPath());
        map.setFlag(uri, true);
        map.setStatus(uri, DOWNLOADED);
        return map;
    }

    @Test
    public void downloadNowFromTheScreenCachesTheTrackAndPlaysIt() throws Exception {
        String uri = base + "/track.mp3";
        // One remote track; the four arrays are files, titles, descriptions and track types.
        Playlist.Builder builder = new Playlist.Builder("Audio93777/playlist_0", "Sounds")
                .setTracks(new String[] {uri}, new String[] {"Remote"}, new String[] {""}, new String[] {"remote"});
        // Saved under the screen's playlist file name, so the screen loads this list when it
        // starts.
        new Playlist.PlaylistFile(builder.build()).save(host.app, "Audio93777_playlist.json");
        Audio93777 screen = Robolectric.buildActivity(Audio93777.class).setup().get();
        // The screen fills its list asynchronously, so the test waits until it shows the one row.
        host.runUntil(() -> screen.recyclerView.getAdapter() != null
                && screen.recyclerView.getAdapter().getItemCount() == 1);

        // Selected directly with no context menu shown; the screen tells the item by its group id.
        RoboMenuItem downloadNow = new RoboMenuItem(0);
        downloadNow.setGroupId(11);
        screen.onContextItemSelected(downloadNow);
        host.runUntil(() -> broadcasts.contains("DOWNLOADED"));

        CacheItem item = service.getItem(uri);
        assertEquals(DOWNLOADED, item.status);
        assertTrue(item.flagged);
        assertEquals(new File(service.getCachePath()), new File(item.filePath).getParentFile());
        // 4096 = 4 chunks of 1024 bytes from /track.mp3.
        assertEquals(4096, new File(item.filePath).length());
        // Asked again for the cached track, the service answers at once and leaves no notification.
        screen.onContextItemSelected(downloadNow);
        // run, not runUntil: the answer needs no wait.
        host.run();
        assertNull(shadowOf(service).getLastForegroundNotification());
        // Compares the exact class name, so starts of SoundboardService and the cache service are
        // not matched.
        Intent play = startedAtBroadcast.stream().filter(i -> AudioService.class.getName()
                .equals(i.getComponent().getClassName())).findFirst().get();
        assertEquals("com.garvevik.annoying.audio.action.PLAY", play.getAction());
        assertEquals(0, play.getIntExtra(EXTRA + "TRACK_INDEX", -1));
        // The audio service loads the screen's saved list for it, then plays the track.
        AudioService audio = host.service(AudioService.class);
        // The media player shadow reports a one-second track, so playback starts once the list is
        // loaded.
        host.runUntil(audio::isPlaying);
        assertEquals(uri, audio.getCurrentItem().uri);
    }

    @Test
    public void htmlAnswerEndsInErrorAndLeavesNoFile() {
        String uri = base + "/page";
        start("DOWNLOAD", "FROM_URI", uri);
        // The HTML Content-Type makes the download end in ERROR.
        host.runUntil(() -> service.getItem(uri).status == ERROR);
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void cancelStopsTheDownloadUnderWay() {
        String uri = base + "/slow.mp3";
        start("DOWNLOAD", "FROM_URI", uri);
        // Cancelling waits until the transfer is under way, so CANCEL meets a running download.
        host.runUntil(() -> service.getItem(uri).status == DOWNLOADING);
        // CANCEL goes to FileDownloader, not the cache service, with the uri and the current time.
        host.app.startService(new Intent("com.garvevik.annoying.FileDownloader.action.CANCEL", null, host.app,
                FileDownloader.class).putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        host.runUntil(() -> service.getItem(uri).status == CANCELLED);
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() {
        String uri = base + "/track.mp3";
        start("DOWNLOAD", "FROM_URI", uri);
        host.runUntil(() -> service.isCached(uri));
        // The path is taken now, while the item still names its file.
        File file = new File(service.getItemPath(uri));
        start("DELETE", "FROM_URI", uri);
        host.runUntil(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(READY, service.getItem(uri).status);
    }

    @Test
    public void savedCacheLoadsInANewService() throws Exception {
        // The service's map is replaced: buzzer.wav downloaded, siren.wav paused at 40.
        service.cache = cached("buzzer.wav");
        service.setItemProgressStatus("siren.wav", 40, PAUSED);
        start("SAVE_CACHE", "FILENAME", "saved.dat");
        host.runUntil(() -> broadcasts.contains("SAVED"));
        AudioCacheService.registerCache("saved.dat", null);

        // Built outside the host, so it is a second instance that shares nothing with service but
        // the file; LOAD_CACHE is handed to it by hand after its file name is set.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.currentFilename = "saved.dat";
        fresh.onStartCommand(new Intent(ACTION + "LOAD_CACHE"), 0, 1);
        // The load is asynchronous; siren.wav appearing shows it has finished.
        host.runUntil(() -> fresh.hasItem("siren.wav"));
        assertEquals(service.getItemPath("buzzer.wav"), fresh.getItemPath("buzzer.wav"));
        assertTrue(fresh.isCached("buzzer.wav"));
        assertEquals(PAUSED, fresh.getItem("siren.wav").status);
        assertEquals(40, fresh.getItem("siren.wav").progress);
    }

    @Test
    public void launchSwitchesToTheAudioCacheAndMergesTheTemporaryOne() throws Exception {
        // audio_cache.dat holds buzzer.wav flagged and beeps.wav unflagged; the temporary
        // Audio93777_cache.dat holds siren.wav.
        AudioCacheMap saved = cached("buzzer.wav");
        saved.absorb(cached("beeps.wav"));
        saved.setFlag("beeps.wav", false);
        saved.write(host.app.getFileStreamPath("audio_cache.dat"));
        cached("siren.wav").write(host.app.getFileStreamPath("Audio93777_cache.dat"));
        ActivityController<Audio93777> screen = Robolectric.buildActivity(Audio93777.class).setup();
        File temp = host.app.getFileStreamPath("Audio93777_cache.dat");
        // The temporary file disappears once the screen's launch has merged it.
        host.runUntil(() -> !temp.exists());
        assertEquals("audio_cache.dat", service.currentFilename);
        assertTrue(service.isCached("buzzer.wav") && service.isCached("siren.wav"));
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio93777_cache.dat"));
        start("SAVE_CACHE", "FILENAME", "audio_cache.dat");
        host.runUntil(() -> broadcasts.contains("SAVED"));
        assertTrue(AudioCacheMap.read(host.app.getFileStreamPath("audio_cache.dat")).isCached("siren.wav"));

        // Launched again, the screen checks the cached files: all are there, one was not flagged.
        screen.stop();
        // host.finish waits for every check and save of the second launch before the assertion.
        Robolectric.buildActivity(Audio93777.class).setup();
        host.finish();
        assertTrue(service.isCached("buzzer.wav") && service.isCached("beeps.wav"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String uri = base + "/track.mp3";
        // The download starts while other.dat is the current file and the service switches back
        // before it ends.
        service.switchCache("other.dat", false);
        service.download(uri, false, false, null);
        service.switchCache("audio_cache.dat", false);
        host.runUntil(() -> broadcasts.contains("DOWNLOADED"));
        AudioCacheMap other = AudioCacheMap.read(host.app.getFileStreamPath("other.dat"));
        assertTrue(other.isCached(uri));
        assertEquals(DOWNLOADED, other.getState(uri));
        assertEquals(4096, new File(other.getItemPath(uri)).length());
        // The service's own map, audio_cache.dat's, never gained the item.
        assertFalse(service.hasItem(uri));
        // The service then saves its own cache, which does not hold the item.
        host.runUntil(() -> broadcasts.contains("SAVED"));
        assertFalse(AudioCacheMap.read(host.app.getFileStreamPath("audio_cache.dat")).hasItem(uri));
    }

    @Test
    public void mapKeepsItsCapacityAndReportsChanges() throws Exception {
        List<String> deleted = new ArrayList<>();
        List<String> changes = new ArrayList<>();
        // Capacity 2; each eviction records the uri and the callback's done flag.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, done) -> deleted.add(uri + " " + done));
        map.statusListener = (uri, status) -> changes.add(uri + " " + status);
        // The listener is set first, yet absorb reports nothing, the repeated QUEUED is reported
        // once and a progress change is not reported.
        map.absorb(cached("a"));
        map.setStatus("b", QUEUED);
        map.setStatus("b", QUEUED);
        map.setProgress("b", 10);
        assertEquals(List.of("b QUEUED"), changes);
        assertEquals(List.of(), deleted);

        // The third item evicts the first, and its file goes.
        map.setFlag("c", true);
        // After a, b and c the map holds three items, so a, the oldest, goes with done true and
        // its file is deleted.
        assertEquals(List.of("a true"), deleted);
        assertFalse(new File(service.getCachePath(), "a").exists());
        assertFalse(map.hasItem("a"));
        // b's progress of 10 survives the eviction of a.
        assertEquals(10, map.getItem("b").progress);

        // Absorbed items win over the map's own; an item without a file is evicted silently.
        map.absorb(cached("c"));
        assertEquals(DOWNLOADED, map.getState("c"));
        // d makes a third item again; b, which has no file, is evicted without a callback.
        map.setStatus("d", DOWNLOADING);
        assertEquals(List.of("a true"), deleted);
        assertFalse(map.hasItem("b"));
    }
}
