package com.prisanix.abdelhamid.kichk;

/** Stand-in for the Causes ad network wrapper: ad services are not rebuilt, so it shows no ad. */
final class CausesWrapper extends AdNetworkStandIn {
}
