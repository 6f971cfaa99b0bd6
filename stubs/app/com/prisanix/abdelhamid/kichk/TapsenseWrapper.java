package com.prisanix.abdelhamid.kichk;

/** Stand-in for the Tapsense ad network wrapper: ad services are not rebuilt, so it shows no ad. */
final class TapsenseWrapper extends AdNetworkStandIn {
}
