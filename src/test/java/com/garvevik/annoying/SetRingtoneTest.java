/*
 * Drives the screen's context menu under Robolectric and checks that a chosen track becomes the
 * ringtone, notification or alarm sound. The menu group picks the sound type, which the first
 * test's arrays map as group 1 ringtone, 2 notification and 3 alarm, and the position picks the
 * row. setUp mounts external storage, grants the storage permission, installs MediaStoreProvider
 * under the media store authority and records every local broadcast action in order. Tests wait on
 * that list for the set or error action, then inspect the public sound folders, the default sound
 * URIs and the provider's rows. The permission tests change the write-settings app-op and the
 * runtime storage grant between menu picks to steer the app through its dialogs.
 */
package com.garvevik.annoying;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sets tracks as ringtone, notification and alarm sound through the screen's context menu. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * The two local broadcast actions the receiver in setUp listens for; the tests expect SET
     * after a finished set and ERROR after a failed one.
     */
    private static final String SET = "com.garvevik.annoying.SetRingtoneService.RINGTONE_SET";
    private static final String ERROR = "com.garvevik.annoying.SetRingtoneService.ERROR";
    /**
     * Granted in setUp and denied again by the storage permission test, so each test starts with
     * it granted.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private AndroidHost host;
    private MediaStoreProvider mediaStore;
    /**
     * Actions received so far, in arrival order; tests wait on its size or contents and index it
     * by group - 1.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AndroidHost();
        // A mounted state lets the app write its copies into the public folders; one test switches
        // it to removed to reach the no-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(STORAGE);
        // Registered under MediaStore.AUTHORITY, so the app's inserts and deletes on media store
        // URIs land in this provider's rows map, which the tests read directly.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void finish() {
        // Hands teardown to the host after every test, whether or not it passed.
        host.finish();
    }

    @Test
    public void setsEachSoundFromTheContextMenu() throws Exception {
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        Audio93777 activity = launch();
        // The bundled asset's bytes, kept so each copy can be compared byte for byte.
        InputStream in = host.app.getAssets().open("audio/beeps.wav");
        byte[] asset = in.readAllBytes();
        in.close();
        // The three arrays are indexed by group - 1 and must stay in the same order: ringtone,
        // notification, alarm.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // Each pass picks position 2 (Beeps) in the next group; sets copies group so the lambda
        // captures an effectively final value, and after pass n exactly n broadcasts are expected.
        for (int group = 1; group <= 3; group++) {
            int sets = group;
            activity.onContextItemSelected(menuItem(group, 2));
            host.runUntil(() -> broadcasts.size() == sets);
            // The n-th broadcast must be SET; an ERROR in that place fails here.
            assertEquals(SET, broadcasts.get(group - 1));

            File copy = copy(folders[group - 1], "beeps.wav");
            assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
            // The default URI for the type ends in the id the provider handed out on insert, so
            // parseId finds the row stored for this copy.
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[group - 1]);
            ContentValues row = mediaStore.rows.get(ContentUris.parseId(set));
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("Beeps", row.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            // Only the flag for this pass's type is true; for example on group 2 IS_NOTIFICATION
            // is true while IS_RINGTONE and IS_ALARM are false.
            for (int flag = 0; flag < 3; flag++) {
                assertEquals(flag == group - 1, row.getAsBoolean(flags[flag]));
            }
        }
    }

    @Test
    public void writeSettingsDialogAsksFirstAndCancelDropsTheRequest() {
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        // Write settings start denied so the first pick has to ask.
        setWriteSettings(appOps, false);
        Audio93777 activity = launch();
        ShadowActivity screen = shadowOf(activity);

        // Group 2, position 0: Buzzer as notification sound.
        activity.onContextItemSelected(menuItem(2, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.write_settings_permission_request), shadowOf(dialog).getMessage());
        // After Cancel the grant is switched on and a result with code 50 arrives, yet no settings
        // screen opens and no service starts, so the cancelled request stays dropped.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        setWriteSettings(appOps, true);
        activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
        assertNull(screen.getNextStartedActivityForResult());
        assertNull(shadowOf(host.app).peekNextStartedService());

        // OK opens the system screen; the grant is checked again on return.
        setWriteSettings(appOps, false);
        // The first pass returns from the settings screen without the grant and starts nothing;
        // the second returns with it and starts the service.
        for (boolean granted : new boolean[]{false, true}) {
            activity.onContextItemSelected(menuItem(2, 0));
            click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
            ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            // The settings intent names this package through a package: URI.
            assertEquals("package:com.garvevik.annoying", settings.intent.getDataString());
            setWriteSettings(appOps, granted);
            // Delivers the result for the started intent, as Android does when the settings screen
            // closes.
            screen.receiveResult(settings.intent, Activity.RESULT_OK, null);
            assertEquals(granted, shadowOf(host.app).peekNextStartedService() != null);
        }
        // The service from the granted pass must finish and leave Buzzer's copy in the
        // notifications folder.
        host.runUntil(() -> broadcasts.contains(SET));
        assertTrue(copy(Environment.DIRECTORY_NOTIFICATIONS, "buzzer.wav").exists());
    }

    @Test
    public void storagePermissionIsAskedAndADenialSetsNothing() {
        shadowOf(host.app).denyPermissions(STORAGE);
        Audio93777 activity = launch();

        // Group 3, position 1: Siren as alarm sound.
        activity.onContextItemSelected(menuItem(3, 1));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code 3 is checked again on the second request below.
        assertEquals(3, request.requestCode);
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        answer(activity, PackageManager.PERMISSION_DENIED);
        // A denial starts no service.
        assertNull(shadowOf(host.app).peekNextStartedService());

        // After a denial a rationale comes first; its OK asks again, and the grant sets the sound.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        activity.onContextItemSelected(menuItem(3, 1));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.file_save_permission_request), shadowOf(dialog).getMessage());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        // A new request object shows that the rationale's OK asked again, rather than the earlier
        // request being read back.
        assertTrue(again != request && again.requestCode == 3);
        // The grant is made before the answer arrives, so a fresh check of the permission agrees
        // with the answer.
        shadowOf(host.app).grantPermissions(STORAGE);
        answer(activity, PackageManager.PERMISSION_GRANTED);
        host.runUntil(() -> broadcasts.contains(SET));
        assertTrue(copy(Environment.DIRECTORY_ALARMS, "siren.wav").exists());
    }

    @Test
    public void liveItemMissingStorageAndMissingAssetSetNothing() throws Exception {
        // A saved list with a live URL titled Radio at position 0 and a local missing.wav titled
        // Gone at position 1, stored under the file name the screen loads.
        Playlist.Builder builder = new Playlist.Builder("Audio93777/playlist_0", "Saved");
        builder.ownerName = Audio93777.class.getName();
        builder.expandState = Playlist.Builder.ExpandState.EXPANDED;
        builder.setTracks(new String[]{"http://127.0.0.1/live", "missing.wav"}, new String[]{"Radio", "Gone"},
                new String[]{"", ""}, new String[]{"live", "local"});
        new Playlist.PlaylistFile(builder.build()).save(host.app, "Audio93777_playlist.json");
        Audio93777 activity = launch();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Waits until the adapter shows the two saved rows before picking from them.
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);

        // A live item picked as notification sound gets a toast and starts nothing.
        activity.onContextItemSelected(menuItem(2, 0));
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());

        // A local item whose asset is missing ends in ERROR, leaves no copy and leaves the default
        // notification URI unset.
        activity.onContextItemSelected(menuItem(2, 1));
        host.runUntil(() -> broadcasts.contains(ERROR));
        assertFalse(copy(Environment.DIRECTORY_NOTIFICATIONS, "missing.wav").exists());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

        // With storage removed, picking Gone as alarm sound gets the no-storage toast before any
        // service starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity.onContextItemSelected(menuItem(3, 1));
        assertEquals("No storage to set the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    private Audio93777 launch() {
        // Builds the activity through setup, then lets the host run once so the screen is ready
        // for menu picks.
        Audio93777 activity = Robolectric.buildActivity(Audio93777.class).setup().get();
        host.run();
        return activity;
    }

    private static MenuItem menuItem(int group, int position) {
        // RoboMenuItem takes the item id; the row position goes there and the group picks the
        // sound type, matching how the app reads the selected item.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the click handler's posted work before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the answer to the last permission request back to the screen, as Android does. */
    private static void answer(Audio93777 activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Names and results are parallel arrays; one result per request is enough here because
        // every request asks for the single storage permission.
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // The requestPermissions who prefix makes Activity route this result to its permission
        // callback, not to onActivityResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, data);
    }

    /** What the system "modify system settings" switch changes. */
    private void setWriteSettings(AppOpsManager appOps, boolean allowed) {
        // MODE_ERRORED stands for the switch being off, MODE_ALLOWED for it being on.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static File copy(String folder, String name) {
        // Where the app's copy of a file is expected: the public directory for the type plus the
        // asset's file name.
        return new File(Environment.getExternalStoragePublicDirectory(folder), name);
    }

    /**
     * The media store as the app's target (SDK 28) has it, which keeps the path the app gives;
     * Robolectric's own fake is the later one that refuses it.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Rows keyed by the id insert returned; package-private so the tests can read them.
         */
        final Map<Long, ContentValues> rows = new HashMap<>();
        /**
         * Starts at 0, so the first insert gets id 1.
         */
        private long lastId;

        @Override
        public boolean onCreate() { return true; }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            // Pre-increment gives ids 1, 2, 3 in order; the values are copied so later changes by
            // the caller do not alter the stored row.
            rows.put(++lastId, new ContentValues(values));
            return ContentUris.withAppendedId(uri, lastId);
        }

        @Override
        public synchronized int delete(Uri uri, String selection, String[] args) {
            int count = rows.size();
            // Removes every row whose DATA equals the first argument and ignores the selection
            // text, so args must hold at least one element; two rows with that path give a count
            // of 2 and a return of 2.
            rows.values().removeIf(row -> args[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
            return count - rows.size();
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
