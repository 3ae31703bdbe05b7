/*
 * Builds signed download URLs and request signatures for the SDK's HTTP calls. buildDownloadUrl
 * picks an endpoint from the file type and from whether a current version is set, and for the data
 * and update endpoints it appends a query built by buildQueryParams. Both signing schemes sort,
 * concatenate, append a secret and pass the result to FlippedApi's encode32. signConcatenated
 * joins raw "name=value" strings with no separator and appends the sign key. signJoined joins them
 * with "&" and appends the session ID. buildParamString and buildEncodedSignature turn
 * RequestParams into those two forms.
 */
package com.galveren.flippedjxb.sdk.verify;

import android.text.TextUtils;

import com.iss.access.http.RequestParams;
import com.galveren.flippedjxb.sdk.SDKClient;
import com.galveren.flippedjxb.sdk.api.FlippedApi;
import com.galveren.flippedjxb.sdk.bean.DownloadParameter;
import com.galveren.flippedjxb.sdk.data.FileType;
import com.galveren.flippedjxb.sdk.delete.SdkConfig;
import com.galveren.flippedjxb.sdk.delete.UserManager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.log4j.Logger;

public class DownloadUrlBuilder {
    public static String buildDownloadUrl(String userEid, DownloadParameter parameter){
        String url=SdkConfig.getInstance().getBaseUrl();
        // An empty current version means a fresh download; otherwise every file type uses the
        // update endpoint with the same signed query.
        if(TextUtils.isEmpty(parameter.getCurrVersion())) {
            //新下载
            switch (parameter.getFileType()){
                // GRAMMERS and DICT get fixed endpoints with no signed query; a type with no case
                // here leaves url as the bare base URL.
                case GRAMMERS:
                    url=url+"api/v1/downloads/grammers?category=jh";
                    break;
                case WORD:
                case VOICE:
                case TEXT:
                case PDF:
                case MP4:
                case AUDIO:
                case BOOK:
                    url=url+"api/v1/offline/data?"+buildQueryParams(userEid,parameter);
                    break;
                case DICT:
                    url=url+"api/v1/downloads/dict";
                    break;
            }
        }else{
            //更新数据
            url=url+"api/v1/offline/update?"+buildQueryParams(userEid,parameter);
        }

        Logger.getLogger("[下载地址url:]").info(url);
        return url;
    }

    /**
     * 构建url参数
     * @param parameter
     * @return
     */
    private static String buildQueryParams(String userEid,DownloadParameter parameter){
        String url="";
        ArrayList<String> param=new ArrayList<>();
        param.add("app_id="+ SdkConfig.getInstance().getSdkId());
        // The book ID loses its last two characters, so "12345ab" is sent as id=12345.
        param.add("id="+parameter.getBookID().substring(0, parameter.getBookID().length() - 2));
        if (SdkConfig.getInstance().isPad()) { // 客户端类型：手机或者平板
            param.add("device_type=pad");
        } else {
            param.add("device_type=mobile");
        }
        param.add("device="+SdkConfig.getInstance().getDeviceId());
        // user_eid is included only when the current user has a third-party ID and userEid is
        // non-empty.
        if(!TextUtils.isEmpty(UserManager.getUser().getThirdID())
                && !TextUtils.isEmpty(userEid))
            param.add("user_eid="+userEid);
        param.add("timestamp="+System.currentTimeMillis()/1000);
        // BOOK requests carry no module; every other type sends its module name.
        if (parameter.getFileType().value() != FileType.BOOK.value()) {
            param.add("module=" + parameter.getModuleName());
        }
        switch (parameter.getFileType()){
            case BOOK:
                param.add("type=book");
                break;
            case WORD:
                param.add("type=word");
                break;
            case TEXT:
                param.add("type=text");
                break;
            case AUDIO:
                param.add("type=audio");
                break;
            case VOICE:
                param.add("type=voice");
                break;
            case PDF:
                param.add("type=pdf");
                break;
            case MP4:
                param.add("type=mp4");
                break;
        }
        // The URL lists parameters in insertion order, each followed by "&", so the sign comes
        // last. This loop must run before signConcatenated, which sorts param in place.
        for (String value : param) {
            url = url + value + "&";
        }
        url=url+"sign="+signConcatenated(param);
        // Whitespace is replaced after signing, so the sign covers the raw values while the URL
        // carries %20.
        url = url.replaceAll("\\s+", "%20");
        return url;
    }

