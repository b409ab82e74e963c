package com.talvetro.suara.burung.jalak.kebo.juara.gacor.lengkap;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

/**
 * An ordered list of tracks with a current track and its order and repeat modes. PlaylistExpander
 * builds one from the track arrays; PlaylistLoader saves it to and reads it from the app's files.
 */
public class Playlist {

    public enum OrderMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Source { AUTOMATIC }

    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String title;
    public String name;
    public String ownerClass;
    /** The assets folder holding the asset tracks. */
    public String folder;
    public String url;
    public Source source = Source.AUTOMATIC;
    public OrderMode order = OrderMode.SEQUENTIAL;
    public RepeatMode repeat = RepeatMode.OFF;
    public long timestamp;
    public List<AudioItem> items = new ArrayList<>();
    /** The order before shuffling, null while not shuffled. */
    public List<AudioItem> originalItems;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    // Template data that the playlist manager carries from one expansion to the next
    public String templFilePath;
    public String templFileHash;
    public String fileHashes;
    public String templTrackRandomChoices;

    private int currentIndex = -1;

    public Playlist() {
    }

    /** Builds the playlist that the loader read. */
    public Playlist(PlaylistLoader loader, Context context) {
        // The loader must have reached LOADED; before that its json is null.
        JSONObject o = loader.json;
        id = string(o, "id");
        title = string(o, "title");
        name = string(o, "name");
        ownerClass = string(o, "ownerClass");
        folder = string(o, "folder");
        url = string(o, "url");
        // A missing key keeps the default. A name that is not a constant makes valueOf throw
        // IllegalArgumentException.
        source = Source.valueOf(o.optString("source", source.name()));
        order = OrderMode.valueOf(o.optString("order", order.name()));
        repeat = RepeatMode.valueOf(o.optString("repeat", repeat.name()));
        timestamp = o.optLong("timestamp");
        templFilePath = string(o, "templFilePath");
        templFileHash = string(o, "templFileHash");
        fileHashes = string(o, "fileHashes");
        templTrackRandomChoices = string(o, "templTrackRandomChoices");
        items = itemsFromJson(o.optJSONArray("items"));
        if (items == null) {
            items = new ArrayList<>();
        }
        // A missing array stays null, which means not shuffled.
        originalItems = itemsFromJson(o.optJSONArray("originalItems"));
        // Not checked against size; every accessor goes through isValidIndex.
        currentIndex = o.optInt("currentIndex", -1);
    }

    public int size() {
        // items is public and may be set to null; it then counts as empty.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The index names a track with a uri to play. */
    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        // A null or empty uri is not playable.
        return item != null && item.uri != null && item.uri.length() > 0;
    }

