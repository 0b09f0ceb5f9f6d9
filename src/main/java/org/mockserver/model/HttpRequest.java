/*
 * A request type with no fields and a static factory, so only object identity tells two requests
 * apart.
 */
package org.mockserver.model;

public class HttpRequest {

    public static HttpRequest request() {
        return new HttpRequest();
    }
}
