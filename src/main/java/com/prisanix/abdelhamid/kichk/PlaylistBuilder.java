/*
 * Turns the parallel track arrays and the header fields set through its chained setters into a
 * Playlist. build() walks the rows in order: a non-FEED row becomes one track, while a FEED row is
 * replaced by the tracks readFeed() parses from its RSS document over HTTP. A JobState changed
 * only through the synchronized moveTo() and cancel() lets another thread stop the job. build()
 * runs at most once and returns null unless it reaches DONE.
 */
package com.prisanix.abdelhamid.kichk;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a Playlist from the four parallel track arrays (files, titles, descriptions, types).
 * A FEED row is expanded: its RSS 2.0 feed is fetched over HTTP and each item with an enclosure
 * becomes a track. The screens use it as a plain builder; the playlist managers run it as a
 * cancellable job on their worker thread.
 */
final class PlaylistBuilder {

    /**
     * Compiled once and shared by every feed read; it finds the first standalone run of four
     * digits, so "x 1234 y" yields "1234" while "12345" has no match.
     */
    private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

    /**
     * Volatile so that the isCancelled() polls in build() and readFeed() see a cancel() made on
     * another thread.
     */
    private volatile JobState state = JobState.PENDING;
    private String id;
    private String folder;
    private long creationTime;
    private final Map<String, String> info = new HashMap<String, String>();
    /**
     * Empty until tracks are set, so build() then makes an empty playlist and never reads the
     * other arrays, which stay null.
     */
    private String[] files = new String[0];
    private String[] titles;
    private String[] descriptions;
    private String[] types;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;

    PlaylistBuilder(Context context) {
    }

    /**
     * For expanding the playlist with this id, whose tracks' assets are in folder.
     */
    PlaylistBuilder(String id, String folder) {
        this.id = id;
        this.folder = folder;
    }

    /**
     * Sets the id and, unless given, the folder: the id's part before its last '/'.
     */
    PlaylistBuilder setId(String id) {
        this.id = id;
        if (folder == null) {
            // For example, id "a/b/c" gives folder "a/b" and an id without '/' gives "". The id
            // must not be null while the folder is unset.
            folder = id.lastIndexOf('/') < 0 ? "" : id.substring(0, id.lastIndexOf('/'));
        }
        return this;
    }

