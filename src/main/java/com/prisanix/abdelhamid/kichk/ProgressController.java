package com.prisanix.abdelhamid.kichk;

/** ProgressIndicator under the names Audio71564 calls it by. */
final class ProgressController extends ProgressIndicator {
    ProgressController(Runnable blinkStep) {
        super(blinkStep);
    }

    void start() { startBlinking(); }

    void stop() { stopBlinking(); }
}
