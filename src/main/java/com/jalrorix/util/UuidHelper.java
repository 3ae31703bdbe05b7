package com.jalrorix.util;

import android.content.Context;

import java.util.UUID;

/**
 * The id of this install: a random UUID made on first use and kept in the prefs.
 */
public class UuidHelper {

    private static final String KEY = "device_uuid";

    private final Context context;

    public UuidHelper(Context context) {
        this.context = context;
    }

    public UUID getUuid() {
        String value = PrefUtils.getString(context, KEY, null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            PrefUtils.putString(context, KEY, value);
        }
        return UUID.fromString(value);
    }
}
