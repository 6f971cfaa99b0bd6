package com.prisanix.abdelhamid.kichk;

/** Stand-in for the Millennial ad network wrapper: ad services are not rebuilt, so it shows no ad. */
final class MillennialWrapper extends AdNetworkStandIn {
}
