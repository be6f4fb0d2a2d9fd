// Stand-in for the NoPlayer video player library (com.novoda.noplayer, not served): the player kinds.
package com.novoda.noplayer;

public enum PlayerType {
    EXO_PLAYER, MEDIA_PLAYER
}
