/*
 * Holds the fields of a network reply (two error code and message pairs, a status and a result
 * URL) as public fields, and renders them all in one string.
 */
package com.example.evaluation.model;

public class BaseNetResult {

    public int errcode;
    public String errmsg;
    public String status;
    public int error_code;
    public String error_desc;
    public String result_url;

    @Override
    public String toString() {
        return "BaseNetResult{" +
                "errcode=" + errcode +
                ", errmsg='" + errmsg + '\'' +
                ", status='" + status + '\'' +
                ", error_code=" + error_code +
                ", error_desc='" + error_desc + '\'' +
                ", result_url='" + result_url + '\'' +
                '}';
    }
}
