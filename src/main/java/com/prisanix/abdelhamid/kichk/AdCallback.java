package com.prisanix.abdelhamid.kichk;

/** Handed to AdNetwork.showInGroup by a caller that wants to hear about the ad it shows. */
interface AdCallback {
}