    PlaylistBuilder setTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
        Resources resources = context.getResources();
        return setTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
    }

    /**
     * The arrays are kept as given and read by row index: build() runs over files and needs
     * titles, descriptions and types to be at least as long, with each type naming a Media
     * constant.
     */
    PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.types = types;
        return this;
    }

    /**
     * Replaces the tracks set earlier rather than appending to them.
     */
    PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        return setTracks(files, titles, descriptions, types);
    }

    PlaylistBuilder tracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        return setTracks(files, titles, descriptions, types);
    }

    /**
     * Expanding is always the managers' EXPAND job; there is no other mode to keep.
     */
    PlaylistBuilder setExpandMode(ExpandMode mode) {
        return this;
    }

    PlaylistBuilder setPlaylistMode(PlaylistMode mode) {
        playlistMode = mode;
        return this;
    }

    PlaylistBuilder setRepeatMode(RepeatMode mode) {
        repeatMode = mode;
        return this;
    }

    /**
     * The time the playlist counts as built; by default the time build() ends.
     */
    PlaylistBuilder setCreationTime(long time) {
        // build() treats 0 as unset, so a time of exactly 0 is replaced by the time the build
        // ends.
        creationTime = time;
        return this;
    }

    PlaylistBuilder timestamp(long time) {
        return setCreationTime(time);
    }

    /**
     * A later value for the same name replaces the earlier one; build() copies the whole map into
     * Playlist.info.
     */
    private PlaylistBuilder put(String name, String value) {
        info.put(name, value);
        return this;
    }

    PlaylistBuilder setClassName(String className) {
        return put("className", className);
    }

    PlaylistBuilder setOwner(String className) {
        return setClassName(className);
    }

    PlaylistBuilder setActivityClassName(String className) {
        return setClassName(className);
    }

    PlaylistBuilder setTitle(String title) {
        return put("title", title);
    }

    PlaylistBuilder setDescription(String description) {
        return put("description", description);
    }

    PlaylistBuilder description(String description) {
        return setDescription(description);
    }

    PlaylistBuilder setImage(String image) {
        return put("image", image);
    }

    PlaylistBuilder setType(String type) {
        return put("type", type);
    }

    PlaylistBuilder setTrackType(String type) {
        return setType(type);
    }

    PlaylistBuilder setBaseUrl(String baseUrl) {
        return put("baseUrl", baseUrl);
    }

    PlaylistBuilder setLanguage(String language) {
        return put("language", language);
    }

    PlaylistBuilder language(String language) {
        return setLanguage(language);
    }

    PlaylistBuilder setCategory(String category) {
        return put("category", category);
    }

    PlaylistBuilder category(String category) {
        return setCategory(category);
    }

    PlaylistBuilder setAuthor(String author) {
        return put("author", author);
    }

    /**
     * Stops a running build; build() then returns null.
     */
    synchronized void cancel() {
        // Unconditional: it overrides any state. A cancel before build() makes build()'s first
        // moveTo() fail.
        state = JobState.CANCELLED;
    }

    boolean isCancelled() {
        return state == JobState.CANCELLED;
    }

    boolean isPending() {
        return state == JobState.PENDING;
    }

    boolean isRunning() {
        return state == JobState.RUNNING;
    }

    /**
     * Compare-and-set under the same lock as cancel(), so a cancel that lands between two steps is
     * never overwritten by RUNNING, FAILED or DONE.
     */
    private synchronized boolean moveTo(JobState from, JobState to) {
        if (state != from) {
            return false;
        }
        state = to;
        return true;
    }

    /**
     * Returns the playlist, or null when it was cancelled or a feed could not be read.
     */
    Playlist build() {
        // Only a PENDING builder starts, so a second call, or a call after cancel(), returns null
        // at once.
        if (!moveTo(JobState.PENDING, JobState.RUNNING)) {
            return null;
        }
        List<AudioItem> items = new ArrayList<AudioItem>();
        try {
            // Cancellation is checked before each row; stopping early makes the DONE step below
            // fail.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                Media media = Media.valueOf(types[i]);
                if (media == Media.FEED) {
                    readFeed(files[i], items);
                } else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], media, null, null, null));
                }
            }
        } catch (IOException e) {
            moveTo(JobState.RUNNING, JobState.FAILED);
        } catch (XmlPullParserException e) {
            moveTo(JobState.RUNNING, JobState.FAILED);
        }
        // Succeeds only if nothing moved the state off RUNNING; after a failed feed or a cancel,
        // the items read so far are discarded and null is returned.
        if (!moveTo(JobState.RUNNING, JobState.DONE)) {
            return null;
        }
        // A builder without setCreationTime() gets System.currentTimeMillis() taken here.
        Playlist playlist = new Playlist(id, folder, items,
                creationTime != 0 ? creationTime : System.currentTimeMillis());
        playlist.info.putAll(info);
        playlist.setRepeatMode(repeatMode);
        playlist.setPlaylistMode(playlistMode);
        // The new playlist has no current track (index -1), so the drawn order does not fix any
        // track first.
        if (playlistMode == PlaylistMode.SHUFFLE) {
            playlist.shuffle();
        }
        return playlist;
    }

    /**
     * Adds a track for each item of the feed at url that has an enclosure. The item's author
     * and the year of its pubDate become the track's artist and year, the feed's title its
     * album.
     */
    private void readFeed(String url, List<AudioItem> items) throws IOException, XmlPullParserException {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any response code other than 200 becomes an IOException, which build() counts as a
            // failure of the whole build.
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + ": HTTP " + http.getResponseCode());
            }
            InputStream in = http.getInputStream();
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take the encoding from the XML declaration or detect
            // it.
            parser.setInput(in, null);
            // album is the first title seen outside any item, which in RSS 2.0 is the channel's
            // title; later titles outside items are skipped because album is no longer null.
            String album = null;
            // Non-null only between an item's start and end tags, so the item fields are taken
            // only from inside items.
            AudioItemFields item = null;
            // Cancellation is checked on each parse event; leaving early makes build() return
            // null.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(name)) {
                        item = new AudioItemFields();
                    } else if ("title".equals(name) && item == null && album == null) {
                        album = parser.nextText();
                    } else if (item != null && "enclosure".equals(name)) {
                        // Only the enclosure's url attribute is kept; an item with several
                        // enclosures keeps the last one.
                        item.file = parser.getAttributeValue(null, "url");
                    } else if (item != null && "title".equals(name)) {
                        item.title = parser.nextText();
                    } else if (item != null && "description".equals(name)) {
                        item.description = parser.nextText();
                    } else if (item != null && "author".equals(name)) {
                        item.artist = parser.nextText();
                    } else if (item != null && "pubDate".equals(name)) {
                        // Text without four standalone digits leaves year null.
                        Matcher year = YEAR.matcher(parser.nextText());
                        item.year = year.find() ? year.group(1) : null;
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    // An item without an enclosure adds no track; the others become FILE tracks in
                    // feed order, all with the feed's album.
                    if (item.file != null) {
                        items.add(new AudioItem(item.file, item.title, item.description, Media.FILE,
                                item.artist, album, item.year));
                    }
                    item = null;
                }
            }
        } finally {
            http.disconnect();
        }
    }

    /**
     * The fields of the feed item being read.
     */
    private static final class AudioItemFields {
        String file;
        String title;
        String description;
        String artist;
        String year;
    }
}
