/*
 * Stand-in for the speech scoring service's result (com.iflytek.cloud.EvaluatorResult): the
 * result in the service's XML form.
 */
package com.iflytek.cloud;

public class EvaluatorResult {

    private final String resultString;

    public EvaluatorResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
