package com.prisanix.abdelhamid.kichk;

/** Stand-in for the StartApp ad network wrapper: ad services are not rebuilt, so it shows no ad. */
final class StartAppWrapper extends AdNetworkStandIn {
}
