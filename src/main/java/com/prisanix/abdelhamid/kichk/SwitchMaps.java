/*
 * Builds lookup tables that give each constant of four enums, indexed by its ordinal, a fixed
 * number starting at 1, so a switch can branch on int labels instead of on the enum itself. Any
 * constant not listed keeps the array default of 0.
 */
package com.prisanix.abdelhamid.kichk;

final class SwitchMaps {
  /**
   * Sized from values(), so every ordinal indexes within range.
   */
  static final int[] PLAY_ORDER = new int[PlaylistMode.values().length];
  static final int[] PLAYLIST_ERROR;
  static final int[] PLAYBACK_STATE;
  static final int[] REPEAT_MODE;

  static {
    try {
      // Each write sits in its own try, so a constant missing at run time only leaves its slot 0
      // and the later entries are still filled.
      PLAY_ORDER[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      PLAY_ORDER[PlaylistMode.SHUFFLE.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    PLAYLIST_ERROR = new int[PlaylistStatus.values().length];
    try {
      PLAYLIST_ERROR[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      PLAYLIST_ERROR[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      PLAYLIST_ERROR[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    // Each array is allocated before its entries are written.
    PLAYBACK_STATE = new int[PlaybackState.values().length];
    try {
      PLAYBACK_STATE[PlaybackState.Preparing.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      PLAYBACK_STATE[PlaybackState.Stopped.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      PLAYBACK_STATE[PlaybackState.Playing.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
    try {
      PLAYBACK_STATE[PlaybackState.Paused.ordinal()] = 4;
    } catch (NoSuchFieldError e) {
    }
    REPEAT_MODE = new int[RepeatMode.values().length];
    try {
      REPEAT_MODE[RepeatMode.OFF.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      REPEAT_MODE[RepeatMode.ONE_TRACK.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      REPEAT_MODE[RepeatMode.ALL_TRACKS.ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
  }
}
