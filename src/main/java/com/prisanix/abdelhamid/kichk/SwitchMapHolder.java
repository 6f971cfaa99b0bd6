package com.prisanix.abdelhamid.kichk;

/**
 * Maps each enum constant's ordinal to a case number starting at 1, so 0 marks a constant with no
 * case.
 */
final class SwitchMapHolder
{
  /**
   * Each array is sized by values().length, so every ordinal indexes inside it.
   */
  static final int[] $SwitchMap$com$prisanix$abdelhamid$kichk$PlayOrder = new int[PlaylistMode.values().length];
  static final int[] $SwitchMap$com$prisanix$abdelhamid$kichk$PlaylistError;
  static final int[] $SwitchMap$com$prisanix$abdelhamid$kichk$PlaybackState;
  static final int[] $SwitchMap$com$prisanix$abdelhamid$kichk$RepeatMode;

  static
  {
    // Each entry is guarded on its own. If a constant is missing at run time, its slot stays 0 and
    // the rest are still filled.
    try {
      $SwitchMap$com$prisanix$abdelhamid$kichk$PlayOrder[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$prisanix$abdelhamid$kichk$PlayOrder[PlaylistMode.SHUFFLE.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    $SwitchMap$com$prisanix$abdelhamid$kichk$PlaylistError = new int[PlaylistStatus.values().length];
    try {
      $SwitchMap$com$prisanix$abdelhamid$kichk$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$prisanix$abdelhamid$kichk$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$prisanix$abdelhamid$kichk$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    $SwitchMap$com$prisanix$abdelhamid$kichk$PlaybackState = new int[PlaybackState.values().length];
    try {
      $SwitchMap$com$prisanix$abdelhamid$kichk$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$prisanix$abdelhamid$kichk$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$prisanix$abdelhamid$kichk$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$prisanix$abdelhamid$kichk$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
    } catch (NoSuchFieldError e) {
    }
    $SwitchMap$com$prisanix$abdelhamid$kichk$RepeatMode = new int[RepeatMode.values().length];
    try {
      $SwitchMap$com$prisanix$abdelhamid$kichk$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$prisanix$abdelhamid$kichk$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$com$prisanix$abdelhamid$kichk$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
  }
}
