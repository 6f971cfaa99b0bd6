/*
 * Builds lookup tables from the ordinals of PlaylistMode, PlaylistStatus, PlaybackState and
 * RepeatMode to fixed case numbers that start at 1. Each array is sized to its enum's values()
 * count, so constants not listed map to 0. Each store has its own try block that ignores
 * NoSuchFieldError, so a constant missing at run time leaves only its own entry at 0 and the rest
 * still fill.
 */
package com.prisanix.abdelhamid.kichk;

final class SwitchMapHolder
{
  /**
   * Initialised at declaration, before the static block runs, unlike the other three arrays.
   */
  static final int[] PLAY_ORDER = new int[PlaylistMode.values().length];
  static final int[] PLAYLIST_ERROR;
  static final int[] PLAYBACK_STATE;
  static final int[] REPEAT_MODE;

  static
  {
    try {
      PLAY_ORDER[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      PLAY_ORDER[PlaylistMode.SHUFFLE.ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    PLAYLIST_ERROR = new int[PlaylistStatus.values().length];
    try {
      // The stored numbers are fixed per constant, e.g. ERROR_LOADING always maps to 2 whatever
      // its ordinal is.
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
    PLAYBACK_STATE = new int[PlaybackState.values().length];
    try {
      // Numbering follows the listed order: Preparing 1, Stopped 2, Playing 3, Paused 4.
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
