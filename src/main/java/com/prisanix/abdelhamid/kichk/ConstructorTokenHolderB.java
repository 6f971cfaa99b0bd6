package com.prisanix.abdelhamid.kichk;

/**
 * Holds one shared ConstructorTokenB created eagerly when this holder class initialises.
 */
final class ConstructorTokenHolderB {
    public static final ConstructorTokenB token = new ConstructorTokenB((byte)0);
}
