package com.prisanix.abdelhamid.kichk;

/** Stand-in for the Adtag ad network wrapper: ad services are not rebuilt, so it shows no ad. */
final class AdtagWrapper extends AdNetworkStandIn {
}
