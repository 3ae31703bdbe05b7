package com.jalrorix.commonlib.model;

/**
 * The app the common library runs in.
 */
public enum AppType {
    JALRORIX
}
