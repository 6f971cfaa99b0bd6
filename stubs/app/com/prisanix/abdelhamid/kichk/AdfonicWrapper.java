package com.prisanix.abdelhamid.kichk;

/** Stand-in for the Adfonic ad network wrapper: ad services are not rebuilt, so it shows no ad. */
final class AdfonicWrapper extends AdNetworkStandIn {
}
