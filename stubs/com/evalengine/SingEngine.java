/*
 * Stand-in for the offline speech scoring engine ("offline_xs", "mix_xs"), which can't be had
 * here. Scores in the engine's result shape: {"result": {"overall", "integrity", "accuracy",
 * "fluency": {"overall"}, "details": [{"char", "score"}]}}; see Scorer for how.
 */
package com.evalengine;

import android.content.Context;

public class SingEngine extends Engine {

    public SingEngine(Context context, String engineType, EngineListener listener) {
        init(listener, "accuracy", "char");
    }
}
