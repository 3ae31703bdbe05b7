/*
 * Event pairing an item number with whether its operation succeeded.
 */
package com.valletix.jalrorix.event;

public class ItemResultEvent {
    public int item;
    public boolean success;

    public ItemResultEvent(int item, boolean success) {
        this.item = item;
        this.success = success;
    }
}
