// Stand-in for the NoPlayer video player library (com.novoda.noplayer, not served): the player's state.
package com.novoda.noplayer;

public enum PlayerState {
    IDLE, PREPARED, PLAYING, PAUSED, STOPPED, RELEASED
}
