package com.getcapacitor;

import java.util.Map;

/** Requête HTTP construite. */
public final class f_2 {
    public final String url, method;
    public final Map<String, String> headers;

    public f_2(String url, String method, Map<String, String> headers) {
        this.url = url;
        this.method = method;
        this.headers = headers;
    }
}
