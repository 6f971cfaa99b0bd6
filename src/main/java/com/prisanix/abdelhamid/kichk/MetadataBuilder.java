package com.prisanix.abdelhamid.kichk;

import java.util.ArrayList;
import java.util.List;

final class MetadataBuilder {
    final MetadataParser owner;
    String album;
    String artist;
    String genre;
    String title;
    List tags;

    /**
     * All text fields start empty and tags start as an empty list, so a new builder holds no null
     * fields.
     */
    private MetadataBuilder(MetadataParser parser) {
        this.owner = parser;
        this.title = "";
        this.artist = "";
        this.album = "";
        this.genre = "";
        this.tags = new ArrayList();
    }

    // the byte parameter only tells this constructor apart from the private one
    MetadataBuilder(MetadataParser parser, byte marker) {
        this(parser);
    }
}
