/*
 * Part of the stand-in for the speech scoring services (see Scorer): what an engine tells its
 * user. Calls arrive on the thread the engine was made on (it must have a Looper).
 */
package com.evalengine;

public interface EngineListener {
    /** The engine is ready (or not) to score. */
    void onInit(boolean success);

    /** The score of the stopped session, as JSON. */
    void onResult(String json);

    /** Scoring failed. */
    void onError(String message);

    /** The session was dropped without a score. */
    void onCancel();
}
