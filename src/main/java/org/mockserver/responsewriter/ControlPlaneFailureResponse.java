/*
 * Builds the status 500 reply, with the failure message as its body, used when a response cannot
 * be completed.
 */
package org.mockserver.responsewriter;

import org.mockserver.model.HttpResponse;

import static org.mockserver.model.HttpResponse.response;

public class ControlPlaneFailureResponse {

    public static HttpResponse dataPlaneFailureResponse(String message) {
        return response().withStatusCode(500).withBody(message);
    }
}
