/*
 * Stand-in for the live-class SDK's video rate (com.gensee.player).
 */
package com.gensee.player;

public enum VideoRate {
    RATE_NORMAL, RATE_LOW
}
