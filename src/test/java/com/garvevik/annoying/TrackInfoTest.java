/*
 * Runs the track info context item (group 6) as the app runs it and checks the dialogs, toasts and
 * task fields the screen leaves behind. A local HTTP server serves a status page at /7.html and a
 * stream at /stream with an icy-name header. ManagedDialogs sends showDialog, dismissDialog and
 * removeDialog to Activity's own code, so managed dialogs are prepared each time and rebuilt after
 * a rotation. Tests set the volatile page, status and hold fields before the screen starts, and
 * the server thread reads them. When hold is set, the page handler blocks on a latch until the
 * test or stopServer counts it down.
 */
package com.garvevik.annoying;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

/** The track info lookups, run from the screen's context item as the app runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class)
public class TrackInfoTest {
    /**
     * Robolectric's ShadowActivity keeps its own dialog map: removeDialog leaves the dialog showing,
     * onPrepareDialog runs only once and no dialog outlives a rotation. This hands the three calls
     * back to Android's Activity, as on a device.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @ForType(Activity.class)
        interface Real {
            @Direct boolean showDialog(int id, Bundle args);

            @Direct void dismissDialog(int id);

            @Direct void removeDialog(int id);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // realActivity is the activity this shadow is attached to.
            return reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Real.class, realActivity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Real.class, realActivity).removeDialog(id);
        }
    }

    private HttpServer server;
    /**
     * Atomic because the server thread increments the counters while the test thread reads them.
     */
    private final AtomicInteger pageHits = new AtomicInteger();
    private final AtomicInteger streamHits = new AtomicInteger();
    /**
     * Read as in statusPageParsing: 7 current, 1 online, 9 peak, 50 max, 12 in the fifth field,
     * 128 bitrate, then the song, shown as "Listeners: 7 of 12" and "Bitrate: 128 kbps".
     */
    private volatile String page = "<html><body>7,1,9,50,12,128,Artist, Song</body></html>";
    private volatile int pageStatus = 200;
    /**
     * A single count; stopServer also counts it down, so a held handler never stays blocked after
     * its test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private volatile boolean hold;
    private AndroidHost host;

    @Before
    public void startServer() throws IOException {
        host = new AndroidHost();
        // Port 0 lets the system pick a free port, which uri() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            pageHits.incrementAndGet();
            if (hold) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // The handler may only throw IOException, so the interrupt is wrapped.
                    throw new IOException(e);
                }
            }
            respond(exchange, pageStatus, page);
        });
        server.createContext("/stream", exchange -> {
            streamHits.incrementAndGet();
            exchange.getResponseHeaders().add("icy-name", "Radio Loop");
            respond(exchange, 200, "");
        });
        server.start();
    }

    @After
    public void stopServer() {
        release.countDown();
        host.finish();
        server.stop(0);
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        // ISO_8859_1 turns each character of these plain pages into one byte.
        byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        // A length of -1 tells HttpServer that no body follows, as for the stream; 0 would mean a
        // chunked body.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void localTrackShowsItsInfo() {
        Audio93777 activity = Robolectric.buildActivity(Audio93777.class).setup().get();
        host.run();

        // The screen reports the item as handled.
        assertTrue(activity.onContextItemSelected(infoItem(0)));
        host.runUntil(() -> infoDialog() != null);

        assertEquals("Buzzer", text(infoDialog(), R.id.title_text));
        assertEquals("A low, rough buzz.", text(infoDialog(), R.id.description_text));
        assertEquals(View.GONE, infoDialog().findViewById(R.id.shoutcast_text).getVisibility());
        // A local track leaves no lookup task behind.
        assertNull(activity.trackInfoTask);
    }

    @Test
    public void openInfoDialogComesBackAfterRotation() {
        ActivityController<Audio93777> controller = Robolectric.buildActivity(Audio93777.class).setup();
        host.run();
        controller.get().onContextItemSelected(infoItem(2));
        host.runUntil(() -> infoDialog() != null);
        Dialog before = infoDialog();

        controller.recreate();
        host.run();

        Dialog after = infoDialog();
        // After recreate the old dialog is hidden and a new one, built for the new activity, shows
        // the same track.
        assertFalse(before.isShowing());
        assertTrue(after != before);
        assertEquals("Beeps", text(after, R.id.title_text));
        assertEquals("Three short beeps.", text(after, R.id.description_text));
    }

    @Test
    public void liveItemShowsShoutcastStatus() throws IOException {
        Audio93777 activity = startLive();

        activity.onContextItemSelected(infoItem(0));
        host.runUntil(() -> infoDialog() != null);

        String separator = System.getProperty("line.separator");
        // The title joins the item's title, a blank line and the icy-name from the stream's
        // header.
        assertEquals("Radio" + separator + separator + "Radio Loop", text(infoDialog(), R.id.title_text));
        assertEquals(String.join(separator, "Status: online", "Listeners: 7 of 12", "Peak listeners: 9",
                "Max listeners: 50", "Bitrate: 128 kbps"), text(infoDialog(), R.id.shoutcast_text));
    }

    @Test
    public void badStatusPageClosesProgressAndNextTryOpensAtOnce() throws IOException {
        page = "<html><body>Not found</body></html>";
        pageStatus = 404;
        Audio93777 activity = startLive();

        activity.onContextItemSelected(infoItem(0));
        // Right after the pick the latest dialog is the progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        host.runUntil(() -> !progress.isShowing());
        assertNull(infoDialog());
        assertEquals("Could not read the info of Radio", ShadowToast.getTextOfLatestToast());
        // The failed status URI is remembered, so the next try opens the plain info at once and
        // the page is fetched only once.
        assertEquals(uri(), activity.lastFailedStatusUri);

        activity.onContextItemSelected(infoItem(0));
        host.run();
        assertEquals("Radio", text(infoDialog(), R.id.title_text));
        assertEquals(View.GONE, infoDialog().findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(1, pageHits.get());
    }

    @Test
    public void cancellingProgressStopsLookup() throws IOException {
        // Holding the page handler keeps the lookup in flight while the progress dialog is
        // cancelled.
        hold = true;
        Audio93777 activity = startLive();

        activity.onContextItemSelected(infoItem(0));
        host.runUntil(() -> pageHits.get() == 1);
        // The task is read only once the server has the request, so the lookup is under way.
        ShoutcastTask task = (ShoutcastTask) activity.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        host.run();
        // Releasing the handler after the cancel lets the background work return; the task then
        // ends cancelled, clears its field and never contacts the stream.
        release.countDown();
        host.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);

        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoTask);
        assertNull(infoDialog());
        assertEquals(0, streamHits.get());
    }

    @Test
    public void statusPageParsing() {
        // After the body tag the fields read 3, 0, 40, 100, 35, 64 in order; the space before 0 is
        // accepted and the text after the sixth field is not read as numbers.
        ShoutcastMetadata metadata = ShoutcastMetadata.parse(
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>3, 0,40,100,35,64,A, B, C</body></html>");
        assertEquals(3, metadata.currentListeners);
        assertEquals(0, metadata.online);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(35, metadata.totalListeners);
        assertEquals(64, metadata.bitrate);
        assertEquals("", metadata.getName());
        // Without a body tag the whole page is read; the song title may be empty.
        assertEquals(128, ShoutcastMetadata.parse("1,1,2,3,4,128,\n").bitrate);
        // Fewer than six numbers, a field that is not a number, and a page with no numbers each
        // give null.
        assertNull(ShoutcastMetadata.parse("<body>1,1,2,3,4</body>"));
        assertNull(ShoutcastMetadata.parse("<body>1,1,2,3,four,128,Song</body>"));
        assertNull(ShoutcastMetadata.parse("<html><body>Not found</body></html>"));
    }

    private String uri() {
        // The stream address on the port the server picked; it is also the value
        // lastFailedStatusUri must hold.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Saves a list with one live item as the screen's list, starts the screen and waits for it. */
    private Audio93777 startLive() throws IOException {
        Playlist.Builder builder = new Playlist.Builder("Audio93777/playlist_0", "Live");
        builder.setTracks(new String[] {uri()}, new String[] {"Radio"}, new String[] {""}, new String[] {"live"});
        builder.ownerName = Audio93777.class.getName();
        builder.expandState = Playlist.Builder.ExpandState.EXPANDED;
        new Playlist.PlaylistFile(builder.build()).save(host.app, "Audio93777_playlist.json");
        Audio93777 activity = Robolectric.buildActivity(Audio93777.class).setup().get();
        // Waits until the adapter shows the single saved item rather than the default list.
        host.runUntil(() -> activity.recyclerView.getAdapter() != null
                && activity.recyclerView.getAdapter().getItemCount() == 1);
        return activity;
    }

    private static RoboMenuItem infoItem(int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        // Group 6 selects the info item, and the id carries the row position.
        item.setGroupId(6);
        return item;
    }

    /** The info dialog when it is the latest dialog and showing, else null. */
    private static Dialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A ProgressDialog is never taken for the info dialog, and a dialog that has closed counts
        // as none.
        return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing() ? dialog : null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
