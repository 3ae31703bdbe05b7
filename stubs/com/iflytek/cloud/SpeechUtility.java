/*
 * Stand-in for the speech scoring service's set-up class (com.iflytek.cloud.SpeechUtility), which
 * can't be had here: it keeps the parameters it is created with ("appid=..."); nothing is sent
 * anywhere.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    private static SpeechUtility utility;

    private final String params;

    private SpeechUtility(String params) {
        this.params = params;
    }

    public static SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(params);
        return utility;
    }

    @Override
    public String toString() {
        return "SpeechUtility{" + params + "}";
    }
}
