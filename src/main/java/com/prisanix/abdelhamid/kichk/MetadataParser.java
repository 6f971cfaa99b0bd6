package com.prisanix.abdelhamid.kichk;

/**
 * The owner type of MetadataBuilder, its builder; nothing in the app uses either yet.
 */
final class MetadataParser {
}
