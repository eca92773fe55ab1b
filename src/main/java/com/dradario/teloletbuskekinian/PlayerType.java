package com.dradario.teloletbuskekinian;

/** How the audio service plays a track; its ordinal travels as the PLAYER_TYPE extra. */
enum PlayerType {
    STREAM
}
