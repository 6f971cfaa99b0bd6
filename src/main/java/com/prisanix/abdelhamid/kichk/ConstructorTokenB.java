package com.prisanix.abdelhamid.kichk;

/**
 * Instances come only from the package-private byte constructor; its marker is ignored.
 */
public final class ConstructorTokenB {
    private ConstructorTokenB() {
    }

    ConstructorTokenB(byte marker) {
        this();
    }
}
