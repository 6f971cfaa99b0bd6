package com.prisanix.abdelhamid.kichk;

/**
 * Lookup tables from enum ordinal to a fixed case number, so switch statements keep working if
 * enum constants are reordered.
 */
final /* synthetic */ class SwitchMaps {
  /**
   * Numbers start at 1 because 0 marks an unmapped constant.
   */
  static final /* synthetic */ int[] $SwitchMap$com$prisanix$abdelhamid$kichk$PlayOrder = new int[PlaylistMode.values().length];
  static final /* synthetic */ int[] $SwitchMap$com$prisanix$abdelhamid$kichk$PlaylistStatus;
  static final /* synthetic */ int[] $SwitchMap$com$prisanix$abdelhamid$kichk$PlaybackState;
  static final /* synthetic */ int[] $SwitchMap$com$prisanix$abdelhamid$kichk$RepeatMode;

  static {
    // A constant missing at runtime throws NoSuchFieldError; catching it leaves that slot 0, which
    // matches no case.
    try {
      $SwitchMap$com$prisanix$abdelhamid$kichk$PlayOrder[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$prisanix$abdelhamid$kichk$PlayOrder[PlaylistMode.SHUFFLE.ordinal()] = 2;
    } catch (NoSuchFieldError e2) {
    }
    // Each table is sized by values().length, so every ordinal has a slot.
    $SwitchMap$com$prisanix$abdelhamid$kichk$PlaylistStatus = new int[PlaylistStatus.values().length];
    try {
      $SwitchMap$com$prisanix$abdelhamid$kichk$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
    } catch (NoSuchFieldError e3) {
    }
    try {
      $SwitchMap$com$prisanix$abdelhamid$kichk$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
    } catch (NoSuchFieldError e4) {
    }
    try {
      $SwitchMap$com$prisanix$abdelhamid$kichk$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
    } catch (NoSuchFieldError e5) {
    }
    $SwitchMap$com$prisanix$abdelhamid$kichk$PlaybackState = new int[PlaybackState.values().length];
    try {
      $SwitchMap$com$prisanix$abdelhamid$kichk$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
    } catch (NoSuchFieldError e6) {
    }
    try {
      $SwitchMap$com$prisanix$abdelhamid$kichk$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
    } catch (NoSuchFieldError e7) {
    }
    try {
      $SwitchMap$com$prisanix$abdelhamid$kichk$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
    } catch (NoSuchFieldError e8) {
    }
    try {
      $SwitchMap$com$prisanix$abdelhamid$kichk$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
    } catch (NoSuchFieldError e9) {
    }
    $SwitchMap$com$prisanix$abdelhamid$kichk$RepeatMode = new int[RepeatMode.values().length];
    try {
      $SwitchMap$com$prisanix$abdelhamid$kichk$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
    } catch (NoSuchFieldError e10) {
    }
    try {
      $SwitchMap$com$prisanix$abdelhamid$kichk$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
    } catch (NoSuchFieldError e11) {
    }
    try {
      $SwitchMap$com$prisanix$abdelhamid$kichk$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
    } catch (NoSuchFieldError e12) {
    }
  }
}
