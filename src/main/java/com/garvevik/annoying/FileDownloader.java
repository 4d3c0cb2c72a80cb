/*
 * Runs HTTP(S) downloads one at a time on the IntentService worker thread, copying each response
 * into the file named by the request. It sends local broadcasts: DOWNLOADING, then PROGRESS, then
 * one of DOWNLOADED, CANCELLED or ERROR. Every broadcast copies all of the request's extras, so a
 * receiver can tell which request it answers. A cancel intent is handled twice: onStartCommand
 * records its time on the main thread at once, the read loop checks that record between chunks,
 * and when the cancel itself reaches the worker its record is dropped.
 */
package com.garvevik.annoying;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Downloads a file over HTTP(S) and broadcasts how it goes, with the request's extras. */
public class FileDownloader extends IntentService {
    private static final String CANCEL = "com.garvevik.annoying.FileDownloader.action.CANCEL";
    /**
     * Prefix of every extra name, e.g. EXTRA + "FROM_URI" for the source uri and EXTRA +
     * "TIMESTAMP" for the request time.
     */
    private static final String EXTRA = "com.garvevik.annoying.extra.";

    /** The time of each uri's last cancel: downloads of it requested no later than that stop. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted at once, since the download it stops holds up the queue.
        if (CANCEL.equals(intent.getAction())) {
            // The map is shared with the worker thread. A cancel without a timestamp is stored as
            // 0, which stops only requests that also lack one.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        // By now every download queued before this cancel has run. The two-argument remove drops
        // the record only while it still holds this cancel's time, so a later cancel of the same
        // uri that onStartCommand has already noted stays in force.
        if (CANCEL.equals(intent.getAction())) {
            // Every download this cancel was meant for came before it.
            cancelTimes.remove(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Stays false when download throws, so the error path also deletes the file.
        boolean downloaded = false;
        Intent result;
        try {
            downloaded = download(uri, file, intent);
            result = broadcastIntent(downloaded ? "DOWNLOADED" : "CANCELLED", intent);
        } catch (IOException e) {
            result = broadcastIntent("ERROR", intent)
                    .putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
        }
        // No partial file is left behind.
        if (!downloaded) {
            file.delete();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies the answer to the file; false when cancelled. */
    private boolean download(String uri, File file, Intent request) throws IOException {
        long timestamp = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(uri, timestamp)) {
            return false;
        }
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(broadcastIntent("DOWNLOADING", request));
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Any status outside 200-299 fails, e.g. 404 / 100 = 4, and the message goes out in
            // the ERROR broadcast.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            // Parameters are cut off and case is folded before the lookup, e.g. "Audio/MPEG;
            // charset=x" becomes "audio/mpeg". A missing header gives an empty type.
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + " from " + uri);
            }
            // This is -1 when the server sends no length, and it is broadcast as is in
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            // Starts at 0, so the first chunk always sends a PROGRESS broadcast.
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    if (isCancelled(uri, timestamp)) {
                        // Returning here still closes both streams and disconnects, and the caller
                        // deletes the partial file.
                        return false;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // At most two progress reports a second.
                    if (System.currentTimeMillis() - reported >= 500) {
                        reported = System.currentTimeMillis();
                        LocalBroadcastManager.getInstance(this).sendBroadcast(
                                broadcastIntent("PROGRESS", request)
                                        .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                        .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // Example: a download requested at 100 and a cancel at 150 give 150 >= 100, so it stops. A
        // download requested at 200 after that cancel runs.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private static Intent broadcastIntent(String name, Intent request) {
        return new Intent("com.garvevik.annoying.FileDownloader.broadcast." + name)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }
}
