/*
 * Stand-in for the offline speech scoring engine ("offline_xs", "mix_xs"), which can't be had
 * here. Scores in the engine's result shape: {"result": {"overall", "integrity", "accuracy",
 * "fluency": {"overall"}, "details": [{"char", "score"}]}}; see Scorer for how.
 */
package com.evalengine;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class SingEngine extends Engine {

    public SingEngine(Context context, String engineType, EngineListener listener) {
        init(listener);
    }

    @Override
    String toJson(Scorer s) {
        JsonObject result = new JsonObject();
        result.addProperty("overall", s.overall);
        result.addProperty("integrity", s.integrity);
        result.addProperty("accuracy", s.pron);
        JsonObject fluency = new JsonObject();
        fluency.addProperty("overall", s.fluency);
        result.add("fluency", fluency);
        JsonArray details = new JsonArray();
        for (int i = 0; i < s.words.size(); i++) {
            JsonObject word = new JsonObject();
            word.addProperty("char", s.words.get(i));
            word.addProperty("score", s.wordScores.get(i));
            details.add(word);
        }
        result.add("details", details);
        JsonObject root = new JsonObject();
        root.add("result", result);
        return root.toString();
    }
}
