/*
 * Temporary upload credentials and target (bucket, endpoint, object key), errcode and description
 * as status fields, and uploadFile holding the file to send.
 */
package com.jalrorix.commonlib.model;

import java.io.File;

public class OssToken {
    public String bucketName;
    public String endpoint;
    public String AccessKeyId;
    public String AccessKeySecret;
    public String SecurityToken;
    public String Expiration;
    public String objectKey;
    public int errcode;
    public String description;
    public File uploadFile;
}
