/*
 * Event carrying the name of a view, set when it is built.
 */
package com.valletix.jalrorix.event;

public class ViewEvent {
    public String viewName;

    public ViewEvent(String viewName) {
        this.viewName = viewName;
    }
}
