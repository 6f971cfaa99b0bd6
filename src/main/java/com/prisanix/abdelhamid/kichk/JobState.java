package com.prisanix.abdelhamid.kichk;

/**
 * State of a cancellable background job (PlaylistStore, PlaylistBuilder).
 */
enum JobState {
    PENDING, RUNNING, DONE, FAILED, CANCELLED
}
