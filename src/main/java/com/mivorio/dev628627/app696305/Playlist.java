package com.mivorio.dev628627.app696305;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An ordered list of tracks with a current index, a play order and a repeat mode.
 *
 * A station's list comes from four parallel string arrays (R.array.RadioNNN_track_files, _titles,
 * _descriptions and _types). Each entry of the types array names the kind of its track (see
 * {@link AudioItem.TrackType}):
 * <ul>
 * <li>{@code asset}: a file bundled in the app's assets, under the playlist's folder;</li>
 * <li>{@code file}: a remote audio file (http/https);</li>
 * <li>{@code stream}: a live stream (SHOUTCAST/Icecast URL);</li>
 * <li>{@code playlist}: a remote playlist that the station's PlaylistManager expands into tracks.</li>
 * </ul>
 */
public class Playlist {

    /** The order in which {@link #advance} and {@link #previous} move through the list. */
    public enum PlaylistOrder {
        SEQUENTIAL, SHUFFLE
    }

    /** Where the list comes from: AUTOMATIC lists are made by the app from its resources. */
    public enum PlaylistSource {
        AUTOMATIC
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** Why the list moves on: the user asked for it, or the current track came to its end. */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /** The list's identity; for a station, the path it was built from. */
    public String id;
    public String title;
    /** What the list tells of itself; an expanded list keeps these of the list it replaces. */
    public String description;
    public String author;
    public String image;
    public String link;
    /** The folder in the assets that holds the list's asset tracks; empty or null: the root. */
    public String folder;
    public PlaylistSource source;
    /** The class name of the activity that owns the list; the playback notification opens it. */
    public String className;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /** The shuffled order of the indices, made when first needed in SHUFFLE order. */
    private List<Integer> shuffleOrder;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Returns the item at the index, or null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The uri of the item at the index (the key of its cache entry), or null. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** True when the other list is the same logical list (same id). */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** True when the other object is the same list with the same tracks in the same order. */
    public boolean isEqualTo(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
            return false;
        }
        Playlist list = (Playlist) other;
        if (list.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameTrack(list.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called before a list is compared with another. Lists compare by their own fields only, so
     * there is nothing to prepare.
     */
    public static void prepare() {
    }

    /**
     * Moves to the next track in the list's order. In ONE_TRACK mode a completed track is played
     * again; at the end of the list it starts over only in ALL_TRACKS mode (a new shuffle in
     * SHUFFLE order), otherwise it stays and returns false.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> sequence = getSequence();
        int position = sequence.indexOf(currentIndex) + 1;
        if (position >= sequence.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            if (order == PlaylistOrder.SHUFFLE) {
                shuffleOrder = null;
                sequence = getSequence();
            }
            position = 0;
        }
        currentIndex = sequence.get(position);
        return true;
    }

    /**
     * Moves to the previous track in the list's order. At the start of the list it goes to the
     * last track only in ALL_TRACKS mode, otherwise it stays and returns false.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> sequence = getSequence();
        int position = sequence.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = sequence.size() - 1;
        }
        currentIndex = sequence.get(position);
        return true;
    }

    /** The indices in play order: 0..n-1, or a shuffle of them kept until the list is done. */
    private List<Integer> getSequence() {
        List<Integer> sequence = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        if (order != PlaylistOrder.SHUFFLE) {
            return sequence;
        }
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            Collections.shuffle(sequence);
            shuffleOrder = sequence;
        }
        return shuffleOrder;
    }

    /** True when one of the list's tracks is a remote playlist that must be expanded first. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist: a station sets the fields and the tracks from its resource arrays, then
     * calls {@link #build()}.
     */
    public static class PlaylistExpander {
        /** The list's id, which is also its folder in the assets. */
        public String path;
        public String title;
        public PlaylistSource source;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public String description;
        public String author;
        public String image;
        public String link;
        private volatile PlaylistLoader.FileLoadState state = PlaylistLoader.FileLoadState.PENDING;
        /** The list link being fetched, so that cancel() can break off a slow download. */
        private volatile HttpURLConnection connection;
        final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistExpander(Context context) {
        }

        /** An expander for a station's PlaylistManager: expand() then build() gives the list. */
        public PlaylistExpander(String id, String title) {
            this.path = id;
            this.title = title;
        }

        /** Adds one track for each entry of the four parallel string arrays. */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
            }
            return this;
        }

