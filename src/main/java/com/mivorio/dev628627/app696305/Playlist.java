package com.mivorio.dev628627.app696305;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
        final List<AudioItem> items = new ArrayList<AudioItem>();

        public PlaylistExpander(Context context) {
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
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.folder = path;
            playlist.title = title;
            playlist.source = source;
            playlist.className = className;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }
    }
}
