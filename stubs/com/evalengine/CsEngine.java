/*
 * Stand-in for the online speech scoring service ("online_cs"), which can't be had here. Scores in
 * the service's result shape: {"result": {"overall", "integrity", "pron", "fluency": {"overall"},
 * "details": [{"word", "score"}]}}; see Scorer for how. Being online, it can't start or score
 * while the device has no network.
 */
package com.evalengine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CsEngine extends Engine {

    private final ConnectivityManager connectivity;

    public CsEngine(Context context, EngineListener listener) {
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        init(listener, "pron", "word");
    }

    @Override
    boolean available() {
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
