package com.prisanix.abdelhamid.kichk;

/** Stand-in for the Jumptap ad network wrapper: ad services are not rebuilt, so it shows no ad. */
final class JumptapWrapper extends AdNetworkStandIn {
}
