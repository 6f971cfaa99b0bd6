package com.prisanix.abdelhamid.kichk;

/** Stand-in for the YouTube ad network wrapper: ad services are not rebuilt, so it shows no ad. */
final class YouTubeWrapper extends AdNetworkStandIn {
}
