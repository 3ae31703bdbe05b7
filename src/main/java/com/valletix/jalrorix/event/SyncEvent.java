/*
 * Event with no fields; receivers act on its type alone.
 */
package com.valletix.jalrorix.event;

public class SyncEvent {
}
