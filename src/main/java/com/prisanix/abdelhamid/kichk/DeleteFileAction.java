package com.prisanix.abdelhamid.kichk;

/**
 * What AudioCacheService does once DeleteFileTask has tried to delete a cached file: a deleted
 * file leaves its entry incomplete and READY and is broadcast as DELETED; otherwise an ERROR is
 * broadcast.
 */
final class DeleteFileAction {

    final AudioCacheService service;
    final String fromUri;
    final String path;

    DeleteFileAction(AudioCacheService service, String fromUri, String path) {
        this.service = service;
        this.fromUri = fromUri;
        this.path = path;
    }

    void onDeleted(boolean deleted) {
        if (deleted) {
            service.setComplete(fromUri, false);
            service.setStatus(fromUri, CacheState.READY);
            service.broadcastDeleted(fromUri, path);
        } else {
            service.broadcastErrorMessage(fromUri, "Cannot delete " + path);
        }
    }
}
