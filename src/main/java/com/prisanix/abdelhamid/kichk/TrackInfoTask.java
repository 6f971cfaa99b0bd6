package com.prisanix.abdelhamid.kichk;

/**
 * A running track info lookup, as the screens keep it so they can stop it.
 */
interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
