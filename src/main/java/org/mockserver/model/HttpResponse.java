/*
 * A mutable response builder whose status defaults to 200 and whose body defaults to the empty
 * string. Headers keep their insertion order, which the HTTP/3 writer carries into its frames.
 * Every setter returns the same instance.
 */
package org.mockserver.model;

import java.util.*;

public class HttpResponse {

    private int statusCode = 200;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String body = "";

    public static HttpResponse response() {
        return new HttpResponse();
    }

    public HttpResponse withStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    /**
     * A repeated name replaces the earlier value but keeps the header's original position.
     */
    public HttpResponse withHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public HttpResponse withBody(String body) {
        this.body = body;
        return this;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Returns the live map, so changes made through it show up in the response.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }
}
