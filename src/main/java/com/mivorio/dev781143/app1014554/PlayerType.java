package com.mivorio.dev781143.app1014554;

/**
 * How the player reaches its tracks. Intents carry it as its ordinal (extra PLAYER_TYPE).
 */
public enum PlayerType {
    STREAM
}
