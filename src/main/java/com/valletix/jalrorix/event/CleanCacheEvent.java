package com.valletix.jalrorix.event;

/**
 * Asks the web screens to clear their WebView cache.
 */
public class CleanCacheEvent {
}
