/*
 * Event carrying one isBackground flag, set when it is built.
 */
package com.valletix.jalrorix.event;

public class BackgroundEvent {
    public boolean isBackground;

    public BackgroundEvent(boolean isBackground) {
        this.isBackground = isBackground;
    }
}
