package com.prisanix.abdelhamid.kichk;

// Ordinal lookup tables for switches over the player's enums.
final class SwitchMapHolder2 {
    /**
     * Each table is indexed by an enum constant's ordinal and holds its case number, starting at
     * 1. Constants not listed keep 0 and match no case.
     */
    static final int[] $SwitchMap$com$prisanix$abdelhamid$kichk$PlayOrder = new int[PlaylistMode.values().length];
    static final int[] $SwitchMap$com$prisanix$abdelhamid$kichk$PlaylistError;
    static final int[] $SwitchMap$com$prisanix$abdelhamid$kichk$PlaybackState;
    static final int[] $SwitchMap$com$prisanix$abdelhamid$kichk$RepeatMode;

    static {
        // Each store is guarded by NoSuchFieldError so the class still loads if a constant is
        // renamed or removed; that slot then just stays 0.
        try {
            $SwitchMap$com$prisanix$abdelhamid$kichk$PlayOrder[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisanix$abdelhamid$kichk$PlayOrder[PlaylistMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        // Arrays are sized from values() at load time, so a constant added to an enum still fits
        // without changing this class.
        $SwitchMap$com$prisanix$abdelhamid$kichk$PlaylistError = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$prisanix$abdelhamid$kichk$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisanix$abdelhamid$kichk$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisanix$abdelhamid$kichk$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$prisanix$abdelhamid$kichk$PlaybackState = new int[PlaybackState.values().length];
        try {
            $SwitchMap$com$prisanix$abdelhamid$kichk$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisanix$abdelhamid$kichk$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisanix$abdelhamid$kichk$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisanix$abdelhamid$kichk$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$prisanix$abdelhamid$kichk$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$prisanix$abdelhamid$kichk$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisanix$abdelhamid$kichk$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$prisanix$abdelhamid$kichk$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
