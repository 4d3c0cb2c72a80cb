/*
 * Handles each request on the IntentService worker thread. It copies a bundled asset into the
 * public folder for the sound type, registers the copy in the media store flagged as that type,
 * and makes it the default sound. The outcome goes out as a local broadcast whose action is
 * RINGTONE_SET only when the media store accepted the file; an IOException or a refused insert
 * sends ERROR. The sound type defaults to ringtone.
 */
package com.garvevik.annoying;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/** Copies a track's asset to shared storage and makes it the device's ringtone, notification or alarm sound. */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The item must be present; the folder may be absent.
        AudioItem item = intent.getParcelableExtra("com.garvevik.annoying.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.garvevik.annoying.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.garvevik.annoying.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        // Starts as the error action and changes only after the default sound is set.
        String action = "com.garvevik.annoying.SetRingtoneService.ERROR";
        try {
            File file = copyAsset(item, folder, type);
            Uri uri = addToMediaStore(file, item.title, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = "com.garvevik.annoying.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /** Copies the asset "folder/uri" into the shared folder for the type, under the uri's file name. */
    private File copyAsset(AudioItem item, String folder, int type) throws IOException {
        // E.g. folder "audio" and uri "tones/bell.mp3" open the asset "audio/tones/bell.mp3" and
        // write "bell.mp3". An empty or missing folder opens the uri itself.
        String path = (folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
        // The result is ignored, so a folder that cannot be made shows up as an IOException when
        // the file opens. An existing file of the same name is overwritten.
        directory.mkdirs();
        File file = new File(directory, new File(item.uri).getName());
        try (InputStream in = getAssets().open(path); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
        }
        return file;
    }

    private static String getDirectoryType(int type) {
        // Any type other than notification or alarm, including ringtone, goes to the ringtones
        // folder.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /** Registers the file as a sound of the given type only; null if the media store refuses it. */
    private Uri addToMediaStore(File file, String title, int type) {
        String name = file.getName();
        // E.g. "bell.MP3" gives "mp3". A name without a dot yields the whole name, for which the
        // MIME lookup may give null.
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // Only the flag for the requested type is set, and the sound is marked as not music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // A row left by an earlier copy to the same path is replaced, not duplicated.
        resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
                new String[]{file.getAbsolutePath()});
        return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }
}
