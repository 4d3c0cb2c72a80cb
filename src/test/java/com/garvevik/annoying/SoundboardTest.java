/*
 * Starts Audio93777 through Robolectric before each test and checks the screen against the
 * SoundboardService instance taken from the host: rows in the RecyclerView, playback, transport
 * buttons, repeat mode, options menu and lifecycle. Each UI action is followed by host.run() so
 * service and screen settle before the asserts. The default list holds three rows, Buzzer, Siren
 * and Beeps, and a leading ▶ marks the row of the current item.
 */
package com.garvevik.annoying;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.Surface;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The soundboard screen: its list, playback, transport, repeat, options menu and lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardTest {
    private AndroidHost host;
    private ActivityController<Audio93777> controller;
    private Audio93777 activity;
    private SoundboardService service;

    @Before
    public void launch() {
        host = new AndroidHost();
        // Taken from the host before the activity is set up, and kept by every test as the service
        // the screen drives.
        service = host.service(SoundboardService.class);
        controller = Robolectric.buildActivity(Audio93777.class).setup();
        activity = controller.get();
        host.run();
    }

    @After
    public void finish() {
        host.finish();
    }

    private ViewGroup rows() {
        // The rows are children of the recycler's first child, so positions count from the top of
        // that group.
        return (ViewGroup) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0);
    }

    private String row(int position) {
        return ((TextView) rows().getChildAt(position)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void tap(int position) {
        rows().getChildAt(position).performClick();
        host.run();
    }

    /** Lets the current track play to its end. */
    private void playToEnd() {
        // Idles past the track length by 100 ms so the end of the track has passed before the host
        // runs.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(AndroidHost.TRACK_MILLIS + 100));
        host.run();
    }

    @Test
    public void startShowsTitleAndOneRowPerTrackAndBindsTheService() {
        assertEquals("Annoying Sounds", activity.getActionBar().getTitle().toString());
        // One row per track of the default three-track list.
        assertEquals(3, rows().getChildCount());
        assertEquals("Buzzer", row(0));
        assertEquals("Beeps", row(2));
        assertTrue(service.getPlaylist() != null && service.getPlaylist().size() == 3);
    }

    @Test
    public void tappingARowPlaysItsAssetAndMarksTheRow() {
        tap(1);
        assertTrue(service.isPlaying());
        assertEquals("Siren", service.getCurrentItem().title);
        // Only the tapped row gains the ▶ prefix; the others keep their plain titles.
        assertEquals("\u25B6 Siren", row(1));
        assertEquals("Buzzer", row(0));
    }

    @Test
    public void transportButtonsDriveTheService() {
        // Buzzer, then next gives Siren; prev gives Buzzer and a second prev wraps to Beeps, the
        // last row.
        tap(0);
        click(R.id.next);
        assertEquals("Siren", service.getCurrentItem().title);
        assertEquals("\u25B6 Siren", row(1));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Beeps", service.getCurrentItem().title);
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Beeps", service.getCurrentItem().title);
        click(R.id.stop);
        assertFalse(service.isPlaying());
    }

    @Test
    public void prevAndNextOnlyMoveTheCursorWhenTheServiceIsOnAnotherList() {
        // With the service on an empty list, next from no cursor marks row 0 and prev from row 0
        // wraps to row 2, while nothing starts playing.
        service.setPlaylist(new Playlist.Builder("other", "Other").build());
        click(R.id.next);
        assertEquals("\u25B6 Buzzer", row(0));
        click(R.id.prev);
        assertEquals("\u25B6 Beeps", row(2));
        assertFalse(service.isPlaying());
    }

    @Test
    public void repeatIndicatorCyclesTheModeWhichIsStoredAndObeyed() {
        // Each click moves the mode one step: one track, then all tracks, then off.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current sound", ShadowToast.getTextOfLatestToast());
        tap(0);
        // Repeating one track, Buzzer starts again at its end.
        playToEnd();
        assertTrue(service.isPlaying());
        assertEquals("Buzzer", service.getCurrentItem().title);

        click(R.id.indicator_repeat);
        assertEquals("Repeating all sounds", ShadowToast.getTextOfLatestToast());
        // The mode is stored under REPEAT_MODE by its enum name.
        assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.garvevik.annoying.SoundBoardActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        // Beeps is the last row, so with all tracks repeating its end wraps to Buzzer.
        tap(2);
        playToEnd();
        assertTrue(service.isPlaying());
        assertEquals("Buzzer", service.getCurrentItem().title);

        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        // With repeat off, nothing is playing after two track lengths.
        playToEnd();
        playToEnd();
        assertFalse(service.isPlaying());
    }

    @Test
    public void repeatSubmenuSetsTheModeAndShowsItChecked() {
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_single));
        // Calling onPrepareOptionsMenu updates the checked state from the current mode.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void optionsMenuStopsAndTellsTheCurrentTrackAndHasNoRefreshWithoutASavedList() {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Without a saved list the menu has no refresh item.
        assertNull(menu.findItem(R.id.refresh));
        tap(0);
        activity.onOptionsItemSelected(menu.findItem(R.id.stop));
        host.run();
        assertFalse(service.isPlaying());
        // Once stopped there is no current track, and the item says so in a toast.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playbackGoesOnAcrossARotationAndStopsWhenTheUserLeaves() {
        tap(1);
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // recreate makes a new activity instance, so the field is refreshed before the rows are
        // read.
        controller.recreate();
        activity = controller.get();
        host.run();
        assertTrue(service.isPlaying());
        assertEquals("\u25B6 Siren", row(1));

        // Leaving the screen by the user's own action stops playback.
        controller.userLeaving().pause();
        host.run();
        assertFalse(service.isPlaying());
    }

    @Test
    public void transportWithoutAPlaylistSaysSo() {
        controller.pause().stop().destroy();
        // The first screen is destroyed, then the playlist manager's STATUS is set to LOADING
        // before a new screen starts; next then reports that there is no playlist.
        activity.getSharedPreferences("com.garvevik.annoying.Audio93777.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "LOADING").commit();
        activity = Robolectric.buildActivity(Audio93777.class).setup().get();
        click(R.id.next);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }
}
