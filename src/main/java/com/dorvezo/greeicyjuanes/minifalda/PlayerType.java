/*
 * The ordinal travels as PLAYER_TYPE, so reordering would change the number sent.
 */
package com.dorvezo.greeicyjuanes.minifalda;

/**
 * Kind of player a screen drives. The screens send its ordinal as the PLAYER_TYPE extra (0 for
 * STREAM).
 */
public enum PlayerType {
    STREAM
}
