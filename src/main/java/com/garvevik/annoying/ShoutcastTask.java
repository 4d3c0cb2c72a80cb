package com.garvevik.annoying;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads a live stream's Shoutcast status page (7.html) and station name off the main thread. */
public class ShoutcastTask extends AsyncTask<String, Void, ShoutcastMetadata> implements TrackInfoLoader {
    private final ShoutcastMetadataCallback callback;

    ShoutcastTask(ShoutcastMetadataCallback callback) {
        this.callback = callback;
    }

    /** The status, or null when the page could not be read. */
    @Override
    protected ShoutcastMetadata doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            // The status page sits at the server's root, beside the stream.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            ShoutcastMetadata metadata = ShoutcastMetadata.parse(read(page));
            if (metadata != null && !isCancelled()) {
                metadata.name = stationName(stream);
            }
            return metadata;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if (metadata != null) {
            callback.onMetadata(metadata);
        }
        else {
            callback.onError();
        }
    }

    private static String read(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // A Shoutcast server answers clients that are not browsers with the stream, not the page.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int count; (count = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("ISO-8859-1");
        } finally {
            connection.disconnect();
        }
    }

    /** The name in the stream's icy-name header, "" if it sends none. Only the headers are read. */
    private static String stationName(URL stream) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) stream.openConnection();
        try {
            String name = connection.getHeaderField("icy-name");
            return name != null ? name : "";
        } finally {
            connection.disconnect();
        }
    }
}
