/*
 * Instances come only from the package-private byte constructor; its marker is ignored.
 */
package com.prisanix.abdelhamid.kichk;

public final class ConstructorToken {
    private ConstructorToken() {
    }

    ConstructorToken(byte marker) {
        this();
    }
}
