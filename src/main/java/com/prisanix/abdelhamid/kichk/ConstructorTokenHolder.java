package com.prisanix.abdelhamid.kichk;

/**
 * Holds one shared ConstructorToken created eagerly when this holder class initialises.
 */
final class ConstructorTokenHolder {
    public static final ConstructorToken token = new ConstructorToken((byte)0);
}
