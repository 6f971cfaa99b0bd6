package com.prisanix.abdelhamid.kichk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its file (an asset name or a URL, also the cache key), title,
 * description and type, plus the artist, album and year a feed gives its episodes.
 */
final class AudioItem implements Parcelable {

    private final String filename;
    private final String title;
    private final String description;
    private final Media media;
    private final String artist;
    private final String album;
    private final String year;

    AudioItem(String filename, String title, String description, Media media,
            String artist, String album, String year) {
        this.filename = filename;
        this.title = title;
        this.description = description;
        this.media = media;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * An item with no file; it is the same as no other item.
     */
    static AudioItem empty() {
        return new AudioItem(null, "", "", Media.FILE, null, null, null);
    }

    /**
     * Two items are the same when both have the same file. Either may be null.
     */
    static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && b != null && a.filename != null && a.filename.equals(b.filename);
    }

    boolean isSame(AudioItem other) {
        return isSameItem(this, other);
    }

    String getFilename() {
        return filename;
    }

    String getUri() {
        return filename;
    }

    String getUrl() {
        return filename;
    }

    String getKey() {
        return filename;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    String getDetails() {
        return description;
    }

    String getSource() {
        return description;
    }

    String getSubtitle() {
        return description;
    }

    String getPath() {
        return description;
    }

    Media getMedia() {
        return media;
    }

    Media getTrackType() {
        return media;
    }

    Media getLocation() {
        return media;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }

    boolean isAsset() {
        return media == Media.ASSET;
    }

    /**
     * True when the file is a URL others can open (a remote file or a live stream).
     */
    boolean isLink() {
        return media == Media.FILE || media == Media.STREAM;
    }

    /**
     * True when the track can be downloaded into the cache: a remote file.
     */
    boolean isCacheable() {
        return media == Media.FILE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(filename);
        out.writeString(title);
        out.writeString(description);
        out.writeString(media.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    Media.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
