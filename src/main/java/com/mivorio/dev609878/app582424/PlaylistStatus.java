/*
 * Names the stages of a playlist manager's load, expand and save steps. Each step has an
 * in-progress, a done and an error value, and load and expand also have a cancelled value.
 */
package com.mivorio.dev609878.app582424;

/**
 * Where a playlist manager stands with its playlist. The managers store its name in their shared
 * preferences and send it as the STATUS extra of their broadcasts.
 */
public enum PlaylistStatus {
   UNKNOWN,
   LOADING,
   /** Loaded from a saved file young enough for the asked maximum age. */
   FRESH,
   /** A saved file was found but is older than the asked maximum age. */
   STALE,
   NOT_FOUND,
   ERROR_LOADING,
   CANCELLED_LOADING,
   EXPANDING,
   EXPANDED,
   ERROR_EXPANDING,
   CANCELLED_EXPANDING,
   SAVING,
   SAVED,
   ERROR_SAVING
}
