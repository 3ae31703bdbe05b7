/*
 * Plain fields read from a network response, holding two sets of error fields: errcode and errmsg,
 * plus status, error_code and error_desc for resource calls. toString prints all five.
 */
package com.jalrorix.commonlib.model;

public class BaseNetResult {
    public int errcode;
    public String errmsg;

    // 资源调用返回结果
    public String status;
    public int error_code;
    public String error_desc;

    @Override
    public String toString() {
        return "BaseNetResult{" +
                "errcode=" + errcode +
                ", errmsg='" + errmsg + '\'' +
                ", status='" + status + '\'' +
                ", error_code=" + error_code +
                ", error_desc='" + error_desc + '\'' +
                '}';
    }
}
