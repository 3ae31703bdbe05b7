package com.jalrorix.commonlib.event;

/**
 * Asks every open screen to close, to leave the app.
 */
public class ExitEvent {
}
