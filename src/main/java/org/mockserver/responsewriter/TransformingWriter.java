/*
 * Declares the hook-aware writer operations: marking data-plane and generated requests, checking
 * the claim, writing without hooks, and failing unanswered requests.
 */
package org.mockserver.responsewriter;

import org.mockserver.model.*;

public interface TransformingWriter {

    void markDataPlane(HttpRequest request);

    void markGenerated();

    boolean isClaimed();

    void writeUntransformed(HttpRequest request, HttpResponse response);

    void failUnanswered(Throwable throwable);
}
