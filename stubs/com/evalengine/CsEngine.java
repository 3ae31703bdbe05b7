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

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class CsEngine extends Engine {

    private final ConnectivityManager connectivity;

    public CsEngine(Context context, EngineListener listener) {
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        init(listener);
    }

    @Override
    boolean available() {
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    String toJson(Scorer s) {
        JsonObject result = new JsonObject();
        result.addProperty("overall", s.overall);
        result.addProperty("integrity", s.integrity);
        result.addProperty("pron", s.pron);
        JsonObject fluency = new JsonObject();
        fluency.addProperty("overall", s.fluency);
        result.add("fluency", fluency);
        JsonArray details = new JsonArray();
        for (int i = 0; i < s.words.size(); i++) {
            JsonObject word = new JsonObject();
            word.addProperty("word", s.words.get(i));
            word.addProperty("score", s.wordScores.get(i));
            details.add(word);
        }
        result.add("details", details);
        JsonObject root = new JsonObject();
        root.add("result", result);
        return root.toString();
    }
}
