package com.prisanix.abdelhamid.kichk;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A screen's playlist: its tracks, the current track, the playlist and repeat modes with the
 * shuffled play order, the player state, its id, the assets folder of its tracks, the header
 * fields (title, description, owner class ...) and the time it was built or expanded.
 */
final class Playlist {

    private final String id;
    private final String folder;
    private final long creationTime;
    private final List<AudioItem> items;
    /** Header fields by name; PlaylistBuilder and PlaylistStore copy them as they are. */
    final Map<String, String> info = new HashMap<String, String>();
    /** Play order in SHUFFLE mode: the item index at each position. */
    private int[] order;
    private int currentIndex = -1;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaybackState playbackState = PlaybackState.Stopped;

    Playlist(String id, String folder, List<AudioItem> items, long creationTime) {
        this.id = id;
        this.folder = folder;
        this.items = items;
        this.creationTime = creationTime;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * True when a row of the track arrays is a feed, which expanding replaces by its episodes.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (Media.valueOf(types[i]) == Media.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by the screens before they compare playlists. A playlist shares no state with
     * others, so there is nothing to check.
     */
    static void checkConsistency() {
    }

    String getId() {
        return id;
    }

    String getFolder() {
        return folder;
    }

    String getDirectory() {
        return folder;
    }

    String getName() {
        return folder;
    }

    long getCreationTime() {
        return creationTime;
    }

    long getTimestamp() {
        return creationTime;
    }

    String getTitle() {
        return info.get("title");
    }

    String getDescription() {
        return info.get("description");
    }

    String getImage() {
        return info.get("image");
    }

    String getType() {
        return info.get("type");
    }

    String getTrackType() {
        return getType();
    }

    String getBaseUrl() {
        return info.get("baseUrl");
    }

    String getLanguage() {
        return info.get("language");
    }

    String getCategory() {
        return info.get("category");
    }

    String getAuthor() {
        return info.get("author");
    }

    /**
     * The class name of the screen that owns the playlist.
     */
    String getClassName() {
        return info.get("className");
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem get(int index) {
        return getItem(index);
    }

    /**
     * The file (cache key) of the item at index, or null.
     */
    String getFilename(int index) {
        return isValidIndex(index) ? items.get(index).getFilename() : null;
    }

    /**
     * The index of this very item, or -1.
     */
    int indexOfItem(AudioItem item) {
        return items.indexOf(item);
    }

    int indexOf(AudioItem item) {
        return indexOfItem(item);
    }

    /**
     * The index of the first item with this file, or -1.
     */
    int indexOfFilename(String filename) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getFilename() != null && items.get(i).getFilename().equals(filename)) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(String filename) {
        return indexOfFilename(filename);
    }

    /**
     * Same playlist: the other one, which may be null, has the same id.
     */
    boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The very same playlist object.
     */
    boolean sameAs(Playlist other) {
        return this == other;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    PlaylistMode getPlaylistMode() {
        return playlistMode;
    }

    /**
     * A playlist put into SHUFFLE mode from another mode gets a newly drawn play order.
     */
    void setPlaylistMode(PlaylistMode mode) {
        if (mode == PlaylistMode.SHUFFLE && playlistMode != PlaylistMode.SHUFFLE) {
            shuffle();
        }
        playlistMode = mode;
    }

    RepeatMode getRepeatMode() {
        return repeatMode;
    }

    void setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
    }

    PlaybackState getPlaybackState() {
        return playbackState;
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
    }

    int[] getOrder() {
        return order.clone();
    }

    void setOrder(int[] order) {
        this.order = order.clone();
    }

    /**
     * Draws a new play order for SHUFFLE mode; it starts with the current track.
     */
    void shuffle() {
        List<Integer> shuffled = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
        if (isValidIndex(currentIndex)) {
            shuffled.remove(Integer.valueOf(currentIndex));
            shuffled.add(0, currentIndex);
        }
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Moves to the next track in play order. At the end it goes back to the first one, except
     * when a track ends with repeat OFF: then no track is current. Repeat ONE_TRACK keeps the
     * current track when it ends.
     */
    void advance(AdvanceType type) {
        boolean ended = type == AdvanceType.AUTOMATIC;
        if (items.isEmpty() || (ended && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))) {
            return;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (ended && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
    }

    /**
     * Moves to the previous track in play order, from the first one to the last.
     */
    void previous() {
        if (items.isEmpty()) {
            return;
        }
        int position = positionOf(currentIndex) - 1;
        currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
    }

    private int indexAt(int position) {
        return playlistMode == PlaylistMode.SHUFFLE ? order[position] : position;
    }

    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (playlistMode != PlaylistMode.SHUFFLE) {
            return index;
        }
        int position = 0;
        while (order[position] != index) {
            position++;
        }
        return position;
    }
}
