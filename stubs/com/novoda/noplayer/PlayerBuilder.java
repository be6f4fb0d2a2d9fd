// Stand-in for the NoPlayer video player library (com.novoda.noplayer, not served): builds the stand-in player.
package com.novoda.noplayer;

import android.content.Context;

public class PlayerBuilder {
    private PlayerType playerType = PlayerType.MEDIA_PLAYER;

    public PlayerBuilder withPriority(PlayerType playerType) {
        this.playerType = playerType;
        return this;
    }

    public NoPlayer build(Context context) {
        return new NoPlayer(playerType, context);
    }
}
