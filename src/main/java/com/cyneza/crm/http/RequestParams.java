/*
 * Holds three string maps for one request (parameters, headers and body), set only by the
 * constructor and read through getters.
 */
package com.cyneza.crm.http;

import java.util.Map;

/**
 * 请求的各项参数封装类
 */
public class RequestParams {

    private Map<String, String> mParams ;
    private Map<String, String> mHeaders ;

    private Map<String, String> mBody ;

    /**
     * Stores the given maps as they are, so later changes to them show through the getters, and a
     * null map is returned as null.
     */
    public RequestParams(Map<String, String> mParams, Map<String, String> mHeaders, Map<String, String> mBody) {
        this.mParams = mParams;
        this.mHeaders = mHeaders;
        this.mBody = mBody;
    }

    public Map<String, String> getParams() {
        return mParams;
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    public Map<String, String> getBody() {
        return mBody;
    }
}
