/*
 * Replacement for the speech scoring service's result parser classes (com.iflytek.ise.result,
 * sample code shipped beside the service, not part of it): one scored reading.
 */
package com.iflytek.ise.result;

import com.iflytek.ise.result.entity.Sentence;

import java.util.ArrayList;

public class Result {

    /** The service heard no usable reading. */
    public boolean is_rejected;
    /** 0-5 for English. */
    public float total_score;
    public ArrayList<Sentence> sentences = new ArrayList<>();
}