        public Playlist build() {
            if (state == PlaylistLoader.FileLoadState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.folder = path;
            playlist.title = title;
            playlist.source = source;
            playlist.className = className;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.image = image;
            playlist.link = link;
            playlist.items.addAll(items);
            return playlist;
        }

        /**
         * Adds one track for each entry of the four arrays. A "playlist" entry is a link to a
         * remote .m3u or .pls list: it is fetched and replaced by the tracks it lists. Returns this
         * builder; after a failed fetch its build() gives null, after cancel() the caller drops it.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            setState(PlaylistLoader.FileLoadState.RUNNING);
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        items.addAll(readList(files[i], titles[i], descriptions[i]));
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                setState(PlaylistLoader.FileLoadState.FINISHED);
            } catch (IOException e) {
                e.printStackTrace();
                setState(PlaylistLoader.FileLoadState.FAILED);
            } catch (RuntimeException e) {
                // cancel() disconnects from another thread, which can break the fetch this way too.
                if (!isCancelled()) {
                    throw e;
                }
            }
            return this;
        }

        /**
         * Fetches a list link and returns its entries. An entry of known length is a file, one of
         * unknown length (-1 or none given) a live stream; an entry without a title of its own
         * takes the link's title.
         */
        private List<AudioItem> readList(String url, String title, String description) throws IOException {
            URL base = new URL(url);
            HttpURLConnection http = (HttpURLConnection) base.openConnection();
            connection = http;
            List<String> lines = new ArrayList<String>();
            try {
                http.setConnectTimeout(15000);
                http.setReadTimeout(15000);
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + url);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    lines.add(line.trim());
                }
                reader.close();
            } finally {
                connection = null;
                http.disconnect();
            }
            // .pls: FileN=, TitleN=, LengthN=; .m3u: #EXTINF:length,title before each address.
            boolean pls = false;
            for (String line : lines) {
                pls = pls || "[playlist]".equalsIgnoreCase(line);
            }
            List<AudioItem> entries = new ArrayList<AudioItem>();
            if (pls) {
                Map<String, String> values = new HashMap<String, String>();
                for (String line : lines) {
                    int equals = line.indexOf('=');
                    if (equals > 0) {
                        values.put(line.substring(0, equals).trim().toLowerCase(Locale.US), line.substring(equals + 1).trim());
                    }
                }
                for (int n = 1; values.containsKey("file" + n); n++) {
                    entries.add(listEntry(base, values.get("file" + n), values.get("title" + n),
                            parseLength(values.get("length" + n)), title, description));
                }
            } else {
                String entryTitle = null;
                long length = -1;
                for (String line : lines) {
                    if (line.toUpperCase(Locale.US).startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        length = parseLength(comma < 0 ? line.substring(8) : line.substring(8, comma));
                        entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        entries.add(listEntry(base, line, entryTitle, length, title, description));
                        entryTitle = null;
                        length = -1;
                    }
                }
            }
            return entries;
        }

        private static AudioItem listEntry(URL base, String address, String entryTitle, long length, String title,
                String description) throws IOException {
            String uri = new URL(base, address).toString();
            boolean titled = entryTitle != null && entryTitle.length() > 0;
            return new AudioItem(uri, titled ? entryTitle : title, description,
                    length > 0 ? AudioItem.TrackType.FILE : AudioItem.TrackType.STREAM);
        }

        private static long parseLength(String seconds) {
            try {
                return seconds == null ? -1 : (long) Math.ceil(Double.parseDouble(seconds.trim()));
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        /** Stops the expansion; a list link being fetched is broken off. */
        public void cancel() {
            synchronized (this) {
                state = PlaylistLoader.FileLoadState.CANCELLED;
            }
            HttpURLConnection http = connection;
            if (http != null) {
                http.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.FileLoadState.CANCELLED;
        }

        /** True until expand() starts. */
        public boolean isPending() {
            return state == PlaylistLoader.FileLoadState.PENDING;
        }

        /** True while expand() runs. */
        public boolean isRunning() {
            return state == PlaylistLoader.FileLoadState.RUNNING;
        }

        /** A cancel stands: later steps do not overwrite it. */
        private synchronized void setState(PlaylistLoader.FileLoadState next) {
            if (state != PlaylistLoader.FileLoadState.CANCELLED) {
                state = next;
            }
        }
    }

    /**
     * Saves a playlist as JSON in the app's files folder and loads it again, on the caller's
     * thread. A PlaylistManager may set its state to CANCELLED from another thread; a load then
     * gives no playlist.
     */
    public static class PlaylistLoader {
        public enum FileLoadState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        public volatile FileLoadState state = FileLoadState.PENDING;
        /** When the loaded file was last written, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; readPlaylist() then gives its playlist. A missing file throws
         * FileNotFoundException, an unreadable one IOException.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            setState(FileLoadState.RUNNING);
            File file = new File(context.getFilesDir(), filename);
            try {
                InputStream in = new FileInputStream(file);
                timestamp = file.lastModified();
                JSONObject json;
                try {
                    json = new JSONObject(readText(in));
                } finally {
                    in.close();
                }
                Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.folder = json.optString("folder", null);
                loaded.className = json.optString("className", null);
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.image = json.optString("image", null);
                loaded.link = json.optString("link", null);
                if (json.has("source")) {
                    loaded.source = PlaylistSource.valueOf(json.getString("source"));
                }
                loaded.order = PlaylistOrder.valueOf(json.getString("order"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.items.add(new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type"))));
                }
                playlist = loaded;
                setState(FileLoadState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                setState(FileLoadState.FAILED);
                throw new IOException("Not a playlist file: " + file, e);
            } catch (IOException e) {
                setState(FileLoadState.FAILED);
                throw e;
            }
        }

        /** The playlist of the file just loaded; null when the load was cancelled or failed. */
        public Playlist readPlaylist(Context context) {
            return state == FileLoadState.FINISHED ? playlist : null;
        }

        /** Writes the playlist given to the constructor to the file, replacing it. */
        public void save(Context context, String filename) throws IOException {
            setState(FileLoadState.RUNNING);
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("className", playlist.className);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("image", playlist.image);
                json.put("link", playlist.link);
                if (playlist.source != null) {
                    json.put("source", playlist.source.name());
                }
                json.put("order", playlist.order.name());
                json.put("repeatMode", playlist.repeatMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }
                json.put("items", tracks);
                OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename));
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                setState(FileLoadState.FINISHED);
            } catch (JSONException e) {
                setState(FileLoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(FileLoadState.FAILED);
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == FileLoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileLoadState.FAILED;
        }

        /** True until a load or save starts. */
        public boolean isPending() {
            return state == FileLoadState.PENDING;
        }

        /** True while a load or save runs. */
        public boolean isRunning() {
            return state == FileLoadState.RUNNING;
        }

        /** A cancel stands: later steps do not overwrite it. */
        private synchronized void setState(FileLoadState next) {
            if (state != FileLoadState.CANCELLED) {
                state = next;
            }
        }

        private static String readText(InputStream in) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }
}
