package com.prisanix.abdelhamid.kichk;

/**
 * Collects a track's tags one by one and builds the TrackInfo; any tag may be null.
 */
final class TrackInfoBuilder {
    private String title;
    private String artist;
    private String album;
    private String year;

    TrackInfoBuilder title(String title) {
        this.title = title;
        return this;
    }

    TrackInfoBuilder artist(String artist) {
        this.artist = artist;
        return this;
    }

    TrackInfoBuilder album(String album) {
        this.album = album;
        return this;
    }

    TrackInfoBuilder year(String year) {
        this.year = year;
        return this;
    }

    /** No screen shows a track's duration or genre, so neither is kept. */
    TrackInfoBuilder duration(String duration) {
        return this;
    }

    TrackInfoBuilder genre(String genre) {
        return this;
    }

    TrackInfo build() {
        return new TrackInfo(title, artist, album, year);
    }
}
