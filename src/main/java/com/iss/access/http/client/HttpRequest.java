/*
 * Describes one request and opens it with HttpURLConnection: getUrl appends the URL-encoded query
 * parameters, and open sets the timeouts and an optional Range header and, for non-GET methods,
 * writes the form-encoded body before handing the connection back. HttpHandler calls open once per
 * run and reads the response itself.
 */
package com.iss.access.http.client;

import com.iss.access.http.RequestParams;

import org.apache.http.NameValuePair;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * 一次 HTTP 请求：查询串参数拼到地址后，正文参数以表单提交。
 */
public class HttpRequest {

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    public enum HttpMethod {
        GET, POST, PUT, DELETE
    }

    private final HttpMethod method;
    private final String url;
    private final RequestParams params;

    public HttpRequest(HttpMethod method, String url, RequestParams params) {
        this.method = method;
        this.url = url;
        this.params = params;
    }

    public String getUrl() {
        String query = params == null ? "" : encode(params.getQueryStringParams());
        if (query.length() == 0) {
            return url;
        }
        // Uses & when the URL already has a query, e.g. "/p?x=1" plus a="b c" gives
        // "/p?x=1&a=b+c"; with no params or no query pairs the URL is returned unchanged.
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    private static String encode(List<NameValuePair> pairs) {
        StringBuilder sb = new StringBuilder();
        try {
            for (NameValuePair pair : pairs) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Names and values are UTF-8 URL-encoded, and a null value is sent as empty,
                // giving k=.
                sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to be
            // reached.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /**
     * 建立连接并发出请求（含正文），返回尚未读取响应的连接。
     */
    public HttpURLConnection open(long rangeStart) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(getUrl()).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setRequestMethod(method.name());
        // A positive offset asks for the tail from that byte, e.g. 1000 sends Range: bytes=1000-;
        // the server may ignore it and answer 200.
        if (rangeStart > 0) {
            connection.setRequestProperty("Range", "bytes=" + rangeStart + "-");
        }
        String body = params == null ? "" : encode(params.getBodyParams());
        // Body parameters are dropped for GET, and an empty body sends nothing for any method.
        if (body.length() > 0 && method != HttpMethod.GET) {
            byte[] bytes = body.getBytes("UTF-8");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Fixed-length mode needs the exact byte count, so the length of the UTF-8 bytes is
            // used rather than the string length; getOutputStream then connects, and the body is
            // sent before the method returns.
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        }
        return connection;
    }
}
