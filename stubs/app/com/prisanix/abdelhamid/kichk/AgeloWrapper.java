package com.prisanix.abdelhamid.kichk;

/** Stand-in for the Agelo ad network wrapper: ad services are not rebuilt, so it shows no ad. */
final class AgeloWrapper extends AdNetworkStandIn {
}
