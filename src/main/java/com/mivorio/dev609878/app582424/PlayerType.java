/*
 * The single way the audio service plays a track: streaming.
 */
package com.mivorio.dev609878.app582424;

/**
 * How the audio service plays a track. STREAM plays it from its source as it arrives.
 */
public enum PlayerType {
    STREAM
}
