/*
 * Holds a playlist's metadata and tracks with a cursor, the current index, which is either -1 (no
 * track chosen) or a valid position. Builder makes a new list from parallel resource arrays and
 * can be stopped from another thread while it fills. PlaylistFile turns a list into JSON and
 * writes it to and reads it from the app's private files, and the Playlist(PlaylistFile, Context)
 * constructor rebuilds the list from what load produced. Field names map one to one onto JSON
 * keys, so a rename must be made in both the writer and the reader.
 */
package com.garvevik.annoying;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of audio items with a cursor (the current track) and the repeat and shuffle
 * modes that playback obeys.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistType { MANUAL }

    public enum LoadMode { MANUAL }

    String id;
    String name;
    String title;
    String description;
    String folder;
    String source;
    String ownerName;
    String lyricist;
    int beatsPerMinute;
    int deviceVolume;
    PlaylistType type;
    ShuffleMode shuffleMode;
    RepeatMode repeatMode;
    Builder.ExpandState expandState;
    List<AudioItem> items = new ArrayList<>();
    /**
     * Index to resume playback from, -1 for none. Unlike the cursor, it is saved and restored
     * without a range check.
     */
    int resumeIndex = -1;
    /**
     * Private so that every change outside previous() and advance() goes through setCurrentIndex
     * and its range check.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** Rebuilds a playlist from a file that loaded. */
    Playlist(PlaylistFile file, Context context) {
        JSONObject json = file.json;
        // A key that is absent reads back as null here, which matches what the writer leaves out
        // for a null field.
        id = json.optString("id", null);
        name = json.optString("name", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        folder = json.optString("folder", null);
        source = json.optString("source", null);
        ownerName = json.optString("ownerName", null);
        lyricist = json.optString("lyricist", null);
        beatsPerMinute = json.optInt("beatsPerMinute");
        deviceVolume = json.optInt("deviceVolume");
        // Missing names fall back to defaults, but a name that is not a constant makes valueOf
        // throw IllegalArgumentException.
        type = PlaylistType.valueOf(json.optString("type", PlaylistType.MANUAL.name()));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        // A file without expandState counts as already expanded.
        expandState = Builder.ExpandState.valueOf(json.optString("expandState", Builder.ExpandState.EXPANDED.name()));
        JSONArray array = json.optJSONArray("items");
        // A missing items array leaves the list empty.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                    entry.optString("description", null), AudioItem.MediaType.parse(entry.optString("type")));
            item.album = entry.optString("album", null);
            item.artist = entry.optString("artist", null);
            item.year = entry.optString("year", null);
            items.add(item);
        }
        // Set after the items are in, since the range check needs them. An out-of-range saved
        // index becomes -1.
        setCurrentIndex(json.optInt("currentIndex", -1));
        resumeIndex = json.optInt("resumeIndex", -1);
    }

    /** Whether the given screen has saved its playlist, in the file "ScreenName_playlist.json". */
    static boolean hasSaved(Context context) {
        // The name comes from the context's class, e.g. a context of class MainActivity looks for
        // MainActivity_playlist.json.
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    static void logSync() {
        Log.d("Playlist", "Synchronizing the playlist with the audio service");
    }

    int size() {
        return items.size();
    }

    /** Two lists match when they are the same list of the same owner, whatever their cursor. */
    boolean matches(Playlist other) {
        // Two lists whose ids are both null and whose owners are both null also match.
        return other != null && ObjectUtils.equals(id, other.id) && ObjectUtils.equals(ownerName, other.ownerName);
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    boolean isPlayable(int index) {
        String uri = getUri(index);
        // Empty uris count as not playable, as do indexes outside the list.
        return uri != null && uri.length() > 0;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Moves the cursor back one track, from the first to the last. */
    void previous() {
        if (!items.isEmpty()) {
            // From the first track, or from -1 with nothing chosen, it wraps to the last: with 3
            // tracks, 0 becomes 2.
            currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        }
    }

    /** Moves the cursor on one track, from the last to the first. False for an empty list. */
    boolean advance(LoadMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        // From -1 this lands on the first track. With 3 tracks, 2 becomes (2 + 1) % 3 = 0.
        currentIndex = (currentIndex + 1) % items.size();
        return true;
    }

    /**
     * Collects a playlist's settings and tracks. cancel() may be called from another thread while
     * expand() runs, which the volatile state allows.
     */
    public static class Builder {

        public enum ExpandState { PENDING, RUNNING, EXPANDED, CANCELLED }

        String id;
        String name;
        String description;
        String lyricist;
        String ownerName;
        String folder = "audio";
        int beatsPerMinute;
        int deviceVolume;
        PlaylistType type = PlaylistType.MANUAL;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        /** Whether the list that is built holds its tracks. */
        ExpandState expandState = ExpandState.PENDING;
        /** The progress of a running expand(), which cancel() stops between tracks. */
        volatile ExpandState state = ExpandState.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        Builder(Context context) {
        }

        Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Makes one track per entry of the four parallel resource arrays. */
        Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            // Cancellation is checked before each track, so a cancelled run keeps the tracks added
            // so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                        AudioItem.MediaType.parse(entry(types, i))));
            }
            return this;
        }

        Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpandState.RUNNING;
            setTracks(files, titles, descriptions, types);
            // Only a run that was not cancelled marks the result EXPANDED; otherwise expandState
            // keeps its earlier value.
            if (!isCancelled()) {
                state = ExpandState.EXPANDED;
                expandState = ExpandState.EXPANDED;
            }
            return this;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * The tracks are copied, so later setTracks calls do not change a playlist already built.
         * The title is set to the name.
         */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = name;
            playlist.description = description;
            playlist.lyricist = lyricist;
            playlist.ownerName = ownerName;
            playlist.folder = folder;
            playlist.beatsPerMinute = beatsPerMinute;
            playlist.deviceVolume = deviceVolume;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.expandState = expandState;
            playlist.items = new ArrayList<>(items);
            return playlist;
        }

        private static String entry(String[] array, int index) {
            // Missing or short arrays give an empty string for that field.
            return array != null && index < array.length ? array[index] : "";
        }
    }

    /** A playlist as JSON in the app's files. */
    static class PlaylistFile {

        enum FileState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Written by the thread that loads or saves and read by others. Setting CANCELLED stops
         * load between chunks.
         */
        volatile FileState state = FileState.PENDING;
        /** When the file was last written on this device, in milliseconds since the epoch. */
        long lastModOnDevice;
        /**
         * Null for a file made with the no-argument constructor until load succeeds.
         */
        JSONObject json;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            json = new JSONObject();
            try {
                // JSONObject.put with a null value removes the key, so null fields are left out of
                // the file.
                json.put("id", playlist.id).put("name", playlist.name).put("title", playlist.title)
                        .put("description", playlist.description).put("folder", playlist.folder)
                        .put("source", playlist.source).put("ownerName", playlist.ownerName)
                        .put("lyricist", playlist.lyricist).put("beatsPerMinute", playlist.beatsPerMinute)
                        .put("deviceVolume", playlist.deviceVolume).put("type", name(playlist.type))
                        .put("shuffleMode", name(playlist.shuffleMode)).put("repeatMode", name(playlist.repeatMode))
                        .put("expandState", name(playlist.expandState))
                        .put("currentIndex", playlist.currentIndex).put("resumeIndex", playlist.resumeIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                json.put("items", array);
            } catch (JSONException e) {
                // Wrapped as unchecked, so callers of this constructor need no JSONException
                // handling.
                throw new IllegalStateException(e);
            }
        }

        private static String name(Enum<?> value) {
            return value != null ? value.name() : null;
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that is no playlist
         * leaves the state FAILED.
         */
        void load(Context context, String filename) throws IOException {
            // Resetting to RUNNING means only a cancel made after this line stops the read.
            state = FileState.RUNNING;
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                state = FileState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            // Taken before the read, so it is the time of the version about to be read.
            lastModOnDevice = file.lastModified();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                // The loop also stops at a read of 0 bytes. A cancel leaves the bytes read so far
                // unparsed.
                for (int count; (count = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, count);
                }
            }
            // A cancelled load keeps the earlier json and the CANCELLED state.
            if (isCancelled()) {
                return;
            }
            try {
                // Decoded as UTF-8, the charset that save writes.
                json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                state = FileState.DONE;
            } catch (JSONException e) {
                state = FileState.FAILED;
            }
        }

        void save(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of that name. An IOException here leaves the
            // state RUNNING.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Read back from the file, so it matches what load would record later.
            lastModOnDevice = context.getFileStreamPath(filename).lastModified();
            state = FileState.DONE;
        }
    }
}