    public String getUriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int currentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check. -1 means no current track.
        currentIndex = index;
    }

    public AudioItem currentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track: from no track to the first; a completed track with ONE_TRACK stays;
     * past the last track ALL_TRACKS wraps to the first. Returns the new index, or -1 (the index
     * unchanged) when there is no next track.
     */
    public int advance(AdvanceReason reason) {
        int index;
        if (size() == 0) {
            return -1;
        } else if (currentIndex < 0) {
            index = 0;
        } else if (reason == AdvanceReason.COMPLETED && repeat == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            index = currentIndex;
        } else if (currentIndex + 1 < size()) {
            index = currentIndex + 1;
        } else if (repeat == RepeatMode.ALL_TRACKS) {
            index = 0;
        } else {
            return -1;
        }
        currentIndex = index;
        return index;
    }

    /** Moves to the previous track; at the first track ALL_TRACKS wraps to the last, else it stays. */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        if (currentIndex > 0) {
            // Clamps a stale index: with 3 tracks, index 5 becomes 2.
            currentIndex = Math.min(currentIndex, size()) - 1;
        } else {
            // At the first track, only ALL_TRACKS wraps. A negative index becomes 0, and never -1.
            currentIndex = currentIndex == 0 && repeat == RepeatMode.ALL_TRACKS ? size() - 1 : 0;
        }
        return currentIndex;
    }

    /** Reorders the items in place into a new random order; the current track stays current. */
    public void shuffle() {
        if (size() == 0) {
            return;
        }
        AudioItem current = currentItem();
        // Kept from the first shuffle, so later shuffles still unshuffle to the order before any
        // shuffling.
        if (originalItems == null) {
            originalItems = new ArrayList<>(items);
        }
        List<AudioItem> before = new ArrayList<>(items);
        Collections.shuffle(items);
        if (items.equals(before)) {
            // A shuffle that equals the old order (List.equals) is rotated by one, so [a, b]
            // becomes [b, a]. A single item cannot change.
            Collections.rotate(items, 1);
        }
        if (current != null) {
            // indexOf uses equals, so among equal items the first match becomes current.
            currentIndex = items.indexOf(current);
        }
    }

    /** Puts the items back in their order before shuffling; the current track stays current. */
    public void unshuffle() {
        if (originalItems == null) {
            return;
        }
        AudioItem current = currentItem();
        // The shuffled list is dropped, and originalItems itself becomes items. A current track
        // not found there gives -1.
        items = originalItems;
        originalItems = null;
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** Both are the same list (the same id), whatever their contents. */
    public boolean isSameAs(Playlist other) {
        // Two null ids count as the same list.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** A saved playlist file of the context's class exists in the app's files. */
    public static boolean hasSavedPlaylist(Context context) {
        // Only checks that the file exists. A context of class Foo looks for "Foo_playlist.json".
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    private JSONObject toJson() throws JSONException {
        // JSONObject.put with a null value leaves the key out, so null fields come back as null
        // through string().
        return new JSONObject().put("id", id).put("title", title).put("name", name)
                .put("ownerClass", ownerClass).put("folder", folder).put("url", url)
                .put("source", source != null ? source.name() : null)
                .put("order", order != null ? order.name() : null)
                .put("repeat", repeat != null ? repeat.name() : null)
                .put("timestamp", timestamp).put("currentIndex", currentIndex)
                .put("templFilePath", templFilePath).put("templFileHash", templFileHash)
                .put("fileHashes", fileHashes).put("templTrackRandomChoices", templTrackRandomChoices)
                .put("items", itemsToJson(items)).put("originalItems", itemsToJson(originalItems));
    }

    private static JSONArray itemsToJson(List<AudioItem> list) throws JSONException {
        if (list == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (AudioItem item : list) {
            array.put(new JSONObject().put("type", item.type != null ? item.type.name() : null)
                    .put("uri", item.uri).put("title", item.title).put("description", item.description));
        }
        return array;
    }

    private static List<AudioItem> itemsFromJson(JSONArray array) {
        if (array == null) {
            return null;
        }
        List<AudioItem> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            AudioItem item = new AudioItem();
            // A type name must be an AudioItem.MediaType constant, or valueOf throws.
            item.type = o.isNull("type") ? null : AudioItem.MediaType.valueOf(o.optString("type"));
            item.uri = string(o, "uri");
            item.title = string(o, "title");
            item.description = string(o, "description");
            list.add(item);
        }
        return list;
    }

    private static String string(JSONObject o, String key) {
        // Null for a missing key as well as a JSON null. Any other value comes back as text.
        return o.isNull(key) ? null : o.optString(key);
    }

    private static long checksum(String text) {
        CRC32 crc = new CRC32();
        // CRC32 over the UTF-8 bytes of the JSON text. Load recomputes it from the reparsed
        // object's toString, so it matches only if re-serializing gives the same text.
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return crc.getValue();
    }

    /**
     * Saves a playlist to, or reads one from, a file in the app's files: a JSON object holding the
     * playlist's timestamp, the playlist, and the CRC32 of the playlist's JSON text.
     */
    public static class PlaylistLoader {
        public enum Status { LOADING, LOADED, CANCELLED, ERROR }

        public volatile Status status;
        /** The timestamp of the playlist read (when its tracks were built). */
        public long timestampMillisecs;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return status == Status.CANCELLED;
        }

        /**
         * Reads the file and checks its checksum. Throws FileNotFoundException when the file is
         * missing, IOException when it cannot be read or is damaged; a cancel stops the read.
         */
        public void loadFileChecksum(Context context, String name) throws IOException {
            setStatus(Status.LOADING);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(name)) {
                    byte[] buffer = new byte[8192];
                    // A cancel returns quietly: the status stays CANCELLED, json stays unset, and
                    // nothing is thrown.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        if (isCancelled()) {
                            return;
                        }
                        bytes.write(buffer, 0, n);
                    }
                }
                JSONObject file = new JSONObject(bytes.toString("UTF-8"));
                JSONObject playlistJson = file.getJSONObject("playlist");
                if (file.getLong("checksum") != checksum(playlistJson.toString())) {
                    throw new IOException("Checksum mismatch in " + name);
                }
                json = playlistJson;
                // The timestamp comes from the file's outer object, not from the playlist.
                timestampMillisecs = file.getLong("timestamp");
                setStatus(Status.LOADED);
            } catch (IOException | JSONException e) {
                setStatus(Status.ERROR);
                // JSONException is wrapped. FileNotFoundException, being an IOException, passes
                // through as it is.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** Writes the loader's playlist to the file. */
        public void save(Context context, String name) throws IOException {
            try {
                // Needs a loader built with a playlist. The status is not touched.
                JSONObject playlistJson = playlist.toJson();
                // A timestamp of 0 counts as unset and is replaced by now, in the file only;
                // playlist.timestamp stays 0.
                long time = playlist.timestamp != 0 ? playlist.timestamp : System.currentTimeMillis();
                String file = new JSONObject().put("timestamp", time)
                        .put("checksum", checksum(playlistJson.toString())).put("playlist", playlistJson).toString();
                // MODE_PRIVATE replaces any earlier file of that name.
                try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    out.write(file.getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        // A cancel, which may come from another thread, is never overwritten.
        private void setStatus(Status newStatus) {
            // A cancel, which may come from another thread, is never overwritten.
            if (status != Status.CANCELLED) {
                status = newStatus;
            }
        }
    }

    /**
     * Builds a playlist from parallel track arrays (files, titles, descriptions, MediaType names).
     */
    public static class PlaylistExpander {
        public enum Status { LOADED, EXPANDING, EXPANDED, DONE, CANCELLED }

        public volatile Status status;
        /** The playlist id, "folder/name": the folder is the assets folder of the tracks. */
        public String fileName;
        public String title;
        public String ownerClass;
        public Source source = Source.AUTOMATIC;
        public OrderMode order = OrderMode.SEQUENTIAL;
        public RepeatMode repeat = RepeatMode.OFF;
        public List<AudioItem> items;
        public long timestamp;
        public String templFilePath;
        public String templFileHash;
        public String fileHashes;
        public String templTrackRandomChoices;

        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public PlaylistExpander(Context context) {
            // fileName and title stay null, so build gives a null id and folder "".
            ownerClass = context.getClass().getName();
        }

        public PlaylistExpander(String id, String title) {
            fileName = id;
            this.title = title;
        }

        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            // Does nothing after a cancel, which is permanent.
            setStatus(Status.LOADED);
            return this;
        }

        /**
         * Builds the items from the arrays and returns the playlist, or null when cancelled. Arrays
         * of unequal length give an empty playlist.
         */
        public Playlist expand() {
            setStatus(Status.EXPANDING);
            // Cleared first, so arrays of unequal length leave no earlier items behind.
            items = null;
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        return null;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.file = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // A type name that is not a MediaType constant makes valueOf throw.
                    builder.type = AudioItem.MediaType.valueOf(types[i]);
                    items.add(builder.build());
                }
            }
            // Set even when the arrays did not match.
            timestamp = System.currentTimeMillis();
            setStatus(Status.EXPANDED);
            // A cancel that arrives after the loop still gives null.
            return isCancelled() ? null : build();
        }

        /** The playlist of the fields: id = name = fileName, folder = fileName up to its last '/'. */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = fileName;
            playlist.name = fileName;
            int slash = fileName != null ? fileName.lastIndexOf('/') : -1;
            // "a/b/c.json" gives folder "a/b"; an id with no '/' gives "".
            playlist.folder = slash >= 0 ? fileName.substring(0, slash) : "";
            playlist.title = title;
            playlist.ownerClass = ownerClass;
            playlist.source = source;
            playlist.order = order;
            playlist.repeat = repeat;
            playlist.timestamp = timestamp;
            if (items != null) {
                // A copy, so later changes to the expander's list do not reach the playlist.
                playlist.items = new ArrayList<>(items);
            }
            playlist.templFilePath = templFilePath;
            playlist.templFileHash = templFileHash;
            playlist.fileHashes = fileHashes;
            playlist.templTrackRandomChoices = templTrackRandomChoices;
            // A list built in shuffle mode starts shuffled, as the mode says
            if (order == OrderMode.SHUFFLE) {
                playlist.shuffle();
            }
            setStatus(Status.DONE);
            return playlist;
        }

        public void cancel() {
            // Written directly, so it overrides any status. From here on setStatus does nothing.
            status = Status.CANCELLED;
        }

        public boolean isCancelled() {
            return status == Status.CANCELLED;
        }

        private void setStatus(Status newStatus) {
            if (status != Status.CANCELLED) {
                status = newStatus;
            }
        }
    }
}
