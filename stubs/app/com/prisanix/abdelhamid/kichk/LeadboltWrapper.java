package com.prisanix.abdelhamid.kichk;

/** Stand-in for the Leadbolt ad network wrapper: ad services are not rebuilt, so it shows no ad. */
final class LeadboltWrapper extends AdNetworkStandIn {
}
