/*
 * Stand-in for the live-class SDK's service type (com.gensee.common, not to be had here): which
 * kind of room a number belongs to.
 */
package com.gensee.common;

public enum ServiceType {
    ST_CASTLINE, ST_TRAINING
}