    /**
     * SIGN：拼接-拼接值
     *
     * @param params
     * @return
     */
    private static String signConcatenated(ArrayList<String> params) {
        StringBuffer result = new StringBuffer();
        // Sorting compares whole "name=value" strings, so "app_id=..." comes before "device=..."
        // and "id=...". The caller's list is reordered as well.
        Collections.sort(params);
        for (String param : params) {
            result.append(param);
        }
        result.append(SdkConfig.getInstance().getSignKey());
        return SDKClient.getService(FlippedApi.class).encode32(result.toString());
    }

    /**
     * SIGN：拼接-拼接键
     *
     * @param params
     * @return
     */
    private static String signJoined(List<String> params) {
        String result = "";
        Collections.sort(params);
        for (int i = 0; i < params.size(); ++i) {
            if (i == 0) {
                result = params.get(i);
            } else {
                result = result + "&" + params.get(i);
            }
        }
        // The session ID is appended directly after the last pair, with no "&" before it.
        result = result + SdkConfig.getInstance().getSessionId();
        return SDKClient.getService(FlippedApi.class).encode32(result);
    }
    
    /**
     * 根据请求参数生成签名
     * @param request
     * @return
     */
    public static String buildParamString(RequestParams request){
    	ArrayList<String> paramList = new ArrayList<String>();
        // Query-string pairs come before body pairs, but both are sorted together when signing, so
        // this order does not affect the result.
        List<NameValuePair> queryParams = request.getQueryStringParams();
        List<NameValuePair> bodyParams = request.getBodyParams();
        // Null or empty lists are skipped, and values are added unencoded.
        if (queryParams != null && queryParams.size() > 0) {
            for (NameValuePair param : queryParams) {
                paramList.add(param.getName() + "=" + param.getValue());
            }
        }
        if (bodyParams != null && bodyParams.size() > 0) {
            for (NameValuePair param : bodyParams) {
            	paramList.add(param.getName() + "=" + param.getValue());
            }
        }
        return signConcatenated(paramList);
    }


    /**
     * 构造请求参数，服务器签名(sort)
     *
     * 注：跳过auth、token及空值参数，其余参数编码后参与签名。
     *
     * @param request
     * @return
     */
    public static String buildEncodedSignature(RequestParams request) {
        List<NameValuePair> params = request.getQueryStringParams();
        ArrayList<String> sortParams = new ArrayList<String>();
        try {
            if (params != null && params.size() > 0) {
                for (NameValuePair p : params) {
                    // The check matches substrings, so names such as "access_token" or "author"
                    // are left out too.
                    if (!(p.getName().contains("auth") || p.getName()
                            .contains("token")) && !TextUtils.isEmpty(p.getValue())) {
                        // The whole pair is encoded, "=" included, and the encoder's "+" for a
                        // space becomes %20, so "q=a b" gives "q%3Da%20b".
                        sortParams.add(URLEncoder.encode(p.getName() + "="
                                + p.getValue(), "UTF-8").replaceAll("\\+", "%20"));
                    }
                }
            }
            params = request.getBodyParams();
            if (params != null && params.size() > 0) {
                for (NameValuePair p : params) {
                    if (!(p.getName().contains("auth") || p.getName()
                            .contains("token")) && !TextUtils.isEmpty(p.getValue())) {
                        sortParams.add(URLEncoder.encode(p.getName() + "="
                                + p.getValue(), "UTF-8").replaceAll("\\+", "%20"));
                    }
                }
            }
        }catch (Exception e) {
        }
        // If encoding throws, the pairs gathered up to that point are still signed.
        return signJoined(sortParams);
    }
}
