/*
 * Declares hooks that may replace a response before it is written: one for API responses, one for
 * data-plane responses with a generated flag.
 */
package org.mockserver.extension;

import org.mockserver.model.*;

public interface DataPlaneHooks {

    HttpResponse onControlPlaneResponse(HttpRequest request, HttpResponse response) throws Exception;

    HttpResponse onDataPlaneResponse(HttpRequest request, HttpResponse response, boolean generated) throws Exception;
}
