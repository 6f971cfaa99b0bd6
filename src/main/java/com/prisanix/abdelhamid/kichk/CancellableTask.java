package com.prisanix.abdelhamid.kichk;

/**
 * A track info task the screens may cancel; AsyncTask.cancel(boolean) fulfils it.
 */
interface CancellableTask extends TrackInfoTask {
}
