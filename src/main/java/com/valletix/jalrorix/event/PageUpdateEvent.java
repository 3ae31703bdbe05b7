package com.valletix.jalrorix.event;

/**
 * Tells the web screens that a page changed: the view named destViewName reloads, at url when one
 * is given. hidden 0 also brings a main tab to the front.
 */
public class PageUpdateEvent {
    public String destViewName;
    public String url;
    public int hidden;

    public PageUpdateEvent(String destViewName, String url, int hidden) {
        this.destViewName = destViewName;
        this.url = url;
        this.hidden = hidden;
    }
}
