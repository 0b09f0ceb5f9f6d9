/*
 * Adds control plane and data plane response write hooks to the HTTP/3 writer by handing every
 * write to a TransformingWrites instance. That instance calls writeWithoutHooks when a response is
 * actually sent, and addDataPlaneResponseHeaders for data plane responses. A claim held by
 * TransformingWrites counts as a started response, so base logic that checks isResponseStarted
 * sees the stream as answered. Unanswered failures fall back to a plain data plane failure
 * response written without hooks.
 */
package org.mockserver.netty.http3;

import io.netty.channel.ChannelHandlerContext;

import org.mockserver.configuration.Configuration;
import org.mockserver.extension.DataPlaneHooks;
import org.mockserver.logging.MockServerLogger;
import org.mockserver.model.HttpRequest;
import org.mockserver.model.HttpResponse;
import org.mockserver.responsewriter.ControlPlaneFailureResponse;
import org.mockserver.responsewriter.TransformingWriter;
import org.mockserver.responsewriter.TransformingWrites;
import org.mockserver.scheduler.Scheduler;

/**
 * Http3ResponseWriter that applies control plane and data plane response write hooks.
 */
public class TransformingHttp3ResponseWriter extends Http3ResponseWriter implements TransformingWriter {

    private final TransformingWrites writes;

    public TransformingHttp3ResponseWriter(Configuration configuration,
                                            MockServerLogger mockServerLogger,
                                            ChannelHandlerContext ctx,
                                            Scheduler scheduler,
                                            DataPlaneHooks hooks) {
        super(configuration, mockServerLogger, ctx);
        // The last argument is a supplier that always returns false.
        this.writes = new TransformingWrites(hooks, scheduler, mockServerLogger,
            this::writeWithoutHooks,
            this::addDataPlaneResponseHeaders,
            () -> false);
    }

    private void writeWithoutHooks(HttpRequest request, HttpResponse response, boolean apiResponse) {
        super.writeResponse(request, response, apiResponse);
    }

    @Override
    boolean isResponseStarted() {
        // Reports true as soon as writes is claimed, even before the base writer has sent
        // anything.
        return writes.isClaimed() || super.isResponseStarted();
    }

    @Override
    public void writeResponse(HttpRequest request, HttpResponse response, boolean apiResponse) {
        writes.writeResponse(request, response, apiResponse);
    }

    @Override
    public void writeDataPlanePreflightResponse(HttpRequest request) {
        // The preflight response is written through the superclass without any hook applied to it.
        writes.untransformed(() -> super.writeDataPlanePreflightResponse(request));
    }

    public void markDataPlane(HttpRequest request) {
        writes.markDataPlane(request);
    }

    public void markGenerated() {
        writes.markGenerated();
    }

    public boolean isClaimed() {
        return writes.isClaimed();
    }

    public void writeUntransformed(HttpRequest request, HttpResponse response) {
        writes.writeUntransformed(request, response);
    }

    public void failUnanswered(Throwable throwable) {
        writes.failUnanswered(throwable, (request, message) -> {
            // Uses the superclass check, since this class's override also returns true whenever
            // writes is claimed and could block the failure response.
            if (!super.isResponseStarted()) {
                // Written through writeWithoutHooks so the failure response itself never passes
                // through the hooks.
                writeWithoutHooks(request, ControlPlaneFailureResponse.dataPlaneFailureResponse(message), false);
            }
        });
    }
}
